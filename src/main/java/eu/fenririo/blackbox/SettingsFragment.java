/*
 * Shows and edits app-wide settings held in the AppData singleton, along with live status readouts
 * for unsent track points, queued photos, the last error, network state and the last GPS fix time.
 * onCreateView fills the checkboxes and text from AppData and registers a local broadcast receiver
 * for "localMessage" intents, and the receiver refreshes the status views as other parts of the
 * app post updates. Pressing the save button copies the widget values back into AppData, persists
 * them with SavePrefs and broadcasts "settings_changed". The hosting context must implement
 * OnFragmentInteractionListener or attaching throws.
 */
package eu.fenririo.blackbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.fenririo.blackbox.classes.AppData;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
     * while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    Button save_settings;
    /**
     * These views are bound in onCreateView; the receiver writes to the TextViews, so they must be
     * found before it is registered.
     */
    CheckBox keep_screen_on, choppyMapCamera, no_gps_notify, new_message_notify, gps_fix;
    EditText default_name;
    TextView points_left, network_state, last_error, gps_date, tmp;
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Dispatches on the "message" extra of each "localMessage" broadcast; a missing extra, or a
     * value matched by no branch (such as the "settings_changed" this fragment sends itself),
     * changes nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            if (msg == null) return;

            if (intent.getStringExtra("message").equals("track_points_left")) {
                // The count comes from the sender; a missing "points" extra shows 0.
                int track_points = intent.getIntExtra("points", 0);
                UpdatePointsLeft(track_points);
                if (AppData.get().lastLocation != null) {
                    // Shows the timestamp of the last known location rather than the current time,
                    // and "-" when no location exists yet.
                    Date gpsTime = new Date();
                    gpsTime.setTime(AppData.get().lastLocation.getTime());
                    gps_date.setText(gpsTime.toString());
                } else {
                    gps_date.setText("-");
                }
            } else if (intent.getStringExtra("message").equals("oz_left")) {
                // For these messages the count is re-read from AppData's track list instead of
                // taken from an extra.
                int track_points = AppData.get().track.size();
                UpdatePointsLeft(track_points);
            } else if (intent.getStringExtra("message").equals("location")) {
                int track_points = AppData.get().track.size();
                UpdatePointsLeft(track_points);
            } else if (intent.getStringExtra("message").equals("error")) {
                last_error.setText(AppData.get().lastError);
                // Hides the error line when lastError is empty, so no blank row takes space.
                last_error.setVisibility(last_error.getText().length() == 0? View.GONE : View.VISIBLE);
            } else if (intent.getStringExtra("message").equals("network_state")) {
                network_state.setText(intent.getStringExtra("state"));
            }
        }
    };

    /**
     * Builds the status line from the localized label, the point count and the photo queue size;
     * for 12 points and 3 queued photos the text is the label followed by ": 12 pics: 3".
     */
    void UpdatePointsLeft(int track_points) {
        points_left.setText(AppData.get().ctx.getString(R.string.gps_unsent) + ": " + track_points + " pics: " + AppData.get().photoQueue.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        save_settings = (Button)v.findViewById(R.id.save_settings);

        default_name = (EditText)v.findViewById(R.id.default_name);
        keep_screen_on = (CheckBox)v.findViewById(R.id.keep_screen_on);
        choppyMapCamera = (CheckBox)v.findViewById(R.id.choppy_camera);
        no_gps_notify = (CheckBox)v.findViewById(R.id.gps_error_sound);
        new_message_notify = (CheckBox)v.findViewById(R.id.new_message_notify);
        gps_fix = (CheckBox)v.findViewById(R.id.gps_fix);

        // Widgets start from the current in-memory AppData values.
        default_name.setText(AppData.get().defaultName);
        keep_screen_on.setChecked(AppData.get().keepScreenOn);
        // The checkbox shows the inverse of the stored flag, so a stored true appears unchecked;
        // onClick inverts again when saving, so the round trip keeps the value.
        choppyMapCamera.setChecked(! AppData.get().choppyMapCamera);
        no_gps_notify.setChecked(AppData.get().NoGpsNotify);
        new_message_notify.setChecked(AppData.get().NewMessageNotify);
        gps_fix.setChecked(AppData.get().GpsFix);

        save_settings.setOnClickListener(this);

        points_left = (TextView)v.findViewById(R.id.points_left);
        last_error = (TextView)v.findViewById(R.id.last_error);
        last_error.setText(AppData.get().lastError);
        last_error.setVisibility(last_error.getText().length() == 0? View.GONE : View.VISIBLE);
        UpdatePointsLeft(AppData.get().track.size());

        network_state = (TextView)v.findViewById(R.id.network_state);
        network_state.setText(AppData.get().networkState);

        gps_date = (TextView)v.findViewById(R.id.gps_date);
        // Stays "-" until a "track_points_left" broadcast supplies a fix time.
        gps_date.setText("-");

        TextView version;
        version = (TextView)v.findViewById(R.id.version);
        version.setText("v " + AppData.get().VersionString());

        TextView player;
        player = (TextView)v.findViewById(R.id.player);
        if (AppData.get().currentGame != null ) {
            player.setText("ID: " + AppData.get().currentGame.player);
        } else {
            player.setText("");
        }

        // Registered last, after every TextView the receiver touches has been bound; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("localMessage"));

        return v;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive interaction callbacks.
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Every widget is written back before SavePrefs, so the persisted state matches the
        // screen.
        if (v.getId() == R.id.save_settings) {
            AppData.get().defaultName = default_name.getText().toString();
            AppData.get().keepScreenOn = keep_screen_on.isChecked();
            // Inverted back to match the inverted display set in onCreateView.
            AppData.get().choppyMapCamera = ! choppyMapCamera.isChecked();
            AppData.get().NoGpsNotify = no_gps_notify.isChecked();
            AppData.get().NewMessageNotify = new_message_notify.isChecked();
            AppData.get().GpsFix = gps_fix.isChecked();
            AppData.get().SavePrefs();

            // Notifies other local receivers that the AppData settings changed; the broadcast goes
            // out through the context held in AppData.
            Intent intent = new Intent("localMessage");
            intent.putExtra("message", "settings_changed");
            LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
