package standin;

// Plays the phone's part around the app under Robolectric, as the launcher and the tests need it:
// a new process (fresh AppData and the app's other statics), the media player's durations, the
// launcher starting MainActivity, Android starting the services the app asks for, GPS fixes from
// the location manager (a device), taps on menu items and dialogs, the screen's texts and
// screenshots.

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.squareup.picasso.PicassoProvider;

import eu.fenririo.blackbox.MainActivity;
import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.barcode.BarcodeZebraDialog;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.maps.MapFragment;
import eu.fenririo.blackbox.maps.MapsforgeFragment;
import eu.fenririo.blackbox.services.BackgroundService;
import eu.fenririo.blackbox.services.IconDownloader;
import eu.fenririo.blackbox.services.MapsForgeDownloader;
import eu.fenririo.blackbox.utils.Utils;
import eu.fenririo.blackbox.utils.WebApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class Phone {
    public GameServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public BackgroundService service;

    /** A new process with the stand-in server running, and the launcher starting the app. */
    public static Phone start() throws Exception {
        // close() interrupts the app's threads, and a name looked up in an interrupted thread
        // fails, as the hosts file is read through an interruptible channel. No failure is kept,
        // so the next lookup reads the file again.
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        Phone phone = new Phone();
        phone.server = GameServer.start();
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Robolectric.setupContentProvider(PicassoProvider.class, "eu.fenririo.blackbox.com.squareup.picasso");
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        phone.launch();
        return phone;
    }

    /** The launcher starts MainActivity, as after a reboot or a swipe from the recent apps. */
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void freshProcess() throws Exception {
        set(AppData.class, "mInstance", null);
        AppData.Overlay = new DataClasses.OverlayManagerClass();
        AppData.MapDownloader = new MapsForgeDownloader();
        AppData.NetworkedIcons = new IconDownloader();
        Utils.BitmapCache.clear();
        MapFragment.currentPhotoLocation = null;
        MapFragment.currentPhotoStage = null;
        MapFragment.savedPosition = null;
        set(MapFragment.class, "onceIntialized", false);
        set(MapsforgeFragment.class, "onceIntialized", false);
        set(DataClasses.class, "gameLock", new ReentrantLock());
        set(WebApiClient.class, "client", new AsyncHttpClient(false, 80, 443));
        set(WebApiClient.class, "sclient", new SyncHttpClient(false, 80, 443));
        BarcodeZebraDialog.instance = null;
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Types the code on the login screen and taps join; true once the app has a session. */
    public boolean join(String code) {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.join).performClick();
        return waitFor(() -> !AppData.get().session.isEmpty(), 10000);
    }

    public void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Runs the main looper until nothing is due, starts and stops the services the app asked
     * for, as Android would, and gives background work a moment.
     */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null)
                    service = Robolectric.buildService(BackgroundService.class, intent).create().get();
                service.onStartCommand(intent, 0, 1);
            }
            while (shadowOf(app).getNextStoppedService() != null) {
                if (service != null) service.onDestroy();
                service = null;
            }
            SystemClock.sleep(20);
        }
    }

    /** Idles until the condition holds; false when it did not within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle();
        }
        return true;
    }

    /** The fake clock moves on, and the delayed work of the main looper runs (ticks). */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * A fix from the GPS, as the location manager delivers it to the app: sent again, as a GPS
     * does every second, until the app has taken it (its GPS starts a moment after the service).
     */
    public boolean fix(double lat, double lon, float speed, float accuracy) {
        Location before = AppData.get().lastLocation;
        later(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return waitFor(() -> {
            Location now = AppData.get().lastLocation;
            if (now != null && now != before && now.getLatitude() == lat && now.getLongitude() == lon) return true;
            shadowOf(lm).simulateLocation(l);
            return false;
        }, 10000);
    }

    /** The app's own "send now" flag, which cuts the network thread's wait short. */
    public void sendNow() {
        AppData.get().pushNetworkNow = true;
    }

    /** Types the text into the dialog on top and taps its positive button. */
    public void answer(String text) {
        AlertDialog d = dialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public void menu(int titleId) {
        shadowOf(activity).clickMenuItem(titleId);
        idle();
    }

    public AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text on the screen, the dialog on top included. */
    public String text() {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        if (dialog() != null && dialog().isShowing()) texts(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the window to target/screenshots/NAME.png. */
    public File screenshot(String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /**
     * The process ends, and nothing of this run may reach the next: the memory the app's threads
     * work on is emptied (nothing is saved: the files stay as the app last wrote them), the
     * threads are interrupted, and waited for until they have ended. (Their run() holds their
     * own monitor, so join() would wait for it.)
     */
    public void close() throws Exception {
        AppData a = AppData.get();
        synchronized (a) {
            a.session = "";
            a.IsWatcher = false;
            a.currentGame = null;
            a.track = new Vector<>();
            a.photoQueue = new Vector<>();
            a.pushToServer = new Vector<>();
        }
        long end = System.currentTimeMillis() + 30000;
        for (Thread t : Thread.getAllStackTraces().keySet())
            while (t.getClass().getName().startsWith("eu.fenririo.blackbox.") && t.isAlive()) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException(t + " did not end");
                t.interrupt();
                Thread.sleep(50);
            }
        service = null;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** The process is killed and the app started again from what it saved. */
    public void restart() throws Exception {
        close();
        freshProcess();
        launch();
    }
}
