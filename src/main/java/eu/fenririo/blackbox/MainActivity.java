/*
 * Hosts every screen in one container and is the listener for each fragment's events, which arrive
 * as URIs and are routed in onFragmentInteraction. onCreate starts AppData before anything reads
 * it, then registers one local broadcast receiver for app-wide messages such as forced log out,
 * permission requests, settings changes and circle timing. A main-thread Handler runs the tick
 * runnable, which reposts itself every second until onDestroy removes it. The options menu exists
 * only while a session exists; it switches screens, shows the messages dialog and logs out. A long
 * tap on a stage opens a dialog where the operator's start or finish code moves the stage on.
 */
package eu.fenririo.blackbox;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.maps.MapFragment;
import eu.fenririo.blackbox.maps.MapsforgeFragment;
import eu.fenririo.blackbox.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * The launcher activity. It starts AppData, shows the login screen or the game, switches the
 * screens from the options menu and handles the local messages that no screen receives. A tick
 * goes out once a second as the local message "tick".
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener,
        GameMainFragment.OnFragmentInteractionListener, PublicGameInfo.OnFragmentInteractionListener,
        MapFragment.OnFragmentInteractionListener, MapsforgeFragment.OnFragmentInteractionListener,
        PhotoChoosePoint.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        PhotoListAdapter.OnListFragmentInteractionListener {

    TextView statusLine;
    // seconds left in a gonka circle; 0xff while no circle is being taken
    int circleTime = 0xff;
    /**
     * Bound to the main looper, so the tick always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each tick calls NetworkedIcons.UpdateStuff first, then tells listening screens that
            // a second has passed.
            AppData.NetworkedIcons.UpdateStuff();
            Utils.SendLocalMessage("tick");
            // Reposting from inside run keeps the one-second cycle going; removeCallbacks in
            // onDestroy is what stops it.
            handler.postDelayed(this, 1000);
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            if (msg == null) return;
            // Messages not listed here are left to the screens' own receivers.
            switch (msg) {
                case "loggedOutForced":
                    Utils.ShowToast(getString(R.string.logged_out_forced));
                    // and to the login screen, as below
                case "loggedOut":
                    // Both log-out messages put a new login screen in the container.
                    ShowScreen(new LoginFragment());
                    break;
                case "ask_gps_perms":
                    // Request code 1 asks for fine location; background location uses code 3
                    // below.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    break;
                case "ask_bg_gps_perms":
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
                    break;
                case "settings_changed":
                    ApplySettings();
                    break;
                case "mail":
                    invalidateOptionsMenu();
                    break;
                case "no_space":
                    // The toast appears only while AppData still reports low space, so a message
                    // that arrives after space was freed shows nothing.
                    if (AppData.get().lowSpace) Utils.ShowToast(getString(R.string.no_space));
                    break;
                case "taking_circle":
                    // A missing "data" extra gives 0xff, which hides the circle countdown.
                    circleTime = intent.getIntExtra("data", 0xff);
                    // and the status line, as below
                case "gps_state":
                case "online_status":
                    UpdateStatusLine();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mapsforge draws through this factory; it must exist before a mapsforge MapView inflates
        AndroidGraphicFactory.createInstance(getApplication());
        // Init must come before the session and settings are read below.
        AppData.get().Init(this);
        AppData.get().app_ctx = this;
        setContentView(R.layout.activity_main);
        statusLine = findViewById(R.id.status_line);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("localMessage"));
        // After a recreation the fragment manager restores the last screen itself, so a screen is
        // added only on a fresh start: the game screen when a session exists, otherwise the login
        // screen.
        if (savedInstanceState == null)
            ShowScreen(AppData.get().session.isEmpty() ? new LoginFragment() : new GameMainFragment());
        ApplySettings();
        UpdateStatusLine();
        // post rather than postDelayed, so the first tick runs as soon as the main loop is free.
        handler.post(tick);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    void ShowScreen(Fragment screen) {
        // commitAllowingStateLoss lets a broadcast switch screens after the activity state has
        // been saved, where commit would throw. The switch is not added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitAllowingStateLoss();
        // The menu depends on whether a session exists, so it is rebuilt after every switch.
        invalidateOptionsMenu();
    }

    void ApplySettings() {
        // Reads the setting on each call, so calling it again after a change sets or clears the
        // flag as needed.
        if (AppData.get().keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * One line: the GPS state, online or offline, "live" while the live game is connected and
     * the seconds left in a circle being taken.
     */
    void UpdateStatusLine() {
        AppData a = AppData.get();
        // substring(3) drops the first three characters of the GPS state's constant name. With
        // circleTime 12 while live, the line joins the GPS state, the online text, "live" and the
        // in-circle string for 12 with " | ".
        String line = getString(R.string.gps) + ": " + a.GpsState.name().substring(3) + " | "
                + getString(a.is_online ? R.string.online : R.string.offline);
        if (a.is_realtime_online) line += " | " + getString(R.string.live);
        if (circleTime != 0xff) line += " | " + getString(R.string.in_circle_seconds, circleTime);
        statusLine.setText(line);
    }

    /**
     * Menu item ids are the ids of their title strings. There is no menu without a session.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, as on the login screen before a join.
        if (AppData.get().session.isEmpty()) return false;
        // Without a loaded game the count is 0 and the title has no suffix; with 2 unread messages
        // it reads "Messages (2)".
        int unread = AppData.get().currentGame == null ? 0 : AppData.get().currentGame.GetUnreadMessages();
        // All items share group 0 and order 0, so they appear in the order added.
        menu.add(0, R.string.game, 0, R.string.game);
        menu.add(0, R.string.map, 0, R.string.map);
        menu.add(0, R.string.photo_points, 0, R.string.photo_points);
        menu.add(0, R.string.photos, 0, R.string.photos);
        menu.add(0, R.string.settings, 0, R.string.settings);
        menu.add(0, R.string.messages, 0, getString(R.string.messages) + (unread > 0 ? " (" + unread + ")" : ""));
        menu.add(0, R.string.log_out, 0, R.string.log_out);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.game:
                ShowScreen(new GameMainFragment());
                return true;
            case R.string.map:
                DataClasses.GameData game = AppData.get().currentGame;
                // A game whose map value is not 0 gets the mapsforge screen; any other game, or no
                // game, gets MapFragment.
                ShowScreen(game != null && game.map != 0 ? new MapsforgeFragment() : new MapFragment());
                return true;
            case R.string.photo_points:
                ShowScreen(new PhotoChoosePoint());
                return true;
            case R.string.photos:
                ShowScreen(new PhotoListFragment());
                return true;
            case R.string.settings:
                ShowScreen(new SettingsFragment());
                return true;
            case R.string.messages:
                ShowMessages();
                return true;
            case R.string.log_out:
                // This branch shows no screen itself; it only asks AppData to log out.
                AppData.get().logOut(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the game's messages newest first and marks them read.
     */
    void ShowMessages() {
        DataClasses.GameData game = AppData.get().currentGame;
        if (game == null) return;
        // Sorting a copy leaves game.messages in its own order.
        List<DataClasses.MessageFromServer> list = new ArrayList<>(game.messages);
        Collections.sort(list, new Comparator<DataClasses.MessageFromServer>() {
            @Override
            public int compare(DataClasses.MessageFromServer a, DataClasses.MessageFromServer b) {
                // Comparing b to a gives descending created order, newest first.
                return b.created.compareTo(a.created);
            }
        });
        StringBuilder text = new StringBuilder();
        for (DataClasses.MessageFromServer m : list) {
            text.append(m.title).append("\n").append(m.created).append("\n").append(m.message).append("\n\n");
            // Every listed message counts as read once the dialog text is built, before the player
            // closes it.
            m.unread = false;
        }
        AppData.get().SavePrefs();
        AppData.get().UpdateBadge();
        new AlertDialog.Builder(this)
                .setTitle(R.string.messages)
                .setMessage(list.isEmpty() ? getString(R.string.no_messages) : text.toString().trim())
                .setPositiveButton(R.string.ok_button, null)
                .show();
    }

    /**
     * Events of the screens: http://event/loggedIn, /showPublicGame and /showJoinWindow,
     * http://showStage/N and http://showStageLong/N.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        String what = uri.getHost() + uri.getPath();
        if (what.equals("event/loggedIn")) {
            ShowScreen(new GameMainFragment());
        } else if (what.equals("event/showPublicGame")) {
            ShowScreen(new PublicGameInfo());
        } else if (what.equals("event/showJoinWindow")) {
            // Needs selectedPublicGame set from the login list; registration type 2 makes the
            // login screen join at once.
            AppData.get().game_id_to_join = AppData.get().selectedPublicGame.id;
            AppData.get().auto_join = AppData.get().selectedPublicGame.registration_type == 2;
            ShowScreen(new LoginFragment());
        } else if (AppData.get().currentGame != null && uri.getHost().startsWith("showStage")) {
            DataClasses.StageData stage = AppData.get().currentGame.Stages.get(Integer.parseInt(uri.getLastPathSegment()));
            if (uri.getHost().equals("showStage")) {
                new AlertDialog.Builder(this).setTitle(stage.GetTitle()).setMessage(stage.GetStatus())
                        .setPositiveButton(R.string.ok_button, null).show();
            } else if (stage.CanEnterStartCode()) {
                AskStageCode(stage, true);
            } else if (stage.CanEnterFinishCode()) {
                AskStageCode(stage, false);
            }
        }
    }

    /**
     * The operator's code starts or finishes the stage; a wrong one is told and changes nothing.
     */
    void AskStageCode(final DataClasses.StageData stage, final boolean start) {
        final EditText input = new EditText(this);
        // The flag only sets the keyboard to capitals; the comparison below is exact and
        // case-sensitive.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new AlertDialog.Builder(this)
                .setTitle(getString(start ? R.string.enter_start_code_for : R.string.enter_finish_code_for) + " " + stage.title)
                .setView(input)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString();
                        DataClasses.GameData game = AppData.get().currentGame;
                        // The stage clock is the last GPS fix's time, as in StageData.GetStatus.
                        Date now = new Date();
                        if (AppData.get().lastLocation != null) now.setTime(AppData.get().lastLocation.getTime());
                        // Only the code that matches the dialog's purpose counts, so a correct
                        // finish code typed into a start dialog is refused.
                        if (start && code.equals(stage.manual_start_code))
                            stage.StartStage(now, game);
                        else if (!start && code.equals(stage.manual_stop_code))
                            stage.FinishStage(now, game);
                        else
                            Utils.ShowToast(getString(R.string.wrong_code));
                        // Saved after every answer, right or wrong.
                        AppData.get().SavePrefs();
                    }
                }).show();
    }

    @Override
    public void onListFragmentInteraction(PhotoListAdapter.PhotoItem item) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewer app open the URI that Utils.UriFromFile builds for the
        // file.
        view.setDataAndType(Utils.UriFromFile(new File(item.fileName)), "image/jpeg");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(view);
    }

    @Override
    public void onListFragmentInteractionLong(PhotoListAdapter.PhotoItem item) {
        // PhotoListFragment handles selection itself
    }

    /**
     * A reply that carries "new_version" tells the player that a newer version is needed and is
     * not processed further.
     */
    public static boolean HandleNewVersion(JSONObject reply) {
        // A null reply, or one without the key, is left for the caller to handle normally.
        if (reply == null || !reply.has("new_version")) return false;
        // Posting to the main looper lets this be called from any thread while the toast is still
        // shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(AppData.get().ctx.getString(R.string.new_version_needed));
            }
        });
        return true;
    }
}
