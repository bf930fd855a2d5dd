/*
 * Gates a player's attempt at a map point's quest and records the outcome. DoQuest rejects the
 * attempt with a toast for watcher mode, unmet dependencies, an already used multiple point,
 * missing GPS or too great a distance; otherwise it stores the point and stage in AppData's
 * lastOZloc and lastOZstage. CheckCode reads those shared fields rather than its own loc argument,
 * so DoQuest must set them before takeQuest's OK button calls CheckCode. Recorded results are
 * added to photoQueue with the current location and session, then prefs are saved, the badge is
 * updated and a local "photo_changed" broadcast carries the point.
 */
package eu.fenririo.blackbox.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.classes.LocationSer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class QuestUtils {

    /**
     * Each check that fails returns before AppData is touched, so a rejected attempt leaves
     * lastOZloc and lastOZstage as they were.
     */
    public static void DoQuest(final DataClasses.IDOZLocation loc, DataClasses.StageOZData lastOZstage) {
        if (loc == null) return;
        if (lastOZstage == null) return;
        if (AppData.get().IsWatcher) {
            Utils.ShowToast("ReadOnly");
            return;
        }
        if (!loc.DependenciesOk(lastOZstage)) {
            Utils.ShowToast("Dependencies not ok");
            return;
        }
        // The original multiple point is normally kept at State 0 by CheckCode, so any other state
        // here blocks a new answer.
        if ((loc.multiple)&&(loc.State!=0)) {
            Utils.ShowToast(AppData.get().app_ctx.getString(R.string.photo_already_taken));
            return;
        }
        // This GPS rule applies even when the distance check below is skipped.
        if (((AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS)&&(lastOZstage.requireGPS))) {
            Utils.ShowToast(AppData.get().app_ctx.getString(R.string.need_gps_for_photo));
            return;
        }
        // Distance is checked unless both limits are 0; a non-zero questDistance overrides the
        // stage radius. With questDistance 0 and oz_radius 50, the player must be within 50 m;
        // with questDistance 20, within 20 m whatever the radius.
        if (!(loc.questDistance == 0 && lastOZstage.oz_radius == 0)) {
            if ((AppData.get().GpsState == AppData.GpsStateEnum.gseNoGPS)||(AppData.get().lastLocation==null)) {
                Utils.ShowToast(AppData.get().app_ctx.getString(R.string.need_gps_for_quest));
                return;
            }
            // Only the coordinates matter to distanceTo, which returns meters, so the provider
            // name is arbitrary.
            Location fakeHome = new Location("fake");
            fakeHome.setLatitude(loc.lat);
            fakeHome.setLongitude(loc.lon);
            if (AppData.get().lastLocation.distanceTo(fakeHome) > (loc.questDistance == 0 ? lastOZstage.oz_radius : loc.questDistance)) {
                Utils.ShowToast(AppData.get().app_ctx.getString(R.string.too_far_for_quest));
                return;
            }
        }
        // CheckCode later works on these fields, not on the point passed to takeQuest.
        AppData.get().lastOZloc = loc;
        AppData.get().lastOZstage = lastOZstage;
        // An "fb" quest asks for no answer: the point is marked State 1 and queued at once, and
        // then the game URL is opened if it is set.
        if (loc.quest.equals("fb")) {
            AppData.get().lastOZloc.State = 1;
            AppData.get().lastOZloc.reason = "";
            AppData.get().lastOZloc.photoPath = "";
            DataClasses.OZPhotoQueue queueItem = new DataClasses.OZPhotoQueue();
            queueItem.location = new LocationSer(AppData.get().lastLocation);
            queueItem.point = AppData.get().lastOZloc;
            queueItem.photoPath = "";
            queueItem.session = AppData.get().session;
            AppData.get().photoQueue.add(queueItem);
            AppData.get().SavePrefs();
            AppData.get().UpdateBadge();
            Intent intent = new Intent("localMessage");
            intent.putExtra("message", "photo_changed");
            intent.putExtra("point", AppData.get().lastOZloc);
            LocalBroadcastManager.getInstance(AppData.get().app_ctx).sendBroadcast(intent);
            if (AppData.get().currentGame.url.length() > 0) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.get().currentGame.url));
                    // The new-task flag lets startActivity run from a context that is not an
                    // Activity; any failure to open the URL is ignored, so the recorded point
                    // stands.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppData.get().app_ctx.startActivity(browserIntent);
                } catch (Exception e) {
                }
            }
            return;
        }
        // State 0 asks for an answer, states 1 to 3 may allow a retake, and state 4 means the
        // quest is done.
        switch (loc.State) {
            case 0:
                takeQuest(loc);
                break;
            case 1:
            case 2:
            case 3:
                if (lastOZstage.allow_retake_quest) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppData.get().app_ctx);
                    builder.setTitle(AppData.get().app_ctx.getString(R.string.retake_quest));
                    // For State 3 the stored reason is appended below the standard message.
                    builder.setMessage(AppData.get().app_ctx.getString(R.string.retake_quest_message) + (loc.State == 3 ? "\n\n" + loc.reason : ""))
                            .setCancelable(false)
                            .setNegativeButton(AppData.get().app_ctx.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(AppData.get().app_ctx.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Confirming reopens the answer dialog for the same point,
                                    // which goes through CheckCode again.
                                    takeQuest(loc);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Utils.ShowToast("Quest already tried");
                }
                break;
            case 4:
                Utils.ShowToast(AppData.get().app_ctx.getString(R.string.quest_already_done));
                break;
            default:
                Utils.ShowToast("Wrong status");
                break;
        }
    }

    /**
     * Shows a dialog titled with the quest text and a single text field; any exception raised
     * while building it is shown as a toast.
     */
    public static void takeQuest(final DataClasses.IDOZLocation loc) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppData.get().app_ctx);
            builder.setTitle(loc.quest);
            final EditText input = new EditText(AppData.get().app_ctx);
            // The capitals flag only affects the keyboard, because CheckCode lowercases the answer
            // before hashing.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            builder.setView(input);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String m_Text = input.getText().toString();
                    // An empty answer makes CheckCode return without any change.
                    CheckCode(m_Text, loc);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
            Utils.ShowToast(e.toString());
        }
    }

    public static void CheckCode(String code, DataClasses.IDOZLocation loc) {
        if (code == null) return;
        if (code.isEmpty()) return;
        boolean checkOk;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The answer is lowercased and hashed with MD5, and the hex digest is compared
        // case-insensitively first with code and then with quest_answer. getBytes uses the
        // platform default charset.
        m.update(code.toLowerCase().getBytes());
        byte[] digest = m.digest();
        String md5 = Utils.bytesToHex(digest);
        checkOk = md5.toLowerCase().equals(AppData.get().lastOZloc.code.toLowerCase());
        if (!checkOk)
            checkOk = md5.toLowerCase().equals(AppData.get().lastOZloc.quest_answer.toLowerCase());
        // A wrong answer is rejected only when the point has no quest text. With quest text, a
        // wrong answer is still recorded as State 1, so a wrong reply to a question is stored as a
        // tried quest.
        if ((!checkOk) && (AppData.get().lastOZloc.quest.isEmpty())) {
            Utils.ShowToast("Wrong code");
        } else {
            // A non-empty point message becomes an unread local message in the current game. Its
            // id is the point id negated, so point 42 gives -42.
            if (AppData.get().lastOZloc.message.length() > 0) {
                DataClasses.GameData cg = AppData.get().currentGame;
                if (cg != null) {
                    DataClasses.MessageFromServer newMessage = new DataClasses.MessageFromServer();
                    newMessage.unread = true;
                    newMessage.created = AppData.dateFormat().format(new Date());
                    newMessage.id = AppData.get().lastOZloc.id * -1;
                    newMessage.message = AppData.get().lastOZloc.message;
                    newMessage.title = AppData.get().app_ctx.getString(R.string.fake_message_title) + " " + AppData.get().lastOZloc.title;
                    cg.messages.add(newMessage);
                }
            }
            // For a multiple point still at State 0, a copy of selected fields is appended to the
            // stage and receives the result and the typed answer. The original stays at 0, with
            // its code, so it can be answered again.
            if (AppData.get().lastOZloc.multiple) {
                if (AppData.get().lastOZloc.State == 0) {
                    DataClasses.IDOZLocation newLoc = new DataClasses.IDOZLocation();
                    newLoc.lat = AppData.get().lastOZloc.lat;
                    newLoc.lon = AppData.get().lastOZloc.lon;
                    newLoc.title = AppData.get().lastOZloc.title;
                    newLoc.id = AppData.get().lastOZloc.id;
                    newLoc.ShowOnMap = AppData.get().lastOZloc.ShowOnMap;
                    newLoc.DoubleTake = AppData.get().lastOZloc.DoubleTake;
                    newLoc.value = AppData.get().lastOZloc.value;
                    newLoc.multiple = true;
                    newLoc.quest = AppData.get().lastOZloc.quest;
                    newLoc.code = AppData.get().lastOZloc.code;
                    AppData.get().lastOZstage.Points.add(newLoc);
                    AppData.get().lastOZloc = newLoc;
                }
            }
            // For quest points the typed answer replaces the stored hash on the recorded point.
            if (!AppData.get().lastOZloc.quest.isEmpty())
                AppData.get().lastOZloc.code = code;
            // 4 marks a correct answer and 1 marks a tried but wrong one.
            AppData.get().lastOZloc.State = checkOk ? 4 : 1;
            AppData.get().lastOZloc.reason = "";
            AppData.get().lastOZloc.photoPath = "";
            DataClasses.OZPhotoQueue queueItem = new DataClasses.OZPhotoQueue();
            queueItem.location = new LocationSer(AppData.get().lastLocation);
            queueItem.point = AppData.get().lastOZloc;
            queueItem.photoPath = "";
            queueItem.session = AppData.get().session;
            AppData.get().photoQueue.add(queueItem);
            AppData.get().SavePrefs();
            AppData.get().UpdateBadge();
            // This path also sets pushNetworkNow; the "fb" path in DoQuest does not.
            AppData.get().pushNetworkNow = true;
            Intent intent = new Intent("localMessage");
            intent.putExtra("message", "photo_changed");
            intent.putExtra("point", AppData.get().lastOZloc);
            LocalBroadcastManager.getInstance(AppData.get().app_ctx).sendBroadcast(intent);
        }
    }

}
