/*
 * Shows the photo points of the current game as an expandable list grouped by stage. A tap checks
 * read-only mode, GPS, distance, quest and camera permission, then takes, retakes or scans for the
 * point. The camera result is downsized, gets a thumbnail and updates the point, which is then
 * queued, saved and broadcast. The steps share state through AppData: the click handlers set
 * lastOZloc and lastOZstage, createImageFile sets mCurrentPhotoPath before the camera starts, and
 * onActivityResult and QRScanned read all three afterwards. A receiver on the "localMessage"
 * action refreshes the list on location updates.
 */
package eu.fenririo.blackbox;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.fenririo.blackbox.barcode.BarcodeZebraDialog;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.classes.LocationSer;
import eu.fenririo.blackbox.utils.QuestUtils;
import eu.fenririo.blackbox.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PhotoChoosePoint extends Fragment
        implements ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener, BarcodeZebraDialog.BarcodeZebraDialogCallback {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    ExpandableListView list;
    PhotoChoosePointListAdapter listAdapter;
    private OnFragmentInteractionListener mListener;

    private String mParam1;
    private String mParam2;

    /**
     * Registered in onCreateView and unregistered in onDestroy; it shares the "localMessage"
     * action with the photo_changed broadcast that onActivityResult sends.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            // Broadcasts on this action without a message extra are ignored, which also keeps
            // msg.equals from throwing.
            if (msg == null) {
                return;
            }
            // Only "location" messages redraw the list; any other message, photo_changed included,
            // is ignored here.
            if (msg.equals("location")) {
                listAdapter.notifyDataSetChanged();
            }
        }
    };


    public PhotoChoosePoint() {

    }


    /**
     * Arguments go into a Bundle so the framework can restore them when it recreates the fragment
     * through the empty constructor.
     */
    public static PhotoChoosePoint newInstance(String param1, String param2) {
        PhotoChoosePoint fragment = new PhotoChoosePoint();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, so both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // listAdapter is created in onCreateView, which the fragment lifecycle runs before
        // onResume, so it is set by this point.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo_choose_point, container, false);

        list = (ExpandableListView) view.findViewById(R.id.pointList);
        listAdapter = new PhotoChoosePointListAdapter(getContext());
        list.setAdapter(listAdapter);
        // The first group starts expanded, so its points show without a tap.
        list.expandGroup(0);
        list.setOnChildClickListener(this);
        list.setOnItemLongClickListener(this);
        // The matching unregister is in onDestroy; both use the hosting activity's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("localMessage"));
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context fails at
        // once with a RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onButtonPressed does nothing once the fragment has left its
        // activity.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Finds the first unused name "<point id>.<n>.jpg" in the app's external Pictures folder,
     * counting n up from 1. A file that exists with zero length counts as free: with 42.1.jpg and
     * 42.2.jpg non-empty and 42.3.jpg empty, it returns 42.3.jpg. The path is also stored in
     * mCurrentPhotoPath, which onActivityResult reads. lastOZloc must be non-null.
     */
    private File createImageFile() throws IOException {
        // Create an image file name

        File file;
        File storageDir = AppData.get().ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (int i = 1; ; i++) {
            file = new File(storageDir, String.format("%d.%d.jpg", AppData.get().lastOZloc.id, i));
            if (!file.isFile() || file.length() <= 0)
                break;
        }

        AppData.get().mCurrentPhotoPath = file.getPath();
        return file;
    }

    /**
     * lastOZloc must have been set by a click handler. Points with a code start a barcode scan
     * instead of the camera; the scan result comes back through QRScanned. Other points launch the
     * camera, which writes into a file prepared here, and the result returns with request code 1.
     */
    private void dispatchTakePictureIntent() {
        if (AppData.get().lastOZloc == null)
            return;

        // A non-empty code means the point is opened by scanning, so no photo is taken on this
        // path.
        if (!AppData.get().lastOZloc.code.isEmpty()) {
            BarcodeZebraDialog zdialog = new BarcodeZebraDialog();
            zdialog.Scan(getActivity(), "", this);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file can't be created, photoFile stays null and the camera is not started.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    // The empty target file is created and made writable by all in advance;
                    // failures here are ignored and the launch goes ahead.
                    photoFile.createNewFile();
                    photoFile.setWritable(true, false);
                } catch (Exception e) {
                }

                Uri photoURI = Utils.UriFromFile(photoFile);

                // EXTRA_OUTPUT makes the camera app write the full-size image to this URI instead
                // of returning a small preview in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);

                // The grant flags let the camera app that handles the intent read and write the
                // URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures are ignored; their empty file has length 0, so createImageFile hands
        // out the same name next time.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // With no recorded path there is no file to process.
            if (AppData.get().mCurrentPhotoPath == null)
                return;

            int width, height;


            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

            // With inJustDecodeBounds only the dimensions are read and bmp stays null. width and
            // height keep these original values for every check and scale below, even after the
            // file is shrunk.
            bmpFactoryOptions.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(AppData.get().mCurrentPhotoPath, bmpFactoryOptions);

            width = bmpFactoryOptions.outWidth;
            height = bmpFactoryOptions.outHeight;

            if (width > 2000 || height > 2000) {
                // The larger ratio keeps both sides within 2000: 4000x3000 gives scale max(2, 1.5)
                // = 2, so the image becomes 2000x1500. It is re-encoded at JPEG quality 80 over
                // the original file. If anything fails, the file stays as the camera wrote it.
                float scale = Math.max((float) width / 2000, (float) height / 2000);
                try {
                    bmp = BitmapFactory.decodeFile(AppData.get().mCurrentPhotoPath);
                    bmp = Utils.scaleBitmap(bmp, width / scale, height / scale);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                        byte[] byteArray = bytes.toByteArray();
                        try (FileOutputStream fos = new FileOutputStream(AppData.get().mCurrentPhotoPath)) {
                            fos.write(byteArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ignored) {
                }
            }


            // A photo counts only if both original sides exceed 600 pixels and the file holds more
            // than 100 bytes. Otherwise nothing is recorded, saved or broadcast.
            boolean can_use = height > 600 && width > 600;

            if (can_use) {
                File f = new File(AppData.get().mCurrentPhotoPath);
                can_use = f.exists() && f.length() > 100;
            }

            if (can_use) {
                // Thumbnail fitting in 128x128: 4000x3000 gives scale max(31.25, 23.4375) = 31.25,
                // so 128x96. It is written beside the photo, with 42.1.jpg becoming 42.1.th.jpg.
                float scale = Math.max((float) width / 128, (float) height / 128);
                try {
                    bmp = BitmapFactory.decodeFile(AppData.get().mCurrentPhotoPath);
                    bmp = Utils.scaleBitmap(bmp, width / scale, height / scale);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                        byte[] byteArray = bytes.toByteArray();
                        try (FileOutputStream fos = new FileOutputStream(AppData.get().mCurrentPhotoPath.replaceAll(".jpg", ".th.jpg"))) {
                            fos.write(byteArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ignored) {
                }
            }
            if (can_use) {
                // A multiple point with State 0 acts as a template. A copy of the listed fields is
                // appended to the stage's Points and becomes lastOZloc, so the photo lands on the
                // copy and the template stays open for further shots. A copy that holds the first
                // of two shots takes the second itself.
                if (AppData.get().lastOZloc.multiple && AppData.get().lastOZloc.State == 0 && AppData.get().lastOZloc.photoPath.isEmpty()) {
                    // Fields not copied here, such as code, quest, questDistance and State, are
                    // not carried over from the template.
                    DataClasses.IDOZLocation tag = new DataClasses.IDOZLocation();
                    tag.lat = AppData.get().lastOZloc.lat;
                    tag.lon = AppData.get().lastOZloc.lon;
                    tag.title = AppData.get().lastOZloc.title;
                    tag.id = AppData.get().lastOZloc.id;
                    tag.ShowOnMap = AppData.get().lastOZloc.ShowOnMap;
                    tag.DoubleTake = AppData.get().lastOZloc.DoubleTake;
                    tag.value = AppData.get().lastOZloc.value;
                    tag.multiple = true;
                    // Appending puts the copy into the stage's list, and switching lastOZloc to it
                    // makes every step below update the copy and leave the template untouched.
                    AppData.get().lastOZstage.Points.add(tag);
                    AppData.get().lastOZloc = tag;
                }
                // First shot of a double-take point, or a confirmed retake (double_override): the
                // path is stored but State stays 0. Nothing is queued or timed, so the next
                // capture on this point takes the combining branch below.
                if (AppData.get().lastOZloc.DoubleTake && (AppData.get().lastOZloc.photoPath.isEmpty() || AppData.get().double_override)) {
                    AppData.get().lastOZloc.State = 0;
                    AppData.get().lastOZloc.reason = "";
                    AppData.get().lastOZloc.photoPath = AppData.get().mCurrentPhotoPath;
                } else {
                    if (AppData.get().lastOZloc.DoubleTake) {
                        // Combines the stored first shot with the new one. createImageFile gives
                        // the combined file a fresh name and also replaces mCurrentPhotoPath, so
                        // the path set below and the queue entry both point at the combined image,
                        // not the second shot.
                        Bitmap second = BitmapFactory.decodeFile(AppData.get().mCurrentPhotoPath);
                        Bitmap first = BitmapFactory.decodeFile(AppData.get().lastOZloc.photoPath);
                        Bitmap both = Utils.combineImages(first, second);
                        try {
                            File f = createImageFile();
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            both.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                            byte[] byteArray = bytes.toByteArray();
                            try (FileOutputStream fos = new FileOutputStream(f)) {
                                fos.write(byteArray);
                            }
                            AppData.get().lastOZloc.photoPath = f.getPath();
                            try {
                                // Thumbnail of the combined image, scaled by its own size to fit
                                // 128x128 and named with the .th.jpg suffix.
                                float scale = Math.max((float) both.getWidth() / 128, (float) both.getHeight() / 128);
                                both = Utils.scaleBitmap(both, both.getWidth() / scale, both.getHeight() / scale);
                                try {
                                    ByteArrayOutputStream bytes2 = new ByteArrayOutputStream();
                                    both.compress(Bitmap.CompressFormat.JPEG, 80, bytes2);
                                    byte[] byteArray2 = bytes2.toByteArray();
                                    try (FileOutputStream fos2 = new FileOutputStream(AppData.get().lastOZloc.photoPath.replaceAll(".jpg", ".th.jpg"))) {
                                        fos2.write(byteArray2);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception ignored) {
                            }
                        } catch (Exception e) {
                            // Without the combined image the point keeps its first shot and
                            // nothing is recorded, saved or broadcast.
                            e.printStackTrace();
                            return;
                        }
                    }
                    // State 1 marks the point as taken. The queue entry keeps the position from
                    // lastLocation, the point object itself, the photo path and the current
                    // session.
                    AppData.get().lastOZloc.State = 1;
                    AppData.get().lastOZloc.reason = "";
                    AppData.get().lastOZloc.photoPath = AppData.get().mCurrentPhotoPath;
                    DataClasses.OZPhotoQueue picture = new DataClasses.OZPhotoQueue();
                    picture.location = new LocationSer(AppData.get().lastLocation);
                    picture.point = AppData.get().lastOZloc;
                    picture.photoPath = AppData.get().mCurrentPhotoPath;
                    picture.session = AppData.get().session;
                    AppData.get().photoQueue.add(picture);
                    // Stage timing uses the time stored in the photo's location, not the clock.
                    // first_photo is set only once, while last_photo moves forward with every
                    // counted photo.
                    if (AppData.get().lastOZstage.timing_from_photo) {
                        Date tm = new Date();
                        tm.setTime(picture.location.Time);
                        if (AppData.get().lastOZstage.first_photo == null)
                            AppData.get().lastOZstage.first_photo = tm;
                        AppData.get().lastOZstage.last_photo = tm;
                    }
                }
                // Saved after either branch, so a stored first double-take shot also survives a
                // restart.
                AppData.get().SavePrefs();

                // Broadcast with changed photo
                Intent intent = new Intent("localMessage");
                intent.putExtra("message", "photo_changed");
                // Listeners get the point that was just updated, which is the new copy when a
                // template was used.
                intent.putExtra("point", AppData.get().lastOZloc);
                LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);

            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Reset on every tap, so only a retake confirmed in the dialog below sets the override for
        // the next capture.
        AppData.get().double_override = false;
        // Watchers can only look; no point is selected or changed.
        if (AppData.get().IsWatcher) {
            Utils.ShowToast("ReadOnly");
            return true;
        }
        DataClasses.IDOZLocation p = (DataClasses.IDOZLocation) listAdapter.getChild(groupPosition, childPosition);
        // When the adapter gives no stage for the group, the stage is found by searching stages
        // with state 1 and type 1 for the exact point object (reference equality, not equals).
        // Stages that fail the cast are skipped.
        DataClasses.StageOZData oz = (DataClasses.StageOZData) listAdapter.getGroup(groupPosition);
        if (oz == null) {
            if (AppData.get().currentGame != null) {
                for (int i = 0; i < AppData.get().currentGame.Stages.size(); i++) {
                    try {
                        DataClasses.StageOZData data = (DataClasses.StageOZData) AppData.get().currentGame.Stages.get(i);
                        if (data.state == 1 && data.type == 1) {
                            for (int j = 0; j < data.Points.size(); j++) {
                                DataClasses.IDOZLocation temp = data.Points.get(j);
                                if (temp == p) {
                                    oz = data;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (oz == null) {
            Utils.ShowToast("failed to find pic");
            return true;
        }
        // A filled copy of a multiple point can't be shot again; the template itself has State 0
        // and passes.
        if (p.multiple && p.State != 0) {
            Utils.ShowToast(AppData.get().ctx.getString(R.string.photo_already_taken));
            return true;
        }
        // Only an explicit no-GPS state blocks a stage that requires GPS.
        if (AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS && oz.requireGPS) {
            Utils.ShowToast(AppData.get().ctx.getString(R.string.need_gps_for_photo));
            return true;
        }
        // The allowed distance is questDistance if set, otherwise the stage radius. With
        // questDistance 0, oz_radius 50 and a position 80 m from the point, the tap ends with "too
        // far". The provider name on the temporary Location does not affect distanceTo, which
        // measures in metres.
        if (p.questDistance != 0 || oz.oz_radius != 0) {
            if (AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS || AppData.get().lastLocation == null) {
                Utils.ShowToast(AppData.get().ctx.getString(R.string.need_gps_for_quest));
                return true;
            }
            Location location = new Location("fake");
            location.setLatitude(p.lat);
            location.setLongitude(p.lon);
            if (AppData.get().lastLocation.distanceTo(location) > (p.questDistance == 0 ? oz.oz_radius : p.questDistance)) {
                Utils.ShowToast(AppData.get().ctx.getString(R.string.too_far_for_quest));
                return true;
            }
        }
        // Quest points are handed to QuestUtils and never reach the camera.
        if (!p.quest.isEmpty()) {
            QuestUtils.DoQuest(p, oz);
            return true;
        }

        // Without camera permission only the request (code 2) is made and no point is stored, so
        // the user taps again once it is granted.
        if (ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Stored before any capture or dialog because onActivityResult, QRScanned and the
            // retake button read these rather than p.
            AppData.get().lastOZloc = p;
            AppData.get().lastOZstage = oz;
            // State 0 starts a capture; 1 to 3 offer a retake only where the stage allows it, and
            // 3 also shows the stored reason; 4 reports the point as done. Other values do
            // nothing.
            switch (p.State) {
                case 0:
                    dispatchTakePictureIntent();
                    break;
                case 1:
                case 2:
                case 3:
                    if (oz.allow_retake_photo) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(AppData.get().ctx.getString(R.string.retake_photo_title));
                        builder.setMessage(AppData.get().ctx.getString(R.string.retake_photo_message) + ((p.State == 3) ? ("\n\n" + p.reason) : ""))
                                .setCancelable(false)
                                .setNegativeButton(AppData.get().ctx.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(AppData.get().ctx.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The override makes a double-take point store this
                                        // capture as a new first shot instead of combining it with
                                        // the old one.
                                        AppData.get().double_override = true;
                                        dispatchTakePictureIntent();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
                case 4:
                    Utils.ShowToast(AppData.get().ctx.getString(R.string.photo_already_done));
                    break;
            }

        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    2);
        }

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (AppData.get().IsWatcher) {
            Utils.ShowToast("ReadOnly");
            return true;
        }

        Object tmp = view.getTag();
        if (tmp == null)
            return false;
        DataClasses.IDOZLocation p = (DataClasses.IDOZLocation) tmp;
        if (p.code.isEmpty())
            return false;
        if (p.State != 0)
            return false;
        if (AppData.get().currentGame == null)
            return true;
        DataClasses.StageOZData oz = null;
        for (int i = 0; i < AppData.get().currentGame.Stages.size(); i++) {
            if (AppData.get().currentGame.Stages.get(i).type == 1) {
                DataClasses.StageOZData data = (DataClasses.StageOZData) AppData.get().currentGame.Stages.get(i);
                for (int j = 0; j < data.Points.size(); j++) {
                    DataClasses.IDOZLocation temp = data.Points.get(j);
                    if (temp == p) {
                        oz = data;
                        break;
                    }
                }
            }
        }
        if (oz == null) {
            Utils.ShowToast("failed to find pic");
            return true;
        }
        if (p.multiple && p.State != 0) {
            Utils.ShowToast(AppData.get().ctx.getString(R.string.photo_already_taken));
            return true;
        }
        if (AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS && oz.requireGPS) {
            Utils.ShowToast(AppData.get().ctx.getString(R.string.need_gps_for_photo));
            return true;
        }
        // Quest points end the press quietly, before the distance check.
        if (!p.quest.isEmpty()) {
            return true;
        }
        if (p.questDistance != 0 || oz.oz_radius != 0) {
            if (AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS || AppData.get().lastLocation == null) {
                Utils.ShowToast(AppData.get().ctx.getString(R.string.need_gps_for_quest));
                return true;
            }
            Location location = new Location("fake");
            location.setLatitude(p.lat);
            location.setLongitude(p.lon);
            if (AppData.get().lastLocation.distanceTo(location) > (p.questDistance == 0 ? oz.oz_radius : p.questDistance)) {
                Utils.ShowToast(AppData.get().ctx.getString(R.string.too_far_for_quest));
                return true;
            }
        }
        // Stored because the dialog's OK button checks the code against lastOZloc when it is
        // pressed, not against p.
        AppData.get().lastOZloc = p;
        AppData.get().lastOZstage = oz;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getText(R.string.enter_start_code_for) + " " + p.title);
            final EditText input = new EditText(getContext());
            // Typed letters default to capitals.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            builder.setView(input);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QuestUtils.CheckCode(input.getText().toString(), AppData.get().lastOZloc);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void QRScanned(String res) {
        QuestUtils.CheckCode(res, AppData.get().lastOZloc);
    }
}
