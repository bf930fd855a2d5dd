/*
 * Holds the app's process-wide state as one lazily created instance: session and game data, the
 * queued GPS track, photos and server messages, other players' positions, sounds, icons and the
 * ongoing notification. Init must run first, because nearly every method uses the context it
 * stores; Init loads SharedPreferences and several serialized files, then decides whether to start
 * the background service or schedule a repeating alarm. SavePrefs writes the same files and
 * preferences back, and drops the game data when the session is empty. State changes reach the UI
 * as local broadcast messages such as "gps_state", "online_status", "mail" and "no_space".
 */
package eu.fenririo.blackbox.classes;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import eu.fenririo.blackbox.MainActivity;
import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.services.BackgroundService;
import eu.fenririo.blackbox.services.IconDownloader;
import eu.fenririo.blackbox.services.MapsForgeDownloader;
import eu.fenririo.blackbox.services.ServiceAutostart;
import eu.fenririo.blackbox.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppData
{
    public static final String BASE_URL = "http://www.rallyserver.example";
	
    /**
     * SimpleDateFormat keeps mutable parsing state, so each thread gets its own instance, created
     * on first use in that thread; the pattern gives 24-hour timestamps as year-month-day
     * hours:minutes:seconds.
     */
    private final static ThreadLocal<SimpleDateFormat> threaddateFormat = 
            new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
           return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Returns the calling thread's formatter; the returned object should not be handed to another
     * thread.
     */
    public static SimpleDateFormat dateFormat()
    {
        return threaddateFormat.get();
    }

    /**
     * Created by the first get() and kept for the life of the process.
     */
    private static AppData mInstance=null;
    /**
     * Overlay and MapDownloader are reloaded by LoadPrefs and SavePrefs with the current game's
     * overlay and map ids, or with 0 when the game is dropped.
     */
    public static DataClasses.OverlayManagerClass Overlay = new DataClasses.OverlayManagerClass();
    public static MapsForgeDownloader MapDownloader = new MapsForgeDownloader();
    public static IconDownloader NetworkedIcons = new IconDownloader();

    /**
     * Set only by the first Init; the null check in Init relies on it to run the one-time setup
     * once.
     */
    public Context ctx = null;
    public Context app_ctx = null;

    public enum op_commands
    {
        op_login,
        op_location,
        op_player_info,
        op_circle_taken,
        op_reset_online
    }

    public String defaultName;

    /**
     * An empty string means logged out: SetupAlarmAndService cancels the alarm, and SavePrefs
     * drops the current game and drawing track.
     */
    public String session="";
    public boolean IsWatcher = false;
    public int game_id_to_join = 0;

    public enum GpsStateEnum
    {
            gseNoGPS,
        gseBad,
        gseWeak,
        gseGood,
        gseExcellent
    }
    /**
     * UpdateGPSState changes this and broadcasts "gps_state"; writing the field directly sends no
     * broadcast.
     */
    public GpsStateEnum GpsState = GpsStateEnum.gseNoGPS;

    public long overspeedPenaltyCounter = 0;
    /**
     * overspeedPenaltyTill is stored in preferences, while overspeedPenaltyLocation is stored in
     * its own file, "overspeed.location.data".
     */
    public long overspeedPenaltyTill = 0;
    public LocationSer overspeedPenaltyLocation = null;

    public boolean forceSocketUpdate=false;
    public boolean pushNetworkNow=false;
    public int distance_to_penalty=0;

    /**
     * Keyed by player id, so iteration runs in ascending id order; logOut clears it while
     * synchronized on the singleton, so other code touching it should lock the same object.
     */
    public Map<Integer, NetworkedPlayer> NetworkedPlayers = new TreeMap<>();

    public Notification notification;
    Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public boolean NoGpsNotify=true;
    public boolean NewMessageNotify=true;
    public boolean auto_join;
    public boolean is_online = true;
    public boolean is_realtime_online = false;

    /**
     * Broadcasts only on a real change, so repeated calls with the same value send nothing.
     */
    public void SetOnline(boolean online)
    {
        if (online == is_online) return;
        is_online = online;
        Utils.SendLocalMessage("online_status");
    }

    /**
     * Uses the same "online_status" message as SetOnline, so listeners must read both flags to
     * know which one changed.
     */
    public void SetOnlineRealtime(boolean online)
    {
        if (online == is_realtime_online) return;
        is_realtime_online = online;
        Utils.SendLocalMessage("online_status");
    }

    public boolean GpsFix=true;

    public boolean double_override = false;
    public MediaPlayer error_sound;
    public MediaPlayer woop_sound;
    public MediaPlayer stage_done_sound;
    public MediaPlayer golf_done;

    public BitmapDrawable stageStatusIdle;
    public BitmapDrawable stageStatusWorking;
    public BitmapDrawable stageStatusDone;

    public List<DataClasses.GameListItemClass> PublicGameList = new ArrayList<DataClasses.GameListItemClass>();
    public DataClasses.GameListItemClass selectedPublicGame;

    public String lastError = "";
    public String networkState = "";

    public DataClasses.IDOZLocation lastOZloc;
    public DataClasses.StageOZData lastOZstage;

    private SharedPreferences prefs = null;

    public Location lastLocation=null;
    /**
     * Queued location points, stored in track.data; while it is non-empty, ServiceShouldRun keeps
     * the service wanted.
     */
    public Vector<LocationSer> track= new Vector<LocationSer>();
    /**
     * Stored in draw.track as raw latitude/longitude doubles, not as a serialized Vector; emptied
     * when the session is cleared.
     */
    public Vector<LatLng> drawingTrack = new Vector<LatLng>();
    /**
     * Stored in oz.data; any entry keeps the service wanted.
     */
    public Vector<DataClasses.OZPhotoQueue> photoQueue = new Vector<DataClasses.OZPhotoQueue>();
    public long trackLastSent = 0;
    public boolean GotLocationAccess = false;
    public boolean GotBackgroundLocationAccess = false;

    /**
     * Stored in messages.data; filled by PushToServer, and any entry keeps the service wanted.
     */
    public Vector<SendToServerItem> pushToServer = new Vector<SendToServerItem>();

    public DataClasses.GameData currentGame = null;
    public DataClasses.StageData currentStage;

    public boolean keepScreenOn = true;
    public boolean choppyMapCamera = true;
    public String mCurrentPhotoPath; // full path to photo

    /**
     * The unread count seen by the previous UpdateBadge call, used to tell an increase from a
     * decrease.
     */
    private int lastUnreadCount=0;

    /**
     * Set by SavePrefs when free space drops below 10 MB and cleared once it rises back above.
     */
    public boolean lowSpace = false;

    /**
     * Synchronized so two threads cannot create two instances; the instance has no context until
     * Init is called.
     */
    public static synchronized AppData get() {
        if (mInstance == null) {
            mInstance = new AppData();
        }
        return mInstance;
    }

    public void UpdateGPSState(GpsStateEnum NewState)
    {
        if (GpsState != NewState) {
            GpsState = NewState;
            Utils.SendLocalMessage("gps_state");
        }
    }

    public void Init(Context baseContext)
    {
        Init(baseContext,false);
    }

    /**
     * The heavy setup runs only while ctx is null, so once per process; later calls only refresh
     * the permission flags and, unless just_notification is true, rerun SetupAlarmAndService.
     */
    public void Init(Context baseContext,boolean just_notification)
    {

        if (ctx==null)
        {

            ctx = baseContext;
            // Set before LoadPrefs, which then replaces it with the stored name, or with the same
            // string when none is stored.
            defaultName = ctx.getString(R.string.unnamed_player);

            // Fetched once here; makeNotification and UpdateNotificationText use it later.
            notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // LoadPrefs runs before the sounds are created, so any UpdateBadge it triggers runs
            // with no notification built yet.
            LoadPrefs();

            error_sound = MediaPlayer.create(ctx, R.raw.error);
            woop_sound = MediaPlayer.create(ctx, R.raw.woop);
            stage_done_sound = MediaPlayer.create(ctx, R.raw.stage_finished);
            golf_done = MediaPlayer.create(ctx, R.raw.golf_done);
            stageStatusIdle = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.pending);
            stageStatusWorking = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.in_progress);
            stageStatusDone = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.done);


       }

        // Both flags are only raised here and never lowered.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) GotLocationAccess=true;

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) GotBackgroundLocationAccess=true;

        if (!just_notification) SetupAlarmAndService();

    }

    /**
     * Built once and reused, so cancel() matches the same broadcast PendingIntent that set() and
     * setInexactRepeating() scheduled.
     */
    private PendingIntent alarmIntent=null;


    /**
     * Chooses between two modes: if the service should run, any pending alarm is cancelled, the
     * notification is built, the service is started, and a one-shot backup alarm to
     * ServiceAutostart is set; otherwise a repeating alarm is kept for an unfinished game, or
     * cancelled when there is no session or game.
     */
    public void SetupAlarmAndService()
    {
        Log.d("SetupAlarm","setuping alarm");


        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);


        if (alarmIntent==null)
        {
            Log.d("SetupAlarm","creating intent");
            Intent uploadCall = new Intent(ctx, ServiceAutostart.class);
            alarmIntent = PendingIntent.getBroadcast(ctx, 0, uploadCall , 0);
        }


        if (ServiceShouldRun())
        {
            if (alarmManager != null)
            {
                Log.d("SetupAlarm","service should run - cancel alarm");
                alarmManager.cancel(alarmIntent);
            }

            Log.d("SetupAlarm","make notification and start service");

            // Builds the notification before the service starts; makeNotification does nothing if
            // one already exists.
            makeNotification(ctx);

            // From Android 8 on, a service started from the background has to be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(new Intent(ctx,BackgroundService.class));
            else
                ctx.startService(new Intent(ctx,BackgroundService.class));

            // Wall-clock time 5000 ms from now, used with RTC_WAKEUP so the backup alarm can wake
            // the device.
            long start_up_alarm = System.currentTimeMillis()+5000;

            Log.d("SetupAlarm","setup backup alarm after 5 secs");
            alarmManager.set(AlarmManager.RTC_WAKEUP, start_up_alarm, alarmIntent);


        }
        else
        if (alarmManager == null)
        {
            Log.d("SetupAlarm","No alarm manager");
        }
        else
        {
            // With no session or no game loaded, currentGame's state is not read.
            if ((session.isEmpty()) || (get().currentGame == null) || (get().currentGame.GameState == DataClasses.GameStateEnum.gseFinished))
            {
                Log.d("SetupAlarm","canceling alarm - no game or finished game");
                alarmManager.cancel(alarmIntent);
            }
            else
            {
                Log.d("SetupAlarm","creating alarm to run later on");

                // 300 × 1000 ms = 5 minutes; the first alarm fires 5 minutes from now on the
                // elapsed clock, which keeps counting in deep sleep, and inexact repeating lets
                // the system batch it with other alarms.
                long  alarm_millis = 300 * 1000;
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + alarm_millis,
                        alarm_millis,
                        alarmIntent);
            }
        }
    }

    /**
     * With no game, badge and count are reset to 0. Otherwise the sound plays only when unread
     * rises (2 to 3 plays, 3 to 1 does not), the notification text is refreshed on any change, and
     * the badge is reapplied every time; "mail" is always broadcast.
     */
    public void UpdateBadge()
    {

        if (currentGame==null)
        {
            ShortcutBadger.applyCount(ctx, 0);

            if (notification!=null) ShortcutBadger.applyNotification(ctx,notification,0);

            lastUnreadCount=0;
        }
        else
        {
            int unread = currentGame.GetUnreadMessages();
            if (unread > lastUnreadCount)
            {
                if (AppData.get().NewMessageNotify) PlayNotificationSound();
            }
            if (lastUnreadCount!=unread)
            {
                lastUnreadCount = unread;
                UpdateNotificationText();
            }
            ShortcutBadger.applyCount(ctx, unread);

            if (notification!=null) ShortcutBadger.applyNotification(ctx,notification,unread);
        }
        Utils.SendLocalMessage("mail");
    }

    /**
     * Reads the device's ANDROID_ID setting through ctx, so Init must have run.
     */
    public String AndroidID()
    {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the app's versionName, or an empty string if the package lookup throws.
     */
    public String VersionString()
    {
        String data = "";

        try
        {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            data = pInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Capitalizes only when the model already begins with the manufacturer: manufacturer "acme"
     * with model "acme x1" gives "Acme X1", but with model "x1" gives "Acme x1".
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    // upper-cases the first letter of every word
    private static String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        }
        // A letter is raised only at the start or after whitespace; other characters leave the
        // flag set, so "(abc def" becomes "(Abc Def" and "x-ray" becomes "X-ray".
        StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : s.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }


    /**
     * Counts the leading run of track points that share a session and stops at the first point
     * from another session; null entries are skipped without ending the run. A null argument means
     * the first point's session. With sessions A, A, B, A and "A", the result is 2.
     */
    public int NumTrackpointsWithSession(String session)
    {
        if (track.size()==0) return 0;
        if (session == null) session = track.elementAt(0).session;
        int data = 0;
        for(int a=0;a<track.size();a++)
        {
            LocationSer temp = track.elementAt(a);
            if (temp==null) continue;
            if (session.equals(temp.session)) data++;
            else break;
        }
        return data;
    }


    /**
     * Unlike NumTrackpointsWithSession, this counts every matching photo in the whole queue, so A,
     * A, B, A with "A" gives 3.
     */
    public int NumPicsWithSession(String session)
    {
        if (photoQueue.size()==0) return 0;
        if (session == null) session = photoQueue.elementAt(0).session;
        int data = 0;
        for(int a=0;a<photoQueue.size();a++)
        {
            DataClasses.OZPhotoQueue temp = photoQueue.elementAt(a);
            if (temp==null) continue;
            if (session.equals(temp.session)) data++;
        }
        return data;
    }


    /**
     * Each file is read on its own; a missing or unreadable file leaves that field at its earlier
     * value, such as the initial empty Vector or null, and loading goes on with the next file.
     */
    public void LoadPrefs()
    {
        if (prefs==null) prefs = ctx.getSharedPreferences("blackbox", Context.MODE_PRIVATE);

        if (prefs!=null)
        {
            session = prefs.getString("session", "");
            IsWatcher = prefs.getBoolean("watcher",false);
            keepScreenOn = prefs.getBoolean("keep_screen_on",true);
            choppyMapCamera = prefs.getBoolean("choppyMapCamera",true);
            NoGpsNotify = prefs.getBoolean("no_gps_notify",true);
            NewMessageNotify = prefs.getBoolean("new_message_notify",true);
            GpsFix = prefs.getBoolean("gps_fix",true);

            defaultName = prefs.getString("default_name",ctx.getString(R.string.unnamed_player));
            overspeedPenaltyTill = prefs.getLong("overspeedPenaltyTill",0);
        }

        // The unchecked cast assumes track.data holds a Vector of LocationSer, as written by
        // SavePrefs.
        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "track.data")))))
        {
            track=(Vector)os.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
        }

        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "messages.data")))))
        {
            pushToServer=(Vector)os.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
        }

        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "game.data")))))
        {
            // UpdateDates is called on the freshly read game before anything else uses it.
            currentGame = (DataClasses.GameData)os.readObject();
            currentGame.UpdateDates();
        }
        catch (IOException | ClassNotFoundException e) {

        }

        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "draw.track")))))
        {
            // reads coordinate pairs until the end of the file
            while (true)
            {
                // The loop ends when a read throws, normally an EOFException at end of file, which
                // the catch swallows; points read before that stay in drawingTrack, which is added
                // to rather than replaced.
                double a = os.readDouble();
                double b = os.readDouble();
                drawingTrack.add(new LatLng(a, b));
            }
        }
        catch (IOException e) {}


        // This read and the next catch every Exception, so a bad cast is also ignored.
        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "oz.data")))))
        {
            photoQueue=(Vector)os.readObject();
        }
        catch (Exception e) { }


        // Reset first, so a missing file leaves null rather than a location from an earlier load.
        overspeedPenaltyLocation = null;
        try (ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), "overspeed.location.data")))))
        {
            overspeedPenaltyLocation=(LocationSer)os.readObject();
        }
        catch (Exception e) { }



        // A stored session with no loadable game is treated as logged out: the session is cleared
        // and saved, and SavePrefs then drops the game state; otherwise the badge is refreshed
        // from the loaded game.
        if ((session.length()>0) && (currentGame==null))
        {
            session="";
            SavePrefs();
        }
        else
        {
            UpdateBadge();
        }

        // The overlay and map are loaded only when a game was read; with no game they keep their
        // current state.
        if (currentGame!=null) Overlay.LoadOverlay(currentGame.overlay);
        if (currentGame!=null) MapDownloader.LoadMap(currentGame.map);
    }

    /**
     * Steps run in order: drop the game if the session is empty, reload overlay and map, check
     * free space, rewrite each file, then commit preferences. Every file is written in its own
     * try, so one failure is printed and the rest are still saved.
     */
    public void SavePrefs()
    {
        if (session.length()==0)
        {
            // The overlay and map are reset to id 0 only when a game was loaded, so repeated saves
            // while logged out do not reset them again.
            if (currentGame!=null)
            {
                UpdateBadge();
                Overlay.LoadOverlay(0);
                MapDownloader.LoadMap(0);
            }
            currentGame=null;
            drawingTrack.clear();

        }

        if (currentGame!=null) Overlay.LoadOverlay(currentGame.overlay);
        if (currentGame!=null) MapDownloader.LoadMap(currentGame.map);

        long space = Utils.availableBytes(ctx.getFilesDir().getPath());


        // Below 10 MB (10,485,760 bytes) the warning fires once on entering the low state, and
        // below 1 MB (1,048,576 bytes) it fires on every save: at 5 MB the first save warns and
        // the next is silent, while at 0.5 MB each save warns. The error sound starts only if it
        // is not already playing.
        if (space<10*1024*1024) // less than 10MB
        {
            if ((!lowSpace) || (space<1024*1024))
            {
                lowSpace=true;
                Utils.SendLocalMessage("no_space");
                if (!AppData.get().error_sound.isPlaying()) AppData.get().error_sound.start();
            }
        }
        else
        {
            // "no_space" is broadcast again on recovery, so listeners can read lowSpace as false.
            if (lowSpace)
            {
                lowSpace=false;
                Utils.SendLocalMessage("no_space");
            }
        }

        try
        {
            File f = new File(ctx.getFilesDir(), "track.data");

            // FileOutputStream truncates the file, so the whole Vector is rewritten; the close in
            // finally flushes the buffered stream even if writeObject throws.
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            try
            {
                os.writeObject(track);
            }
            finally
            {
                os.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            File f = new File(ctx.getFilesDir(), "game.data");

            // Deleting game.data when there is no game makes the next LoadPrefs leave currentGame
            // null.
            if (currentGame==null)
            {
                if (f.exists()) f.delete();
            }
            else
            {
                ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
                try
                {
                    os.writeObject(currentGame);
                }
                finally
                {
                    os.close();
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            File f = new File(ctx.getFilesDir(), "draw.track");

            // The file is an ObjectOutputStream header followed by pairs of doubles, matching the
            // readDouble loop in LoadPrefs; an empty track deletes the file instead.
            if (drawingTrack.size()==0)
            {
                if (f.exists()) f.delete();
            }
            else
            {
                ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
                try
                {
                    for (int a = 0; a < drawingTrack.size(); a++)
                    {
                        LatLng temp = drawingTrack.get(a);
                        os.writeDouble(temp.latitude);
                        os.writeDouble(temp.longitude);
                    }
                }
                finally
                {
                    os.close();
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }



        try
        {
            File f = new File(ctx.getFilesDir(), "messages.data");

            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            try
            {
                os.writeObject(pushToServer);
            }
            finally
            {
                os.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }



        try
        {
            File f = new File(ctx.getFilesDir(), "oz.data");

            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            try
            {
                os.writeObject(photoQueue);
            }
            finally
            {
                os.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // With no penalty location the file is deleted, so LoadPrefs reads back null.
        if (overspeedPenaltyLocation!=null)
        {
            try
            {
                File f = new File(ctx.getFilesDir(), "overspeed.location.data");

                ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
                try
                {
                    os.writeObject(overspeedPenaltyLocation);
                }
                finally
                {
                    os.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            try
            {
                File f = new File(ctx.getFilesDir(), "overspeed.location.data");
                f.delete();
            }
            catch (Exception e) { }

        }


        if (prefs==null) prefs = ctx.getSharedPreferences("blackbox", Context.MODE_PRIVATE);

        if (prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("session", session);
            editor.putBoolean("watcher", IsWatcher);
            editor.putString("default_name", defaultName);
            editor.putBoolean("keep_screen_on", keepScreenOn);
            editor.putBoolean("choppyMapCamera", choppyMapCamera);
            editor.putBoolean("no_gps_notify", NoGpsNotify);
            editor.putBoolean("new_message_notify", NewMessageNotify);
            editor.putBoolean("gps_fix", GpsFix);
            editor.putLong("overspeedPenaltyTill",overspeedPenaltyTill);
            // commit() writes synchronously and blocks the calling thread until the preferences
            // are on disk.
            editor.commit();
        }
    }

    /**
     * Builds the notification only once; later calls return at once until stopService resets it to
     * null. It is not posted here: UpdateNotificationText posts it under id 2, and the tap intent
     * opens MainActivity with request code 2 and FLAG_UPDATE_CURRENT.
     */
    public void makeNotification(Context context)
    {
        if (notification!=null) return;

        Intent resultIntent = new Intent(context, MainActivity.class);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        2,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        notificationBuilder = new Notification.Builder(context)
                .setContentTitle(ctx.getString(R.string.blackbox))
                .setContentText(currentGame==null?"...":currentGame.GetNotificationTitle())
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setOngoing(true)
                ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Android 8 and later need a channel; the channel description holds the game title
            // from when the channel was created.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String CHANNEL_ID = "my_channel_01";

                CharSequence name = ctx.getString(R.string.blackbox);
                String Description = currentGame==null?"...":currentGame.GetNotificationTitle();
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(Description);
                mChannel.enableLights(false);
                mChannel.setShowBadge(true);


                try
                {
                    // A null sound keeps the channel silent; any exception here is ignored and the
                    // channel is still created.
                    mChannel.setSound(null,null);
                }
                catch (Exception e) { }

                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder.setChannelId(mChannel.getId());
            }

            notification = notificationBuilder.build();
        }
        else
        {
            notification = notificationBuilder.build();
        }


        // Ongoing and no-clear keep the user from dismissing it, and only-alert-once stops a
        // rebuilt notification from alerting again.
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR;

    }

    /**
     * Does nothing until makeNotification has run; it rebuilds with the current title and unread
     * count and reposts under id 2, replacing the shown notification.
     */
    public void UpdateNotificationText()
    {
        if (notificationBuilder == null) return;
        if (notification == null) return;

        notificationBuilder.setContentText(currentGame==null?"...":currentGame.GetNotificationTitle());

        notificationBuilder.setNumber(currentGame==null?0:currentGame.GetUnreadMessages());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            notification = notificationBuilder.build();
        }
        else
        {
            // Before Jelly Bean, getNotification is the builder's way to produce the Notification.
            notification = notificationBuilder.getNotification();
        }

        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR;

        notificationManager.notify(2, notification);

    }

    /**
     * True only while the game is in gseNearStart or gseStarted.
     */
    public boolean NeedsGps()
    {
        if (currentGame==null) return false;
        switch (currentGame.GameState)
        {
            case gseNearStart:
            case gseStarted: return true;
            default: return false;
        }
    }

    /**
     * CheckForGameStateChanges runs first, so the switch sees the updated GameState. With no
     * active game, the service is still wanted while track, photoQueue or pushToServer hold any
     * entry.
     */
    public boolean ServiceShouldRun()
    {
        if (currentGame!=null)
        {
            currentGame.CheckForGameStateChanges();
            switch (currentGame.GameState) {
                case gseNearStart:
                    return true;
                case gseStarted:
                    return true;
                default:
                    break;
            }
        }
        if (track.size()>0) return true;
        if (photoQueue.size()>0) return true;
        if (pushToServer.size()>0) return true;
        return false;
    }

    /**
     * Clearing notification lets the next makeNotification build a fresh one.
     */
    public void stopService()
    {
        ctx.stopService(new Intent(ctx,BackgroundService.class));
        notification=null;
    }

    /**
     * Broadcast as a "localMessage" intent with message "error" and the text in the "error" extra.
     */
    public void setLastError(String text)
    {
        lastError = text;

        Intent intent = new Intent("localMessage");
        intent.putExtra("message","error");
        intent.putExtra("error",lastError);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Broadcast as a "localMessage" intent with message "network_state" and the text in the
     * "state" extra.
     */
    public void setNetworkState(String ns)
    {
        networkState = ns;

        Intent intent2 = new Intent("localMessage");
        intent2.putExtra("message","network_state");
        intent2.putExtra("state",networkState);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);
    }

    /**
     * Plays the default notification ringtone; any failure, including getRingtone returning null,
     * is swallowed.
     */
    public void PlayNotificationSound()
    {
        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
            r.play();
        }
        catch (Exception e){ }
    }

    /**
     * Clearing the session before SavePrefs makes the save drop the game, drawing track and
     * game.data, while queued track points, photos and messages stay saved; the broadcast message
     * depends on forced.
     */
    public void logOut(boolean forced)
    {
        AppData.get().session = "";
        synchronized (AppData.get()) { AppData.get().NetworkedPlayers.clear(); }
        AppData.get().SavePrefs();

        if (forced)
            Utils.SendLocalMessage("loggedOutForced");
        else
            Utils.SendLocalMessage("loggedOut");
    }

    /**
     * Plain holder for another player's last known state; it does not implement Serializable and
     * is not saved by SavePrefs.
     */
    public static class NetworkedPlayer
    {
        public int id=0;
        public float lat = 0;
        public float lon = 0;
        public Date last_seen = new Date();
        public String name = "";
        public int color = 0;
        public int icon = 0;
        public boolean got_update = false;
        public boolean is_online = false;
        public boolean was_offline = false;
    }

    /**
     * The item is stamped with the current session and time when queued, and reaches disk only on
     * the next SavePrefs.
     */
    public void PushToServer(String _c, String _d)
    {
        pushToServer.add(new SendToServerItem(_c,_d));
    }

    public static class SendToServerItem implements Serializable
    {
        /**
         * A fixed serialVersionUID lets messages.data written earlier still deserialize while the
         * fields stay compatible.
         */
        private static final long serialVersionUID = 1L;
        public String command;
        public String data;
        public String session;
        public long created;

        /**
         * created is in seconds: the last location's fix time if there is one, otherwise the
         * current wall-clock time, divided by 1000, so 12,345 ms becomes 12.
         */
        public SendToServerItem(String cmd, String d)
        {
            command=cmd;
            data=d;
            session = AppData.get().session;
            Location loc = AppData.get().lastLocation;
            long tmp = 0;
            if (loc==null)
            {
                tmp = new Date().getTime();
            }
            else
                tmp = loc.getTime();

            created = tmp/1000;
        }

        /**
         * Produces a JSON object with command, data and created, without the session; if the JSON
         * build fails it returns "command data" instead.
         */
        @Override
        public String toString()
        {
            String res = command + " " +data;

            try
            {
                JSONObject jObject = new JSONObject();
                jObject.put("command", command);
                jObject.put("data", data);
                jObject.put("created", created);
                res=jObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return res;
        }
    }

    public static class SendToSocketItem implements Serializable
    {
        public short Command;
        public int data;
        public byte[] bdata;
    }
}
