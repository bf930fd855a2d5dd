/*
 * Static helpers shared across the app: hex encoding, map paints, distance and offset maths on the
 * globe, text and duration formatting, file reading, local broadcasts and toasts, bitmap building
 * for map markers, and handling of a login reply. Most helpers reach the application through the
 * AppData singleton. They use its ctx for resources, toasts and broadcasts, and cast its app_ctx
 * to MainActivity for display metrics, so AppData must be set up before they run. Login parses a
 * server reply into a GameData with its stages, then installs it and the session token in AppData
 * before saving and starting services. MarkerFromText and MarkerFromTextGonka render a TextView
 * through viewToBitmap, tint it by state with tintImage, and keep the result in the shared
 * BitmapCache.
 */
package eu.fenririo.blackbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import eu.fenririo.blackbox.LoginFragment;
import eu.fenririo.blackbox.MainActivity;
import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.classes.LocationSer;
import eu.fenririo.blackbox.maps.MapFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class Utils {
    private static final String TAG = "Utils";

    public static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    /**
     * Lookup from a 4-bit value to its upper-case hex digit.
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two upper-case hex digits, high nibble first, so the result is twice as
     * long as the input: {0x0A, (byte)0xFF} gives "0AFF", and an empty array gives an empty
     * string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF drops sign extension; without it byte -1 would stay int -1 and v
            // >>> 4 would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds a mapsforge paint through the Android graphic factory; a stroke width of 0 leaves the
     * factory's default width in place rather than setting a zero width.
     */
    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();

        paint.setColor(color);
        if (strokeWidth != 0)
            paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * The exception that startActivity throws when no activity resolves the ACTION_VIEW intent
     * reaches the caller.
     */
    public static void openWebURL(Context context, String inURL) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));

        context.startActivity(browse);
    }

    // Spherical law of cosines; degrees are converted to radians
    public static double meterDistanceBetweenPoints(double lat_a, double lng_a, double lat_b, double lng_b) {
        double sinLatA = Math.sin(lat_a / 57.29577951308232);
        double sinLatB = Math.sin(lat_b / 57.29577951308232);
        double cosLatA = Math.cos(lat_a / 57.29577951308232);
        double cosLatB = Math.cos(lat_b / 57.29577951308232);

        double cosLonA = Math.cos(lng_a / 57.29577951308232);
        double cosLonB = Math.cos(lng_b / 57.29577951308232);
        double sinLonA = Math.sin(lng_a / 57.29577951308232);
        double sinLonB = Math.sin(lng_b / 57.29577951308232);

        // This is the dot product of the two points as unit vectors, equal to
        // cos(latA)cos(latB)cos(lonA-lonB)+sin(latA)sin(latB), which is the cosine of the central
        // angle between them.
        double scalar = (cosLatA * cosLonA * cosLatB * cosLonB +
                cosLatA * sinLonA * cosLatB * sinLonB +
                sinLatA * sinLatB);

        // acos gives the central angle in radians. Multiplying by a 6.366e6 m radius turns it into
        // an arc length, so one degree of latitude comes out near 111,100 m. Rounding can lift the
        // product of one point with itself just above 1, which is taken as 1.
        return Math.acos(Math.min(scalar, 1)) * 6.366E06;
    }

    /**
     * Reads line by line with the platform default charset and appends a newline after every line.
     * Any non-empty input therefore ends in \n, a last line without a terminator gains one, and CR
     * LF endings come back as plain LF. Closing the reader also closes the given stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text through convertStreamToString; a missing file makes the
     * FileInputStream constructor throw FileNotFoundException. Closing fin after the reader has
     * already closed it has no further effect.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Returns the bytes available on the filesystem holding path.
     */
    public static long availableBytes(String path) {
        // StatFs throws IllegalArgumentException when the path cannot be queried, and that reaches
        // the caller.
        StatFs stat = new StatFs(path);
        long bytesAvailable;
        // From API 18 the long getters avoid int overflow. The older branch casts each int factor
        // to long before multiplying, so 4096-byte blocks times a million free blocks do not wrap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
        return bytesAvailable;
    }

    /**
     * Formats seconds as HH:MM:SS and adds a day count once the total reaches 24 hours: 59 gives
     * 00:00:59, 3725 gives 01:02:05, and 90061 gives 1 days 01:01:01.
     */
    public static String secToTime(long sec) {
        long seconds = sec % 60;
        // minutes holds the full count here and is reduced modulo 60 only after hours are split
        // off, so under an hour it is printed as is.
        long minutes = sec / 60;
        if (minutes >= 60) {
            long hours = minutes / 60;
            minutes %= 60;
            if (hours >= 24) {
                long days = hours / 24;
                hours %= 24;
                return String.format("%d days %02d:%02d:%02d", days, hours, minutes, seconds);
            }
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("00:%02d:%02d", minutes, seconds);
    }

    /**
     * Broadcasts on the in-process LocalBroadcastManager with action localMessage, so only
     * receivers registered for that action inside this app get it; the text also goes to the debug
     * log.
     */
    public static void SendLocalMessage(String message) {
        Log.d("localMessage", message);
        Intent intent = new Intent("localMessage");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
    }

    /**
     * Same broadcast, with an int extra under key data for receivers that need a value with the
     * message.
     */
    public static void SendLocalMessage(String message, int data) {
        Log.d("localMessage", message);
        Intent intent = new Intent("localMessage");
        intent.putExtra("message", message);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
    }

    /**
     * Short toast on AppData's context; like any Toast it must be shown from a thread with a
     * Looper, normally the main thread.
     */
    public static void ShowToast(String text) {
        Toast.makeText(AppData.get().ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Snackbar.make walks up from the given view to find a suitable parent, so any view on the
     * screen will do.
     */
    public static void ShowSnack(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Below 1000 the metres are floored and printed as a double, so 742.9 gives 742.0 m. From 1000
     * up, one decimal of kilometres is kept by truncation: 1575 becomes floor(15.75)=15, then 1.5
     * km.
     */
    public static String GetDistanceString(double dist) {
        if (dist < 1000)
            return (Math.floor(dist)) + " m";
        return (Math.floor(dist / 100d) / 10) + " km";
    }

    /**
     * scaleWidth and scaleHeight are target sizes in pixels, not factors; dividing by the current
     * size gives the factor, so a 100x50 bitmap asked for 200 by 200 is scaled by 2 and 4. A null
     * bitmap returns null.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float scaleWidth, float scaleHeight) {
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();

            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth / width, scaleHeight / height);

            // The true argument turns on bilinear filtering for smoother scaling.
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * Renders a TextView into a mapsforge bitmap: it lays the view out, copies its drawing cache
     * into a BitmapDrawable and converts that through AndroidGraphicFactory.
     */
    public static org.mapsforge.core.graphics.Bitmap viewToForgeBitmap(TextView view) {
        // MeasureSpec.getSize keeps only the size bits, and the result is passed on as a spec
        // whose mode bits are zero, which is UNSPECIFIED, so measure lets the text take its
        // natural size.
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int hightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());

        view.measure(widthSpec, hightSpec);
        // layout must follow measure so the view has bounds to draw into; a view that was never
        // laid out has zero size and no drawing cache.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        BitmapDrawable result = new BitmapDrawable(AppData.get().ctx.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
        // The drawing cache is turned off only after its bitmap has been taken.
        view.setDrawingCacheEnabled(false);
        return AndroidGraphicFactory.convertToBitmap(result);
    }

    /**
     * Same layout and capture as viewToForgeBitmap, but it returns an Android bitmap and leaves
     * the drawing cache enabled on the view.
     */
    public static Bitmap viewToBitmap(TextView view) {
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int hightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());

        view.measure(widthSpec, hightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable,
     * which has the same effect.
     */
    public static void setBackground(TextView view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Moves a point by metres north and east on a flat approximation. distReal acts as degrees per
     * metre, so 1000 m north adds about 0.00898 degrees of latitude. East offsets are divided by
     * the cosine of the start latitude because meridians converge, so at latitude 60 the same 1000
     * m east adds about 0.01797 degrees, and near the poles the shift grows without bound.
     */
    public static LatLong AddMetersToLocation(LatLong loc, double north, double east) {
        double distReal = 8.983152841195216E-06;
        double latitude = loc.getLatitude() + (north * distReal);
        double longitude = loc.getLongitude() + (east * distReal / Math.cos(loc.getLatitude() * (Math.PI / 180)));

        return new LatLong(latitude, longitude);
    }

    /**
     * Applies a login reply. An empty error with a non-empty session builds a GameData from the
     * game object and the stages array, stores it with the token in AppData, saves preferences and
     * sets up the alarm and service. A non-empty error only shows a toast, and an empty session
     * does nothing more. A missing required key throws JSONException, which is printed, and
     * currentGame and session stay unchanged.
     */
    public static void Login(JSONObject json, Activity activity, LoginFragment.OnFragmentInteractionListener mListener) {
        // The map's current photo target is cleared at the start of every call, whatever the reply
        // holds.
        MapFragment.currentPhotoLocation = null;
        MapFragment.currentPhotoStage = null;
        try {
            String err = json.getString("error");
            if (err.length() == 0) {
                String sessionToken = json.getString("session");
                if (!sessionToken.isEmpty()) {
                    // IsWatcher is false when the key is absent; watchers keep lastLocation, while
                    // other players have it cleared.
                    AppData.get().IsWatcher = false;
                    if (json.has("watcher"))
                        AppData.get().IsWatcher = json.getBoolean("watcher");
                    if (!AppData.get().IsWatcher)
                        AppData.get().lastLocation = null;
                    // The game object and each field read here without a has check are required; a
                    // missing one aborts the whole login through JSONException.
                    JSONObject gameJson = json.getJSONObject("game");
                    DataClasses.GameData game = new DataClasses.GameData();
                    game.description = gameJson.getString("description");
                    game.ends = gameJson.getString("ends");
                    game.export_time = gameJson.getLong("export_time");
                    game.lends = gameJson.getLong("lends");
                    game.options = gameJson.getInt("options");
                    game.pic = gameJson.getInt("pic");
                    game.starts = gameJson.getString("starts");
                    game.lstarts = gameJson.getLong("lstarts");
                    game.title = gameJson.getString("title");
                    game.url = gameJson.getString("url");

                    game.overlay = gameJson.getInt("overlay");

                    game.map = gameJson.getInt("map");
                    game.minZoom = gameJson.getInt("minZoom");
                    game.maxZoom = gameJson.getInt("maxZoom");

                    // Keys checked with has are optional and leave the GameData default when
                    // absent.
                    if (gameJson.has("overspeed_penalty")) {
                        game.overspeed_penalty = gameJson.getInt("overspeed_penalty");
                    }

                    if(gameJson.has("AllowPhotoTaking"))
                        game.AllowPhotoTaking = gameJson.getBoolean("AllowPhotoTaking");

                    // overspeedPenaltyTill only moves forward: a value not later than the one
                    // AppData already holds is ignored, along with its coordinates. When
                    // overspeedPenaltyLat is present, overspeedPenaltyLon must be too, or
                    // getDouble throws.
                    if (gameJson.has("overspeedPenaltyTill")) {
                        long start = gameJson.getLong("overspeedPenaltyTill");
                        if (start > AppData.get().overspeedPenaltyTill) {
                            AppData.get().overspeedPenaltyTill = start;

                            if (gameJson.has("overspeedPenaltyLat")) {
                                LocationSer locationSer = new LocationSer();
                                locationSer.Latitude = gameJson.getDouble("overspeedPenaltyLat");
                                locationSer.Longitude = gameJson.getDouble("overspeedPenaltyLon");
                                AppData.get().overspeedPenaltyLocation = locationSer;
                            }
                        }
                    }
                    if (gameJson.has("time_limit"))
                        game.time_limit = gameJson.getLong("time_limit");

                    if (gameJson.has("overspeed_penalty_counter"))
                        game.overspeed_penalty_counter = gameJson.getInt("overspeed_penalty_counter");

                    if (gameJson.has("started"))
                        game.started = gameJson.getLong("started");

                    if (gameJson.has("max_speed"))
                        game.maxSpeed = (float)gameJson.getDouble("max_speed");

                    if (gameJson.has("points")) {
                        JSONArray points = gameJson.getJSONArray("points");
                        // Each point needs lat, lon and title, and points are appended to
                        // globalPoints in array order.
                        for (int i = 0; i < points.length(); i++) {
                            DataClasses.IDLocation point = new DataClasses.IDLocation();
                            point.lat = points.getJSONObject(i).getDouble("lat");
                            point.lon = points.getJSONObject(i).getDouble("lon");
                            point.title = points.getJSONObject(i).getString("title");
                            game.globalPoints.add(point);
                        }
                    }

                    if (gameJson.has("shapes")) {
                        JSONArray data = gameJson.getJSONArray("shapes");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject request = data.getJSONObject(i);
                            DataClasses.MapShape shape = new DataClasses.MapShape(request);
                            game.globalShapes.add(shape);
                        }
                    }

                    // player and stages sit at the top level of the reply, not inside game.
                    game.player = json.getInt("player");

                    // Stages gets a fresh Vector, so it holds only the stages of this reply.
                    game.Stages = new Vector<DataClasses.StageData>();
                    JSONArray stages = json.getJSONArray("stages");
                    for (int i = 0; i < stages.length(); i++) {
                        JSONObject stage = stages.getJSONObject(i);
                        DataClasses.StageData stageData;
                        // The numeric type picks a StageData subclass. Types 6, 4, 1 and 5 have
                        // their own subclasses, and any other value, such as 2 or 3, uses the base
                        // class; the type is still stored in the type field.
                        switch (stage.getInt("type")) {
                            case 6:
                                stageData = new DataClasses.StageGonkaData();
                                break;
                            case 4:
                                stageData = new DataClasses.StageGolfData();
                                break;
                            case 1:
                                stageData = new DataClasses.StageOZData();
                                break;
                            case 5:
                                stageData = new DataClasses.StageSafeData();
                                break;
                            default:
                                stageData = new DataClasses.StageData();
                                break;
                        }
                        stageData.type = stage.getInt("type");
                        stageData.title = stage.getString("title");

                        stageData.start_opens = stage.getString("start_opens");
                        stageData.start_closes = stage.getString("start_closes");
                        stageData.lstart_opens = stage.getLong("lstart_opens");
                        stageData.lstart_closes = stage.getLong("lstart_closes");
                        stageData.start_location_lat = stage.getDouble("start_location_lat");
                        stageData.start_location_lon = stage.getDouble("start_location_lon");
                        stageData.start_location_radius = stage.getDouble("start_location_radius");
                        // Colours are read as long and narrowed to int, so 0xFF0000FF, sent as
                        // 4278190335, keeps its bits and becomes the negative int Android uses for
                        // an opaque ARGB colour.
                        stageData.start_location_color = (int) stage.getLong("start_location_color");
                        stageData.start_location_stroke_color = (int) stage.getLong("start_location_stroke_color");
                        stageData.start_location_stroke_width = (float) stage.getDouble("start_location_stroke_width");
                        stageData.start_type = stage.getInt("start_type");
                        stageData.allow_other_stages = stage.getInt("allow_other_stages");
                        stageData.time_limit = stage.getInt("time_limit");

                        stageData.overtime_limit = stage.getInt("overtime_limit");
                        stageData.required_stages = stage.getString("required_stages");
                        stageData.anti_required_stages = stage.getString("anti_required_stages");
                        stageData.requirement_type = stage.getInt("requirement_type");


                        stageData.finish_type = stage.getInt("finish_type");
                        stageData.finish_location_lat = stage.getDouble("finish_location_lat");
                        stageData.finish_location_lon = stage.getDouble("finish_location_lon");
                        stageData.finish_location_radius = stage.getDouble("finish_location_radius");
                        stageData.finish_location_color = (int) stage.getLong("finish_location_color");
                        stageData.finish_location_stroke_color = (int) stage.getLong("finish_location_stroke_color");
                        stageData.finish_location_stroke_width = (float) stage.getDouble("finish_location_stroke_width");

                        stageData.started = stage.getString("started");
                        stageData.finished = stage.getString("finished");
                        stageData.lstarted = stage.getLong("lstarted");
                        stageData.lfinished = stage.getLong("lfinished");
                        stageData.manual_start_code = stage.getString("manual_start_code");
                        stageData.manual_stop_code = stage.getString("manual_stop_code");
                        stageData.start_message = stage.getString("start_message");
                        stageData.finish_message = stage.getString("finish_message");
                        stageData.id = stage.getInt("id");

                        // 1 = started, 2 = finished
                        if (stageData.lstarted > 0) {
                            // lfinished is consulted only once lstarted is positive, so a finish
                            // time without a start time leaves state at its default.
                            stageData.state = 1;
                            if (stageData.lfinished > 0) {
                                stageData.state = 2;
                            }
                        }
                        // ParseData runs after data is set, so the subclass chosen above can
                        // interpret the raw string.
                        stageData.data = stage.getString("data");
                        stageData.ParseData();
                        game.Stages.add(stageData);
                    }
                    // messages is emptied before LoadMessages fills it again from the top-level
                    // reply.
                    game.messages.clear();

                    game.LoadMessages(json);

                    // AppData gets the new game only after every stage has parsed, so a
                    // JSONException above never installs a half-built game.
                    AppData.get().session = sessionToken;
                    AppData.get().currentGame = game;
                    // The state check, the save, the badge update and the alarm and service setup
                    // all act on the game just installed, in that order.
                    AppData.get().currentGame.CheckForGameStateChanges();
                    AppData.get().SavePrefs();
                    AppData.get().UpdateBadge();

                    AppData.get().SetupAlarmAndService();
                    AppData.get().forceSocketUpdate = true;

                    if(activity != null){
                        // The snackbar joins the registration_ok text and the reply's name with CR
                        // LF. A missing name throws JSONException here, after the game is already
                        // installed and saved.
                        ShowSnack(activity.findViewById(android.R.id.content), AppData.get().ctx.getString(R.string.registration_ok) + "\r\n" + json.getString("name"));
                    }

                    if (mListener != null) {
                        // Listeners learn of the login through a fixed URI event.
                        mListener.onFragmentInteraction(Uri.parse("http://event/loggedIn"));
                    }

                    // Remove pictures older than a week
                    File photos = AppData.get().ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // getExternalFilesDir returns null when shared storage is unavailable, and
                    // listFiles returns null on an I/O error, so both are checked.
                    if(photos != null) {
                        File[] filenames = photos.listFiles();
                        if(filenames != null) {
                            Date now = new Date();
                            long current_time = now.getTime();
                            for(int i = 0; i < filenames.length; i++) {
                                long file_id = filenames[i].lastModified();
                                // Seven days in milliseconds is 604,800,000, which fits in an int;
                                // files last modified earlier than that before now are deleted.
                                // lastModified returns 0 for a file it cannot read, so such a file
                                // is always past the cutoff.
                                if(file_id + 7 * 24 * 60 * 60 * 1000 < current_time) {
                                    try {
                                        // delete reports failure by returning false, which is
                                        // ignored here, so a file that cannot be removed stays in
                                        // place.
                                        filenames[i].delete();
                                    } catch(Exception e){

                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                ShowToast(AppData.get().ctx.getString(R.string.registration_error) + " : " + err);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places c on the left and s to its right on a transparent ARGB_8888 canvas as wide as both
     * together and as tall as the taller one. A 100x40 and a 50x60 give 150x60, with the shorter
     * image at the top and transparent space below it.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs = null;

        int width, height = 0;

        width = c.getWidth() + s.getWidth();
        height = c.getHeight()>s.getHeight()?c.getHeight():s.getHeight();

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0, null);
        comboImage.drawBitmap(s, c.getWidth(), 0f, null);

        return cs;
    }

    /**
     * Reads the current configuration orientation, so any value other than portrait, including
     * undefined, gives false.
     */
    public static boolean isPortraitMode(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Uri UriFromFile(File file){
        final Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(AppData.get().ctx,
                    "eu.fenririo.blackbox.fileprovider",
                    file);
        } else {
            photoURI = Uri.fromFile(file);
        }
        return photoURI;
    }

    /**
     * LightingColorFilter multiplies each RGB channel by the matching channel of color over 255,
     * then adds 0x44 and clamps at 255. A white pixel takes color lifted by 0x44 per channel,
     * black becomes 0x444444, and alpha is unchanged, so transparent areas stay transparent.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColorFilter(new LightingColorFilter(color, 0xff444444));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Shared by both marker builders and keyed by prefix, text and state. Nothing in this class
     * removes entries.
     */
    public static HashMap<String, Bitmap> BitmapCache = new HashMap<>();

    /**
     * Returns the cached bitmap for the regular_ prefix, this text and this state when present, so
     * each combination is rendered only once while the cache holds it.
     */
    public static Bitmap MarkerFromText(String text, int state) {
        String key = "regular_" + text + state;
        if (BitmapCache.containsKey(key))
            return BitmapCache.get(key);
        TextView tv = new TextView(AppData.get().ctx);
        // The Context overload of getDrawable exists from API 21; older versions use the
        // deprecated Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.setBackground(tv, AppData.get().ctx.getDrawable(R.drawable.balloon_overlay_unfocused));
        } else {
            Utils.setBackground(tv, AppData.get().ctx.getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        }

        tv.setGravity(Gravity.CENTER);
        // Width is capped at 20 ems; setTextSize with a bare float takes scaled pixels.
        tv.setMaxEms(20);
        tv.setTextSize(15);
        // A state of -1 gives red text. Values 0 to 4 select a tint below, and any other value
        // leaves the bitmap untinted.
        if (state == -1)
            tv.setTextColor(Color.RED);
        else
            tv.setTextColor(Color.BLACK);

        tv.setText(text);
        Bitmap bitmap = Utils.viewToBitmap(tv);
        // The tint applies to the rendered bitmap as a whole, background and text together.
        switch (state){
            case 0:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_0));
                break;
            case 1:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_1));
                break;
            case 2:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_2));
                break;
            case 3:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_3));
                break;
            case 4:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_4));
                break;
        }
        // The tinted bitmap is what gets stored, so a cache hit returns exactly what was built
        // here.
        BitmapCache.put(key, bitmap);

        return bitmap;
    }

    /**
     * Same render, tint and cache steps as MarkerFromText, but with a gonka_ key prefix, the
     * gonka_marker background and black text for every state, so -1 gets no red.
     */
    public static Bitmap MarkerFromTextGonka(String text, int state) {
        String key = "gonka_" + text + state;
        if (BitmapCache.containsKey(key))
            return BitmapCache.get(key);
        TextView tv = new TextView(AppData.get().ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.setBackground(tv, AppData.get().ctx.getDrawable(R.drawable.gonka_marker));
        } else {
            Utils.setBackground(tv, AppData.get().ctx.getResources().getDrawable(R.drawable.gonka_marker));
        }

        tv.setGravity(Gravity.CENTER);
        // setWidth and setHeight each fix both the minimum and maximum size of the TextView at 264
        // pixels.
        tv.setWidth(264);
        tv.setHeight(264);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);

        tv.setText(text);
        setViewInInches(0.2f, 0.2f, tv);
        Bitmap bitmap = Utils.viewToBitmap(tv);

        switch (state){
            case 0:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_0));
                break;
            case 1:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_1));
                break;
            case 2:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_2));
                break;
            case 3:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_3));
                break;
            case 4:
                bitmap = tintImage(bitmap, ContextCompat.getColor(AppData.get().ctx, R.color.oz_state_4));
                break;
        }

        BitmapCache.put(key, bitmap);

        return bitmap;
    }

    /**
     * Turns inches into pixels with the display's physical dpi on each axis, rounded, so 0.2 inch
     * at 420 xdpi gives 84 pixels, and sets them as LinearLayout params. AppData.app_ctx must be a
     * MainActivity, or the cast throws ClassCastException.
     */
    public static void setViewInInches(float widthInInches, float hightInInches, View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity)AppData.get().app_ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthController = Math.round(widthInInches * metrics.xdpi);
        int hightController = Math.round(hightInInches * metrics.ydpi);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthController, hightController);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Scales by scaledDensity, the display density times the user's font scale, so a 48x48 bitmap
     * at density 2.0 and default font scale becomes 96x96 and grows more with larger fonts. Like
     * setViewInInches it needs app_ctx to be a MainActivity.
     */
    public static Bitmap RescaleBitmap(Bitmap bitmap) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) AppData.get().app_ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scaledDensity = metrics.scaledDensity;
        Matrix matrix = new Matrix();
        matrix.postScale(scaledDensity, scaledDensity);

        return Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
    }
}
