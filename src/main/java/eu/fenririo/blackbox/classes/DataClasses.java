/*
 * Holds the serializable game model for a location-based game client: a game with its stages, map
 * points, shapes and messages, plus a downloader for offline map overlays and a tile provider that
 * reads tiles from them. Location fixes drive the model: GameData.ProcessLocation first runs
 * CheckForGameStateChanges. That method holds the shared static gameLock while it moves the game
 * between waiting, near-start, started and finished, and lets each stage start or finish itself by
 * time, code or circle rules. The fix then goes to every running stage's ProcessLocation for
 * type-specific scoring. Stages read extra settings from a JSON string in ParseData and rebuild
 * epoch-second times and state from date strings in UpdateDates, while changes are announced
 * through local broadcasts and the AppData singleton.
 */
package eu.fenririo.blackbox.classes;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.maps.MapFragment;
import eu.fenririo.blackbox.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class DataClasses {
    /**
     * Static, so one lock is shared by every GameData instance; it is held only while
     * GameData.CheckForGameStateChanges evaluates game and stage state, and released before the
     * broadcast and service setup run.
     */
    static ReentrantLock gameLock = new ReentrantLock();

    /**
     * Plain holder for one entry of a game list; the static helpers build an image path and a
     * label for registration_type.
     */
    public static class GameListItemClass {
        public int id;
        public int pic;
        public String title;
        public String description;
        public String starts;
        public String ends;
        public String url;
        public String r_opens;
        public String r_closes;
        public int registration_type;

        /**
         * Groups images into folders of a thousand by integer division of t: t=12345, p=2, s=1
         * gives folder 12 and file 12345_2_1.jpg.
         */
        public static String UrlFromImage(int t, int p, int s) {
            return "http://www.gamehost.example/pics/" + t / 1000 + "/" + t + "_" + p + "_" + s + ".jpg";
        }

        /**
         * Maps registration types 0, 1 and 2 to localized labels and every other value to the
         * unknown label; needs AppData's context to be set.
         */
        public static String RegTypeToString(int ist) {
            switch (ist) {
                case 0:
                    return AppData.get().ctx.getString(R.string.private_code);
                case 1:
                    return AppData.get().ctx.getString(R.string.common_code);
                case 2:
                    return AppData.get().ctx.getString(R.string.open_for_everyone);
                default:
                    return AppData.get().ctx.getString(R.string.unknown);
            }
        }
    }

    /**
     * One game stage: server fields as strings and numbers, derived epoch seconds in the
     * l-prefixed fields, and map data parsed from data. state is 0 before start, 1 while running
     * and 2 once finished, as UpdateDates, StartStage and FinishStage set it. Changing
     * serialVersionUID makes previously serialized stages unreadable.
     */
    public static class StageData implements Serializable {
        private static final long serialVersionUID = 3L;
        public int id;
        public int state;
        public int type;
        public String title;
        public String data;
        public String started;
        public String finished;
        public String required_stages;
        public String anti_required_stages;
        public int requirement_type;
        public int start_type;
        public int finish_type;
        public String start_opens;
        public String start_closes;
        public String start_message;
        public String finish_message;
        public double start_location_lat;
        public double start_location_lon;
        public double start_location_radius;
        public double finish_location_lat;
        public double finish_location_lon;
        public double finish_location_radius;
        /**
         * Previous fix seen by CheckForGameStateChanges, used to detect crossing a circle edge;
         * transient, so it is null after restoring and the first fix afterwards cannot trigger the
         * enter or leave types.
         */
        public transient Location lastLocation;
        public int allow_other_stages;
        public String manual_start_code;
        public String manual_stop_code;

        /**
         * Seconds; 0 disables the limit. A running stage is forced to finish once the fix time
         * passes lstarted + time_limit + overtime_limit.
         */
        public int time_limit = 0;
        public int overtime_limit = 0;

        /**
         * True only while the game is started and this stage is still waiting: start type 1
         * accepts a code anywhere, type 5 only when this stage's remembered fix lies within
         * start_location_radius meters of the start point, and every other type returns false.
         * Example: radius 50 and a fix 42 m away gives true.
         */
        public Boolean CanEnterStartCode() {
            if (AppData.get().currentGame==null) return false;
            if(AppData.get().currentGame.GameState!= DataClasses.GameStateEnum.gseStarted) return false;
            if (state!=0) return false;
            switch(start_type) {
                case 5:
                    if (lastLocation==null) return false;
                    if (Utils.meterDistanceBetweenPoints(start_location_lat, start_location_lon, lastLocation.getLatitude(), lastLocation.getLongitude())<= start_location_radius) return true;
                    else return false;
                case 1:
                    return true;
            }
            return false;
        }
        /**
         * Mirror of CanEnterStartCode for a running stage (state 1), checked against finish_type
         * and the finish circle.
         */
        public Boolean CanEnterFinishCode() {
            if (AppData.get().currentGame==null) return false;
            if(AppData.get().currentGame.GameState!= DataClasses.GameStateEnum.gseStarted) return false;
            if (state!=1) return false;
            switch(finish_type) {
                case 5:
                    if (lastLocation==null) return false;
                    if (Utils.meterDistanceBetweenPoints(finish_location_lat, finish_location_lon, lastLocation.getLatitude(), lastLocation.getLongitude())<= finish_location_radius) return true;
                    else return false;
                case 1:
                    return true;
            }
            return false;
        }

        /**
         * Default ARGB drawing colors: alpha 0x33 fill and 0xaa edge, green for the start circle
         * and blue for the finish circle.
         */
        public int start_location_color = Color.argb(0x33, 0x00, 0xff, 0x00);
        public int start_location_stroke_color = Color.argb(0xaa, 0x00, 0xff, 0x00);
        public float start_location_stroke_width = 10;
        public int finish_location_color = Color.argb(0x33, 0x00, 0x00, 0xff);
        public int finish_location_stroke_color = Color.argb(0xaa, 0x00, 0x00, 0xff);
        public float finish_location_stroke_width = 10;
        /**
         * Epoch seconds derived from the matching date strings; 0 means unset, which
         * CheckForGameStateChanges treats as no bound on the start window.
         */
        public long lstart_opens = 0;
        public long lstart_closes = 0;
        public long lstarted = 0;
        public long lfinished = 0;

        public Vector<DataClasses.MapShape> Shapes = new Vector<DataClasses.MapShape>();
        public Vector<DataClasses.IDLocation> Points = new Vector<DataClasses.IDLocation>();

        /**
         * Appends shapes and titled points from the JSON in data, so a second call adds
         * duplicates. A parse error stops at the failing entry and keeps what was already added;
         * each point entry needs lat, lon and title.
         */
        public void ParseData() {
            try {
                // If data is not a JSON object the exception is caught below and nothing is added.
                JSONObject j = new JSONObject(data);
                {
                    if(j.has("shapes")) {
                        JSONArray arr = j.getJSONArray("shapes");
                        for(int i=0; i<arr.length(); i++) {
                            JSONObject a = arr.getJSONObject(i);

                            DataClasses.MapShape s = new DataClasses.MapShape(a);
                            Shapes.add(s);
                        }
                    }
                }
                if (j.has("points")) {
                    JSONArray arr = j.getJSONArray("points");
                    for(int i=0; i<arr.length(); i++) {
                        DataClasses.IDLocation l = new DataClasses.IDLocation();
                        l.lat = arr.getJSONObject(i).getDouble("lat");
                        l.lon = arr.getJSONObject(i).getDouble("lon");
                        l.title = arr.getJSONObject(i).getString("title");
                        Points.add(l);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Gate used by StartStage. required_stages is a comma-separated id list such as "3,7";
         * each id found in g.Stages with state 2 counts once, and ids not found count as not done.
         * requirement_type 0 needs at least one, 1 needs all, any other type ignores the list. Ids
         * go through Integer.parseInt, so spaces or non-numbers throw NumberFormatException.
         */
        public boolean AreRequirementsComplete(GameData g) {
            boolean t = true;
            if(!required_stages.isEmpty()) {
                String[] arr = required_stages.split(",");
                int success_stages = 0;
                for(int i=0; i<arr.length; i++) {
                    int r = Integer.parseInt(arr[i]);
                    for(int j=0; j<g.Stages.size(); j++) {
                        if(g.Stages.get(j).id==r) {
                            if(g.Stages.get(j).state==2) {  //если требуемый этап закончен - то ок
                                success_stages++;
                            }
                            // Lookup stops at the first stage with the id, so each required id
                            // counts at most once.
                            break;
                        }
                    }
                }
                switch(requirement_type) {
                    case 0: //хоть один
                        if(success_stages==0) t = false;
                        break;
                    case 1: //все
                        // Example: "3,7" with only stage 3 finished gives 1 of 2, so type 1 fails
                        // while type 0 passes.
                        if(success_stages!=arr.length) t = false;
                        break;
                }
            }
            // An exclusive stage (allow_other_stages 0) may not start while any stage holds
            // ActiveSingleStage or while any stage is running.
            if(allow_other_stages==0) {
                if(g.ActiveSingleStage!=null) {
                    t = false;
                }
                else {
                    for(int i=0; i<g.Stages.size(); i++) {
                        if(g.Stages.get(i).state==1) {
                            t = false;
                            break;
                        }
                    }
                }
            }
            return t;
        }

        /**
         * Builds a status line: for a waiting stage a hint chosen by start_type, for a running one
         * the time elapsed up to the last fix (or up to now without one), for a finished one its
         * duration.
         */
        public String GetStatus() {
            switch(state) {
                case 0:
                {
                    switch(start_type) {
                        case 0:
                            return AppData.get().ctx.getString(R.string.starts)+" "+start_opens;
                        case 1:
                            return AppData.get().ctx.getString(R.string.waiting_for)+ AppData.get().ctx.getString(R.string.operator_code);
                        case 2:
                            return AppData.get().ctx.getString(R.string.starts_when)+ AppData.get().ctx.getString(R.string.enter_circle);
                        case 3:
                            return AppData.get().ctx.getString(R.string.starts_when)+ AppData.get().ctx.getString(R.string.leave_circle);
                        case 4:
                            return AppData.get().ctx.getString(R.string.starts_when)+ AppData.get().ctx.getString(R.string.in_circle);
                        case 5:
                            return AppData.get().ctx.getString(R.string.waiting_for)+ AppData.get().ctx.getString(R.string.operator_code);
                    }
                    return AppData.get().ctx.getString(R.string.waiting_for_start);
                }
                case 1:
                {
                    Date t = new Date();
                    if(AppData.get().lastLocation!=null)t.setTime(AppData.get().lastLocation.getTime());
                    // Seconds since start: a fix taken 90 s after lstarted yields secToTime(90).
                    String takt = " "+Utils.secToTime(t.getTime()/1000-lstarted);
                    return AppData.get().ctx.getString(R.string.started)+takt;
                }
                case 2:
                {
                    // Duration stays fixed after finishing because both ends are stored, e.g.
                    // lfinished - lstarted = 3725 s.
                    String takt = " "+Utils.secToTime(lfinished-lstarted);
                    return AppData.get().ctx.getString(R.string.finished)+takt;
                }
            }
            return "-";
        }

        public String GetTitle() {
            return title;
        }

        /**
         * Starts the stage at time yc if the requirements pass and silently does nothing
         * otherwise. It does not check the current state, so callers decide whether the stage is
         * still waiting. Exclusive stages are recorded in g.ActiveSingleStage so
         * AreRequirementsComplete blocks others until FinishStage clears it.
         */
        public void StartStage(Date yc, GameData g) {
            if (!AreRequirementsComplete(g)) return;    //не выполнены предыдущие стадии
            if (allow_other_stages == 0) g.ActiveSingleStage = this;
            state = 1;
            // Both the string and the epoch-second form are set so UpdateDates and the time checks
            // agree.
            started = AppData.dateFormat().format(yc);
            lstarted = yc.getTime() / 1000;

            //если есть стартовое сообщение - создадим фейковое
            if(start_message.length()>0) {
                if(g!=null) {
                    DataClasses.MessageFromServer m = new DataClasses.MessageFromServer();
                    m.unread = true;
                    Date q = new Date();
                    m.created = AppData.dateFormat().format(q);
                    m.id = -2000*this.id;
                    m.message = start_message;
                    m.title = AppData.get().ctx.getString(R.string.fake_message_title)+" "+title;
                    g.messages.add(m);
                    // The new message is unread, so the badge count is refreshed.
                    AppData.get().UpdateBadge();
                }
            }

            // Tells listening screens to refresh their stage lists.
            Utils.SendLocalMessage("updateStages");
        }

        /**
         * Finishes the stage at time yc; the early return makes repeated triggers in one pass,
         * such as a circle rule followed by the time limit, harmless, so the sound, message and
         * server push happen once.
         */
        public void FinishStage(Date yc, GameData g) {
            if (state==2) return;
            // Releases exclusivity so other stages can pass AreRequirementsComplete again.
            if (g.ActiveSingleStage==this) g.ActiveSingleStage=null;
            finished = AppData.dateFormat().format(yc);
            lfinished = yc.getTime()/1000;
            state = 2;
            // The sound is started only when not already playing, so overlapping finishes do not
            // restart it.
            if(!AppData.get().stage_done_sound.isPlaying()) AppData.get().stage_done_sound.start();

            //если есть сообщение конца этапа - создадим фейковое
            if(finish_message.length()>0) {
                if(g!=null) {
                    DataClasses.MessageFromServer m = new DataClasses.MessageFromServer();
                    m.unread = true;
                    Date q = new Date();
                    m.created = AppData.dateFormat().format(q);
                    // Finish message id is -1000 times the stage id, e.g. -3000 for stage 3.
                    m.id = -1000*this.id;
                    m.message = finish_message;
                    m.title = AppData.get().ctx.getString(R.string.fake_message_title)+" "+title;
                    g.messages.add(m);
                    AppData.get().UpdateBadge();
                }
            }
            // Reports the finished stage id to the server through AppData.
            AppData.get().PushToServer("stage_finish", Integer.toString(this.id));

            Utils.SendLocalMessage("updateStages");
        }

        /**
         * Called by GameData for each stage while the game runs. Uses the time of AppData's last
         * fix, not the clock, as now, and returns at once without a fix. Waiting stages start
         * inside their open window according to start_type; running ones finish by finish_type or
         * the time limit. The fix is remembered at the end for the next call's edge detection.
         */
        public void CheckForGameStateChanges(GameData g) {
            if(AppData.get().lastLocation==null) return;
            Date n = new Date();
            long m = AppData.get().lastLocation.getTime();
            n.setTime(m);

            switch(state) {
                case 0: //not started
                    // A zero bound is open: with lstart_opens 0 and lstart_closes 0 the window is
                    // always open; otherwise both are compared in seconds with the fix time.
                    if((lstart_opens==0 || lstart_opens<=m/1000) && (lstart_closes==0 || lstart_closes>=m/1000)) {
                        switch(start_type) {
                            case 0:     //авто
                                StartStage(n, g);
                                break;
                            case 1:     //по коду
                                //не делать ничего!
                                break;
                            // Edge types compare the previous fix with the current one, so they
                            // fire only on the fix that crosses the circle, not while the player
                            // stays on one side.
                            case 2:     //зашли в радиус
                            case 3:     //вышли из радиуса
                            {
                                if (lastLocation==null) break;
                                // Distances are in meters against start_location_radius; a fix
                                // exactly on the radius counts as inside.
                                boolean was_outside = (Utils.meterDistanceBetweenPoints(lastLocation.getLatitude(), lastLocation.getLongitude(), start_location_lat, start_location_lon) > start_location_radius);
                                boolean now_ouside = (Utils.meterDistanceBetweenPoints(AppData.get().lastLocation.getLatitude(), AppData.get().lastLocation.getLongitude(), start_location_lat, start_location_lon) > start_location_radius);
                                if(start_type==2) {
                                    if(was_outside && !now_ouside) {
                                        StartStage(n, g);
                                    }
                                }
                                else {
                                    if(!was_outside && now_ouside) {
                                        StartStage(n, g);
                                    }
                                }
                            }
                            break;
                            case 5: //по оператору
                                break;
                            // Level type: starts on any fix within the circle, regardless of where
                            // the previous fix was.
                            case 4: //в радиусе
                                if(Utils.meterDistanceBetweenPoints(AppData.get().lastLocation.getLatitude(), AppData.get().lastLocation.getLongitude(), start_location_lat, start_location_lon) <= start_location_radius) {
                                    StartStage(n, g);
                                }
                                break;
                        }
                    }
                    break;
                case 1: //started
                    // Types 0 and 1 never finish here; only the time limit below or another
                    // FinishStage call ends them.
                    switch(finish_type) {
                        case 0: //авто
                        case 1: //по коду
                            break;
                        case 2: //зашли в радиус
                        case 3: //вышли из радиуса
                        {
                            if (lastLocation==null) break;
                            boolean was_outside = (Utils.meterDistanceBetweenPoints(lastLocation.getLatitude(), lastLocation.getLongitude(), finish_location_lat, finish_location_lon) > finish_location_radius);
                            boolean now_ouside = (Utils.meterDistanceBetweenPoints(AppData.get().lastLocation.getLatitude(), AppData.get().lastLocation.getLongitude(), finish_location_lat, finish_location_lon) > finish_location_radius);
                            if(finish_type==2) { //in
                                if(was_outside && !now_ouside) {
                                    FinishStage(n, g);
                                }
                            }
                            else { //out
                                if(!was_outside && now_ouside) {
                                    FinishStage(n, g);
                                }
                            }
                        }
                        break;
                        case 4: //в радиусе
                            if(Utils.meterDistanceBetweenPoints(AppData.get().lastLocation.getLatitude(), AppData.get().lastLocation.getLongitude(), finish_location_lat, finish_location_lon) <= finish_location_radius) {
                                FinishStage(n, g);
                            }
                            break;
                    }

                    //проверка лимита времени
                    {
                        // Example: lstarted 1000, time_limit 600, overtime_limit 60 gives 1660, so
                        // the stage finishes on the first fix later than second 1660. This also
                        // runs when the stage finished just above, where FinishStage returns
                        // early.
                        long f = lstarted + (overtime_limit + time_limit);
                        if(time_limit!=0 && f < m/1000) {
                            FinishStage(n, g);
                        }
                    }
                    break;
            }
            // Saved after the checks so the edge comparisons above see the previous fix rather
            // than the current one.
            lastLocation = AppData.get().lastLocation;
        }

        /**
         * Per-fix hook for typed stages, returning whether the fix changed something worth
         * reporting; GameData.ProcessLocation combines the results with OR. The base stage does
         * nothing and returns false.
         */
        public boolean ProcessLocation(Location l, DataClasses.GameData g) {
            return false;
        }
        /**
         * Fills each zero epoch-second field from its date string unless it is the zero date, then
         * derives state: a finish time means 2, a start time alone 1, neither 0. A string that
         * fails to parse leaves its field 0, which can drop the derived state to 1 or 0.
         */
        public void UpdateDates() {
            if(lstarted==0) { if(!started.equals("0000-00-00 00:00:00")) { try { lstarted = AppData.dateFormat().parse(started).getTime()/1000L; } catch (ParseException e) { } } }
            if(lfinished==0) { if(!finished.equals("0000-00-00 00:00:00")) { try { lfinished = AppData.dateFormat().parse(finished).getTime()/1000L; } catch (ParseException e) { } } }
            if(lstart_opens==0) { if(!start_opens.equals("0000-00-00 00:00:00")) { try { lstart_opens = AppData.dateFormat().parse(start_opens).getTime()/1000L; } catch (ParseException e) { } } }
            if(lstart_closes==0) { if(!start_closes.equals("0000-00-00 00:00:00")) { try { lstart_closes = AppData.dateFormat().parse(start_closes).getTime()/1000L; } catch (ParseException e) { } } }
            if(lfinished==0) {
                if(lstarted==0) {
                    state = 0;
                }
                else {
                    state = 1;
                }
            }
            else {
                state = 2;
            }
        }
    }

    /**
     * Named map point; DistanceTo gives meters to a fix and 0 when the fix is null, so a missing
     * fix reads as being on the point.
     */
    public static class IDLocation implements Serializable {
        private static final long serialVersionUID = 1;
        public double lat;
        public double lon;
        public String title;

        public String GetTitle() {
            return title;
        }

        public double DistanceTo(Location l) {
            if(l==null) return 0;
            return Utils.meterDistanceBetweenPoints(lat, lon, l.getLatitude(), l.getLongitude());
        }
    }

    /**
     * Stage scored by approaching holes: each hole's best approach distance (Nearest) earns up to
     * PointsPerHole points, and the stage finishes once every hole scores in full. Fixes near
     * banned points are reported to the server.
     */
    public static class StageGolfData extends StageData {
        private static final long serialVersionUID = 1000;
        public long score;
        public int maxDistance;
        public int maxAccuracy;
        public int minAccuracy;
        public int PointsPerHole;
        public int banDistance;
        /**
         * Declared alongside the inherited Points, so super.ParseData fills the inherited
         * IDLocation list while this one holds the golf holes.
         */
        public Vector<DataClasses.IDGolfLocation> Points = new Vector<IDGolfLocation>();
        public Vector<DataClasses.IDLocation> BannedPoints = new Vector<IDLocation>();
        public boolean holesVisible = true;
        public boolean bansVisible = true;

        /**
         * score, maxDistance, minAccuracy, maxAccuracy, PointsPerHole and points are required; a
         * missing one raises JSONException and skips everything after it, including the banned
         * list. banDistance defaults to 10 meters.
         */
        public void ParseData() {
            super.ParseData();
            try {
                JSONObject j = new JSONObject(data);
                {
                    score = j.getLong("score");
                    maxDistance = j.getInt("maxDistance");
                    minAccuracy = j.getInt("minAccuracy");
                    maxAccuracy = j.getInt("maxAccuracy");
                    PointsPerHole = j.getInt("PointsPerHole");
                    if(j.has("holesVisible")) holesVisible = j.getBoolean("holesVisible");
                    if(j.has("bansVisible")) bansVisible = j.getBoolean("bansVisible");
                    if(j.has("banDistance")) banDistance = j.getInt("banDistance");
                    else banDistance = 10;

                    JSONArray arr = j.getJSONArray("points");
                    for(int i=0; i<arr.length(); i++) {
                        DataClasses.IDGolfLocation l = new DataClasses.IDGolfLocation();
                        l.lat = arr.getJSONObject(i).getDouble("lat");
                        l.lon = arr.getJSONObject(i).getDouble("lon");
                        // Nearest and score come from the server, so progress survives reloads; a
                        // hole counts as done when its stored score already equals PointsPerHole.
                        l.Nearest = arr.getJSONObject(i).getInt("nearest");
                        l.title = arr.getJSONObject(i).getString("title");
                        l.Score = arr.getJSONObject(i).getInt("score");
                        l.IsDone = (l.Score==PointsPerHole);
                        Points.add(l);
                    }

                    if(j.has("banned")) {
                        JSONArray arr2 = j.getJSONArray("banned");
                        for(int i=0; i<arr2.length(); i++) {
                            DataClasses.IDLocation l = new DataClasses.IDLocation();
                            l.lat = arr2.getJSONObject(i).getDouble("lat");
                            l.lon = arr2.getJSONObject(i).getDouble("lon");
                            l.title = arr2.getJSONObject(i).getString("title");
                            BannedPoints.add(l);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String GetTitle() {
            return super.GetTitle() + " " + AppData.get().ctx.getString(R.string.score)+": "+score;
        }

        /**
         * Rescores all holes from one fix. Fixes whose reported accuracy exceeds minAccuracy
         * meters are ignored, as is any fix while the stage is not running. Returns true when the
         * total score changed.
         */
        public boolean ProcessLocation(Location l, DataClasses.GameData g) {
            if(l.getAccuracy()>minAccuracy) return false;
            if(state!=1) return false;
            long oldScore = score;
            score = 0;
            boolean allDone = true;
            for(int i=0; i<Points.size(); i++) {
                IDGolfLocation p = Points.get(i);
                double dd = Utils.meterDistanceBetweenPoints(l.getLatitude(), l.getLongitude(), p.lat, p.lon);
                // The error radius, at least maxAccuracy meters, is subtracted: 30 m away with
                // accuracy 8 and maxAccuracy 10 gives 20 m, floored at 0.
                dd -= Math.max(l.getAccuracy(), maxAccuracy);
                if(dd<0) dd = 0;
                // Nearest only shrinks, and only for distances under maxDistance; reaching 0 plays
                // the hole-done sound.
                if((dd<maxDistance) && (p.Nearest>dd)) {
                    p.Nearest = (int)dd;
                    if(p.Nearest==0) AppData.get().golf_done.start();
                }
                if(p.Nearest<=maxDistance) {
                    if(p.Nearest==0) {
                        p.Score = PointsPerHole;
                    }
                    else {
                        // Curve rising steeply near the hole: with maxDistance 100 and
                        // PointsPerHole 10, Nearest 10 gives (11/(11-9)-1)*10/10 = 4.5, truncated
                        // to 4, while Nearest 50 gives 0.83, truncated to 0.
                        p.Score = (int) (((11D/(11D-(maxDistance-p.Nearest)*10D/maxDistance))-1D) * PointsPerHole / 10D);
                        // Any hole reached within maxDistance earns at least 1; Nearest equal to
                        // maxDistance gives 11/11-1 = 0, which becomes 1.
                        if((p.Score==0) && (p.Nearest<=maxDistance)) p.Score = 1;
                    }
                    if(p.Score!=PointsPerHole) allDone = false;
                }
                else {
                    p.Score = 0;
                    allDone = false;
                }
                p.IsDone = (p.Score>0 && p.Score==PointsPerHole);
                // score is rebuilt on every call as the sum of the hole scores.
                score += p.Score;
            }
            for(int i=0; i<BannedPoints.size(); i++) {
                IDLocation p = BannedPoints.get(i);
                double dd = Utils.meterDistanceBetweenPoints(l.getLatitude(), l.getLongitude(), p.lat, p.lon);
                dd -= Math.max(l.getAccuracy(), maxAccuracy);
                if(dd<0) dd = 0;
                // Each fix within banDistance meters of a banned point, after the same accuracy
                // allowance, pushes that point's title to the server again; the error sound starts
                // only if not already playing.
                if(dd<=banDistance) {
                    AppData.get().PushToServer("ban_point", p.title);
                    if(!AppData.get().error_sound.isPlaying()) AppData.get().error_sound.start();
                }
            }

            // allDone stays true only when every hole scored PointsPerHole; with no holes at all
            // it stays true, and the stage finishes at the time of the first accepted fix.
            if(allDone) { //все метки нужны!
                //заканчиваем стадию!
                Date t = new Date();
                t.setTime(l.getTime());
                FinishStage(t, g);
            }
            return oldScore!=score;
        }
    }

    /**
     * Golf hole: Nearest is the best approach in meters, Score its current points, IsDone whether
     * it earned PointsPerHole.
     */
    public static class IDGolfLocation extends IDLocation {
        private static final long serialVersionUID = 1000;
        public int Nearest;
        public int Score;
        public boolean IsDone;

        public String GetTitle() {
            return title+" ("+Score+")";
        }
    }

    /**
     * Serializable holder for a server command: an id string and its message text.
     */
    public static class ServerCommand implements Serializable {
        private static final long serialVersionUID = 1;
        public String id;
        public String message;
    }

    /**
     * One message shown to the player; id is server-supplied, or negative for the stage messages
     * built by StartStage and FinishStage.
     */
    public static class MessageFromServer implements Serializable {
        private static final long serialVersionUID = 1;
        public int id;
        public String title;
        public String created;
        public String message;
        public boolean unread;
    }

    /**
     * Game lifecycle moved forward by GameData.CheckForGameStateChanges and rebuilt from stage
     * states by UpdateDates; gseNearStart covers the ten minutes before the start time.
     */
    public enum GameStateEnum {
        gseWaitingForStart,
        gseNearStart,
        gseStarted,
        gseFinished
    }

    /**
     * A joined game: times as strings and epoch seconds, its stages, shared map points and shapes,
     * and messages. GameState is driven by CheckForGameStateChanges; started records the second
     * play began and is used with time_limit, also in seconds.
     */
    public static class GameData implements Serializable {
        private static final long serialVersionUID = 5;
        public int pic;
        public String title;
        public String description;
        public String starts;
        public String ends;
        public String url;
        public long lstarts;
        public long lends;
        public int map = 0;
        public Vector<MessageFromServer> messages = new Vector<>();
        public int options;
        public Vector<StageData> Stages;
        public Vector<IDLocation> globalPoints = new Vector<IDLocation>();
        public Vector<MapShape> globalShapes = new Vector<MapShape>();
        public int minZoom;
        public int maxZoom;
        public int overlay;
        public int player;
        public float maxSpeed = 0;
        public GameStateEnum GameState = GameStateEnum.gseWaitingForStart;
        public long time_limit = 0;
        public long started = 0;
        public int overspeed_penalty_counter = 2;
        public int overspeed_penalty = 1000;
        public boolean AllowPhotoTaking = false;

        public long export_time;

        /**
         * Not serialized, so it is null after restoring until a stage starts again.
         */
        public transient StageData ActiveSingleStage;   //активная стадия, не допускающая параллельных стадий

        /**
         * Advances the game state from the last fix time (0 without a fix) and runs each stage's
         * own checks. The first switch catches up a waiting game from its stages: all stages
         * finished makes it finished, any running stage makes it started. The second switch then
         * starts it at lstarts, flags near-start, or, while started, finishes it when all stages
         * are done, the time limit passes or lends is reached.
         */
        public void CheckForGameStateChanges() {
            gameLock.lock();
            GameStateEnum oldstate = GameState;
            boolean stage_state_changed = false;

            Date start = new Date();
            Date n = new Date();
            // m is in milliseconds from the fix; every comparison below divides by 1000 to match
            // the epoch-second fields.
            long m = (AppData.get().lastLocation==null)?0:AppData.get().lastLocation.getTime();
            n.setTime(m);

            //надо проверить, не закончилась ли игра
            switch(GameState) {
                case gseStarted:
                    break;
                case gseWaitingForStart:
                case gseNearStart:
                    int finished_stages = 0;
                    int started_stages = 0;
                    for(int i=0; i<Stages.size(); i++) {
                        switch(Stages.get(i).state) {
                            case 1:
                                started_stages++;
                                break;
                            case 2:
                                finished_stages++;
                                break;
                        }
                    }
                    // With no stages at all both counts are 0 and the game counts as finished.
                    if(finished_stages == Stages.size()) {
                        GameState = GameStateEnum.gseFinished;
                        AppData.get().UpdateNotificationText();
                    }
                    if(started_stages>0) {
                        GameState = GameStateEnum.gseStarted;
                        if(started==0) started = m/1000;
                        AppData.get().UpdateNotificationText();
                    }
                    break;
            }

            //обрабатываем все общие проверки
            switch(GameState) {
                case gseWaitingForStart:
                case gseNearStart:
                {
                    // Compares against the fix time, so without a fix (m 0) only an lstarts of 0
                    // or less starts the game here.
                    if(lstarts<=m/1000) {
                    	//настало время!
                        GameState = GameStateEnum.gseStarted;
                        if(started==0) started = m/1000l;
                        AppData.get().UpdateNotificationText();
                    }
                    else {
                        //если до начала еще 10 минут - делаем соответствующий статус
                        start.setTime(start.getTime()+1000*60*10);
                        // The near-start window uses the device clock, not the fix time: lstarts
                        // within 600 seconds of now sets gseNearStart, and the inequality test
                        // keeps the notification from being updated on every call.
                        if( (lstarts<=start.getTime()/1000) && (GameState!=GameStateEnum.gseNearStart) ) {
                            GameState = GameStateEnum.gseNearStart;
                            AppData.get().UpdateNotificationText();
                        }
                    }
                }
                break;
                case gseStarted:
                {
                    boolean should_finish = true;
                    for(int i=0; i<Stages.size(); i++) {
                        int q = Stages.elementAt(i).state;

                        // Each stage may start or finish itself; comparing its state before and
                        // after records whether any stage changed.
                        Stages.elementAt(i).CheckForGameStateChanges(this);
                        if(Stages.elementAt(i).state!=2) should_finish = false;

                        if (q!=Stages.elementAt(i).state) stage_state_changed = true;
                    }
                    //проверка лимита времени
                    if(started!=0 && time_limit!=0) { if(started+time_limit<=(m/1000)) should_finish = true; }
                    //проверка на завершение игры - автоматически или через время
                    if(should_finish) {
                        // Before the game finishes, running stages whose type is 1 are closed at
                        // the fix time so their finish is recorded and pushed; running stages of
                        // other types stay at state 1.
                        for(int i=0; i<Stages.size(); i++) {
                            if(Stages.elementAt(i).type == 1) {
                                if(Stages.elementAt(i).state!=1) continue;
                                Stages.elementAt(i).FinishStage(n, this);
                                stage_state_changed = true;
                            }
                        }
                        GameState = GameStateEnum.gseFinished;
                        AppData.get().UpdateNotificationText();
                    }
                    else {
                        //стадии еще есть - проверим, не сменило ли состояние игры
                        if((m/1000)>=lends) {
                            GameState = GameStateEnum.gseFinished;
                            AppData.get().UpdateNotificationText();
                        }
                    }
                    break;
                }
            }

            // Released before the broadcast and alarm setup, so those calls run outside the lock.
            gameLock.unlock();

            // Listeners and the alarm and service are refreshed only when the game state or some
            // stage state changed, not on every fix.
            if(oldstate!=GameState || stage_state_changed) {
                Utils.SendLocalMessage("updateGame");
                AppData.get().SetupAlarmAndService();
            }
        }

        /**
         * Localized status; the waiting and near-start texts append the start date string.
         */
        public String GetStatusString() {
            String x = "";
            switch(GameState) {
                case gseWaitingForStart:
                    x = AppData.get().ctx.getString(R.string.waiting_for_start)+" "+starts;
                    break;
                case gseNearStart:
                    x = AppData.get().ctx.getString(R.string.almost_started)+" "+starts;
                    break;
                case gseStarted:
                    x += AppData.get().ctx.getString(R.string.playing);
                    break;
                case gseFinished:
                    x += AppData.get().ctx.getString(R.string.finished);
                    break;
            }
            return x;
        }

        public String GetNotificationTitle() {
            return title+": "+GetStatusString();
        }

        /**
         * Entry point for a new fix: states are updated first, so a stage that starts on this fix
         * also gets its type-specific processing. Returns true if any running stage reported a
         * change.
         */
        public boolean ProcessLocation(Location l) {
            CheckForGameStateChanges();
            if (GameState!=GameStateEnum.gseStarted) return false;
            boolean need_locations = false;

            for(int i=0; i<Stages.size(); i++) {
                if(Stages.get(i).state!=1) continue;
                if(Stages.get(i).ProcessLocation(l, this)) need_locations = true;
            }
            return need_locations;
        }

        /**
         * Counts unread messages, including locally generated stage messages.
         */
        public int GetUnreadMessages() {
            int s = 0;
            for (int i=0; i<messages.size(); i++) {
                if(messages.get(i).unread) s++;
            }
            return s;
        }

        /**
         * Appends the server's messages without clearing or de-duplicating existing ones, so
         * loading twice repeats them. Each entry needs unread, created, id, message and title; a
         * bad entry stops the loop and keeps those added before it.
         */
        public void LoadMessages(JSONObject res) {
            try {
                JSONArray l = res.getJSONArray("messages");
                for(int i=0; i<l.length(); i++) {
                    JSONObject ocx = l.getJSONObject(i);
                    MessageFromServer m = new MessageFromServer();
                    m.unread = ocx.getBoolean("unread");
                    m.created = ocx.getString("created");
                    m.id = ocx.getInt("id");
                    m.message = ocx.getString("message");
                    m.title = ocx.getString("title");
                    messages.add(m);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Derives lstarts and lends from their strings (the zero date and parse failures leave 0),
         * refreshes every stage, then resets GameState from stage states: all finished gives
         * finished, any started or finished gives started, else waiting. This method does not set
         * gseNearStart; CheckForGameStateChanges sets it again.
         */
        public void UpdateDates() {
            if(lstarts==0) { if(!starts.equals("0000-00-00 00:00:00")) { try { lstarts = AppData.dateFormat().parse(starts).getTime()/1000; } catch (ParseException pe) { } } }
            if(lends==0) { if(!ends.equals("0000-00-00 00:00:00")) { try { lends = AppData.dateFormat().parse(ends).getTime()/1000L; } catch (ParseException pe) { } } }
            int finished_stages=0;
            int started_stages=0;
            for(int i=0; i<Stages.size(); i++) {
                Stages.get(i).UpdateDates();
                switch(Stages.get(i).state) {
                    case 1:
                        started_stages++;
                        break;
                    case 2:
                        finished_stages++;
                        break;
                }
            }
            if(finished_stages == Stages.size()) {
                GameState = GameStateEnum.gseFinished;
            }
            else {
                if(started_stages>0 || finished_stages>0) {
                    GameState = GameStateEnum.gseStarted;
                }
                else {
                    GameState = GameStateEnum.gseWaitingForStart;
                }
            }
        }
    }

    /**
     * Holder for a taken photo with its stage, time, session, file name, location and status.
     */
    public static class PhotoItemClass {
        public int UserStage;
        public Date dateTaken;
        public String sessionID;
        public String photoFileName;
        public LocationSer locationTaken;
        public int status;
    }

    /**
     * Map shape read from JSON; Points holds coordinates flattened as lat, lon pairs. The cached
     * coordinate lists are transient and rebuilt lazily after restoring.
     */
    public static class MapShape implements Serializable {
        private static final long serialVersionUID = 1;

        public int id = 0;
        public int type;
        public Vector<Double> Points = new Vector<Double>();

        public int stroke_color = Color.argb(0x33, 0x00, 0xff, 0x00);
        public double speed_limit = 0;
        public int fill_color = Color.argb(0x33, 0xff, 0x00, 0x00);

        public float stroke_width = 10;
        public String title = "";

        private transient ArrayList<LatLng> _coords = null;
        private transient ArrayList<LatLong> _coords2 = null;

        /**
         * Each key is read in its own try, so a missing key keeps that field's default and only
         * logs.
         */
        public MapShape(JSONObject j) {
            try { id = j.getInt("id"); } catch (JSONException e) { e.printStackTrace(); }
            try { type = j.getInt("type"); } catch (JSONException e) { e.printStackTrace(); }
            // Colors arrive as unsigned 32-bit ARGB numbers; casting the long to int keeps the bit
            // pattern, so 4278255360 (0xFF00FF00) becomes the negative int Android uses for opaque
            // green.
            try { stroke_color = (int)j.getLong("stroke_color"); } catch (JSONException e) { e.printStackTrace(); }
            try { title = j.getString("title"); } catch (JSONException e) { e.printStackTrace(); }
            try { stroke_width = (float)j.getDouble("line_width"); } catch (JSONException e) { e.printStackTrace(); }
            try { fill_color = (int)j.getLong("fill_color"); } catch (JSONException e) { e.printStackTrace(); }
            try { speed_limit = j.getDouble("speed_limit"); } catch (JSONException e) { e.printStackTrace(); }
            try {
                JSONArray p = j.getJSONArray("points");
                for(int i=0; i<p.length(); i++) Points.add(p.getDouble(i));
            } catch (JSONException e) { e.printStackTrace(); }
        }

        /**
         * Builds and caches the Google Maps coordinate list on first use; later changes to Points
         * are not reflected because the cache is returned as is. Points needs an even length, as
         * each pair is read as lat then lon.
         */
        public ArrayList<LatLng> GetCoords() {
            if(_coords!=null) return _coords;
            _coords = new ArrayList<LatLng>();
            for(int i=0;i<Points.size(); i+=2) {
                _coords.add(new LatLng(Points.get(i), Points.get(i+1)));
            }
            return _coords;
        }
        /**
         * Same as GetCoords but with mapsforge LatLong objects, cached separately.
         */
        public ArrayList<LatLong> GetCoords2() {
            if(_coords2!=null) return _coords2;
            _coords2 = new ArrayList<LatLong>();
            for(int i=0;i<Points.size(); i+=2) {
                _coords2.add(new LatLong(Points.get(i), Points.get(i+1)));
            }
            return _coords2;
        }
    }

    /**
     * Downloads and mounts an offline tile overlay for overlay id. UpdateStuff is polled
     * repeatedly and walks a state machine, HTTP callbacks change state asynchronously, and state
     * 9 lets ResTileProvider read tiles from res.
     */
    public static class OverlayManagerClass {
        public int id;
        /**
         * Zip archive set the tile provider reads; replaced with an empty one before each full
         * pack load in state 4.
         */
        public ZipResourceFile res = new ZipResourceFile();
        public int state = 0;
        /**
         * max and cur are download progress in bytes for the current pack; penalty counts restarts
         * caused by an empty index or a size mismatch.
         */
        public int max = 0;
        public int cur = 0;
        public int penalty = 0;
        int current_pack;
        public List<Integer> packs = new ArrayList<Integer>();
        public int wait_cnt;

        /**
         * Selecting a different overlay resets the machine to state 0 and clears the penalty;
         * reselecting the current id keeps progress.
         */
        public void LoadOverlay(int i) {
            if(id!=i) {
                id = i;
                state = 0;
                penalty = 0;
            }
        }

        /**
         * Deletes every file in the app's files directory whose name contains overlay, except
         * those of the current id. The trailing dot matters: for id 1 the kept prefix is
         * overlay.1., which does not match overlay.12.info.
         */
        public void CleanupOldStuff() {
            File dir = AppData.get().ctx.getFilesDir();
            File[] subFiles = dir.listFiles();
            for(int i=0; i<subFiles.length; i++) {
                File e = subFiles[i];
                if(e.getName().contains("overlay")) {
                    if(e.getName().contains("overlay."+id+".")) continue;
                    e.delete();
                }
            }
        }

        /**
         * One polling step. Inside the loop, continue moves on to the next state at once, while
         * break leaves the switch and ends the loop, so each call advances until it reaches a
         * state that waits for a download, counts a retry or is done. An id of 0 means no overlay.
         */
        public void UpdateStuff() {
            if(id==0) {
                state = 0;
                return;
            }

            // After more than 10 restarts the machine jumps to state 9, where the loop stops, and
            // no further downloads start.
            if(penalty>10) state = 9;

            //переходим по состояниям, пока не дойдем до ожидания
            boolean process = true;
            while(process) {
                switch(state) {
                    case 0: //очистить папку и поехали!
                        CleanupOldStuff();
                        state = 1;
                        continue;
                    case 1: //проверим, загружен ли index-файл
                    {
                        // The index file overlay.<id>.info is kept between runs, so an existing
                        // copy skips its download.
                        File f = new File(AppData.get().ctx.getFilesDir(), "overlay."+id+".info");
                        if(f.exists()) {
                            state = 4;
                            continue;
                        }
                        else {
                            //надо загрузить индекс-файл
                            state = 2;
                            AsyncHttpClient httpClient = new AsyncHttpClient();
                            // Downloads straight into f; state 2 keeps the machine waiting until a
                            // callback moves it to 4 on success or, after deleting the partial
                            // file, to 3 on failure.
                            httpClient.get("http://www.gamehost.example/resources/overlay."+id+".info", new FileAsyncHttpResponseHandler(f) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File file) {
                                    state = 4;
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                    if (file.exists()) file.delete();
                                    wait_cnt = 0;
                                    state = 3;
                                }
                            });
                        }
                    }
                    break;
                    case 2: //загружается index-файл
                        break;
                    case 3: //ошибка загрузки index файла
                        // Counts polling calls: the failure callback sets wait_cnt to 0, and the
                        // post-increment test first passes on the 62nd call in state 3, when the
                        // index is requested again.
                        if(wait_cnt++>60) {
                            state = 1;
                            continue;
                        }
                        break;
                    case 4: //загрузили index-файл
                    {
                        // The index is a JSON array of expected byte sizes, one per pack in order;
                        // a parse error leaves packs empty or holding the entries read before it.
                        packs.clear();
                        current_pack = 0;
                        File f = new File(AppData.get().ctx.getFilesDir(), "overlay."+id+".info");
                        {
                            try {
                                String index = Utils.getStringFromFile(f.toString());
                                JSONArray pk = new JSONArray(index);
                                for(int i=0; i<pk.length(); i++) {
                                    packs.add(pk.getInt(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty index is treated as bad: it is deleted, the machine restarts
                        // from cleanup and penalty grows.
                        if(packs.size()>0) {
                            state = 5;
                            res = new ZipResourceFile();
                        }
                        else { //начинать забота с начала!
                            f.delete();
                            state = 0;
                            penalty++;
                        }
                    }
                    continue;
                    case 5: //проверим, загружен ли текущий пакет
                    {
                        if(current_pack >= packs.size()) { //все пакеты загружены
                            state = 8;
                            continue;
                        }
                        File f = new File(AppData.get().ctx.getFilesDir(), "overlay."+id+".pack."+current_pack+".zip");
                        // A pack already on disk with exactly the expected size is kept and
                        // skipped, so downloads resume at the first missing or wrong-sized pack.
                        if(f.exists() && (f.length()==packs.get(current_pack))) {
                            //файл уже загружен
                            current_pack++;
                            continue;
                        }
                        else {
                            //нет файла! надобно погрузить!
                            state = 6;
                            // Progress starts from the index size and is then overwritten by
                            // onProgress with the transfer's own figures.
                            max = packs.get(current_pack);
                            cur = 0;
                            AsyncHttpClient httpClient = new AsyncHttpClient();
                            httpClient.get("http://www.gamehost.example/resources/overlay."+id+".pack."+current_pack+".zip", new FileAsyncHttpResponseHandler(f) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File file) {
                                    // The downloaded size is checked against the index; a mismatch
                                    // deletes the pack and the index and starts over from state 0,
                                    // adding a penalty.
                                    if( ((int)(file.length()))==packs.get(current_pack)) {
                                        //все ок! следующий пак и в цикл!
                                        current_pack++;
                                        state = 5;
                                    }
                                    else {
                                        //размер не совпал - начинаем заново
                                        file.delete();
                                        File indexX = new File(AppData.get().ctx.getFilesDir(), "overlay."+id+".info");
                                        indexX.delete();

                                        state = 0;
                                        penalty++;
                                    }
                                }
                                @Override
                                public void onProgress(long bytesWritten, long totalSize) {
                                    max = (int)totalSize;
                                    cur = (int)bytesWritten;
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                    if (file.exists()) file.delete();
                                    wait_cnt = 0;
                                    state = 7;
                                }
                            });
                        }
                    }
                    break;
                    case 6:     //загрузка пакета
                        break;
                    case 7:     //ошибка загрузки пакета
                        // Same retry pacing as state 3: on the 62nd polling call in state 7 the
                        // current pack is tried again.
                        if(wait_cnt++>60) {
                            state = 5;
                            continue;
                        }
                        break;
                    case 8: //все пакеты загружены!
                    {
                        // Set before mounting, so a pack that fails to open only logs and the
                        // overlay is still marked applied with the packs that did open.
                        state = 9;
                        for(int i=0; i<packs.size(); i++) {
                            File f = new File(AppData.get().ctx.getFilesDir(), "overlay."+id+".pack."+i+".zip");
                            try {
                                res.addPatchFile(f.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    continue;
                    case 9: //наложение применено.
                        break;
                    default:
                        continue;
                }
                process=false;
            }
        }
    }

    /**
     * Google Maps tile provider serving 256-pixel tiles from the overlay archive; returns null
     * when no game is loaded, the overlay is not in state 9, or the tile is absent.
     */
    public static class ResTileProvider implements TileProvider
    {
        @Override
        public Tile getTile(int x, int y, int zoom) {
            if(AppData.get().currentGame==null) return null;
            if (AppData.Overlay.state != 9) return null;

            // Archive paths put zoom first, then y, then x: zoom 12, x 2200, y 1340 gives
            // Z12/1340/2200.png.
            String s = String.format("Z%d/%d/%d.png", zoom, y, x);

            // try-with-resources closes the stream; a read error logs and falls through to null.
            try (InputStream is = AppData.Overlay.res.getInputStream(s)) {
                if(is==null) return null;
                return new Tile(256, 256, streamToBytes(is));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reads the whole stream into memory for the Tile byte array.
         */
        private byte[] streamToBytes(InputStream is) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            read(is, os);
            return os.toByteArray();
        }

        /**
         * Copies in 4096-byte chunks until read returns -1 and returns the number of bytes copied.
         */
        private long read(InputStream in, OutputStream out) throws IOException {
            long num = 0;
            byte[] buf = new byte[4096];
            while (true) {
                int r = in.read(buf);
                if (r == -1) {
                    break;
                }
                out.write(buf, 0, r);
                num += r;
            }
            return num;
        }
    }

    /**
     * Stage with a safe circle, code and message on top of the base stage data.
     */
    public static class StageSafeData extends StageData {
        public IDLocation SafeLocation = new IDLocation();
        public double SafeRadius = 0;
        public String SafeCode = "";
        public String SafeMessage = "";
        public int safe_location_color = Color.argb(0x33, 0x00, 0xff, 0x00);
        public int safe_location_stroke_color = Color.argb(0xaa, 0x00, 0xff, 0x00);
        public float safe_location_stroke_width = 10;

        @Override
        public void ParseData() {
            // safe_lat, safe_lon, safe_title, safe_r, safe_code and safe_msg are required; a
            // missing one skips the optional color and width keys that follow.
            super.ParseData();
            try {
                JSONObject j = new JSONObject(data);
                {
                    SafeLocation.lat = j.getDouble("safe_lat");
                    SafeLocation.lon = j.getDouble("safe_lon");
                    SafeLocation.title = j.getString("safe_title");
                    SafeRadius = j.getDouble("safe_r");
                    SafeCode = j.getString("safe_code");
                    SafeMessage = j.getString("safe_msg");
                    if(j.has("safe_location_color")) {
                        safe_location_color = (int)j.getLong("safe_location_color");
                    }
                    if(j.has("safe_location_stroke_color")) {
                        safe_location_stroke_color = (int)j.getLong("safe_location_stroke_color");
                    }
                    if(j.has("safe_location_stroke_width")) {
                        safe_location_stroke_width = (float)j.getDouble("safe_location_stroke_width");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Point of a Gonka stage with take counters; GetState turns them into a display code.
     */
    public static class GonkaLocation extends IDLocation {
        private static final long serialVersionUID = 1003;
        public int id = 0;

        public int TimesTaken = 0;
        public int MaxTimesTaken = 0;
        public int Score = 0;

        /**
         * Order matters: a scored point reports 4 even when its takes are used up; 3 means all
         * takes used without a score, 1 taken at least once without a score, 0 untouched. Example:
         * TimesTaken 5, MaxTimesTaken 5, Score 0 gives 3.
         */
        public int GetState() {
            if(TimesTaken==0) return 0;
            else if(Score>0)  return 4;
            else if(TimesTaken==MaxTimesTaken) return 3;
            else return 1;
        }
    }

    /**
     * Stage whose points are held by staying within pt_radius meters; ProcessLocation tracks which
     * point the player is in and for how many calls.
     */
    public static class StageGonkaData extends StageData {
        private static final long serialVersionUID = 1002;
        public Vector<DataClasses.GonkaLocation> Points = new Vector<DataClasses.GonkaLocation>();
        public boolean requireGPS = true;
        public boolean allowExportInAnyState = false;

        /**
         * Defaults kept when the JSON lacks the matching keys; pt_max_takes becomes each point's
         * MaxTimesTaken.
         */
        public int pt_radius = 50;
        public int pt_color = Color.argb(0x33, 0x00, 0xff, 0x00);
        public int pt_stroke = 5;
        public int pt_seconds = 20;
        public int pt_max_takes = 5;
        public int overspeed_penalty = 0;

        /**
         * Transient tracking of the held point: cleared on restore and whenever the player leaves
         * the circle, goes offline or the point scores.
         */
        public transient DataClasses.GonkaLocation currentlyTakingLocation = null;
        public transient int locationTime = 0;
        public transient int remoteLocationTime = 0;

        @Override
        public void ParseData() {
            super.ParseData();
            try {
                JSONObject j = new JSONObject(data);
                {
                    // Always false for this stage type, whatever the JSON holds.
                    allowExportInAnyState = false;

                    if(j.has("oz_radius")) pt_radius = j.getInt("oz_radius");
                    // pt_color is read from the oz_stroke_color key and pt_seconds from
                    // oz_take_by_distance.
                    if(j.has("oz_stroke_color")) pt_color = j.getInt("oz_stroke_color");
                    if(j.has("oz_stroke_width")) pt_stroke = j.getInt("oz_stroke_width");
                    // Read before the points so each new point gets the configured MaxTimesTaken.
                    if(j.has("pt_max_takes")) pt_max_takes = j.getInt("pt_max_takes");
                    if(j.has("oz_take_by_distance")) pt_seconds = j.getInt("oz_take_by_distance");
                    if(j.has("overspeed_penalty")) overspeed_penalty = j.getInt("overspeed_penalty");

                    if(j.has("points")) {
                        // Replaces the points and resets TimesTaken and Score to 0 for each; id,
                        // lat, lon and title are required per entry.
                        Points.clear();
                        JSONArray arr = j.getJSONArray("points");
                        for (int i = 0; i < arr.length(); i++) {
                            DataClasses.GonkaLocation l = new DataClasses.GonkaLocation();
                            l.id = arr.getJSONObject(i).getInt("id");
                            l.lat = arr.getJSONObject(i).getDouble("lat");
                            l.lon = arr.getJSONObject(i).getDouble("lon");
                            l.title = arr.getJSONObject(i).getString("title");
                            l.TimesTaken = 0;
                            l.MaxTimesTaken = pt_max_takes;
                            l.Score = 0;
                            Points.add(l);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Title with the sum of all point scores.
         */
        public String GetTitle() {
            //подсчитаем результат!
            int s = 0;
            for(int i=0; i<Points.size(); i++) s += Points.get(i).Score;
            return super.GetTitle() + " " + AppData.get().ctx.getString(R.string.score)+": "+s;
        }

        @Override
        public boolean ProcessLocation(Location l, DataClasses.GameData g) {
            if(state!=1) return false;              //стадия не активна
            if(AppData.get().IsWatcher) return false;            //наблюдатели не проводят хрони
            Location onlineLocation = (AppData.get().is_realtime_online?AppData.get().lastLocation:null);
            // Without an online fix the held point is dropped, so going offline restarts holding
            // from zero.
            if(onlineLocation==null) {
                if(currentlyTakingLocation!=null) {
                    currentlyTakingLocation = null;
                    locationTime = 0;
                    remoteLocationTime = 0;
                }
                return false;
            }
            if(currentlyTakingLocation!=null) {
                // A held point that has scored in the meantime is released so the scan can pick
                // another.
                if(currentlyTakingLocation.Score>0) {
                    currentlyTakingLocation = null;
                    locationTime = 0;
                    remoteLocationTime = 0;
                }
                else {
                    // Strictly less than pt_radius: at exactly 50 m with radius 50 the player is
                    // outside.
                    if(Utils.meterDistanceBetweenPoints(currentlyTakingLocation.lat, currentlyTakingLocation.lon, onlineLocation.getLatitude(), onlineLocation.getLongitude()) < pt_radius) //метка еще в кружке, то ок!
                    {
                        Log.d("socket", "incrementing circle time");
                        locationTime++;
                        return false;
                    }
                    else {
                        // Leaving the circle drops the point; the scan below may at once pick
                        // another point whose circle contains the fix.
                        currentlyTakingLocation = null; //если вышли из круга, то перезаходить!
                        locationTime = 0;
                        remoteLocationTime = 0;
                    }
                }
            }
            //бегим проверять, сколько времени мы внутри каждого из кружков
            {
                for(int i=0; i<Points.size(); i++) {
                    DataClasses.GonkaLocation p = Points.get(i);

                    if(p.Score>0) continue; //уже взят!
                    if(p.TimesTaken>=p.MaxTimesTaken) continue; //ну и на хрен с ним!

                    if(Utils.meterDistanceBetweenPoints(p.lat, p.lon, onlineLocation.getLatitude(), onlineLocation.getLongitude()) < pt_radius) //метка мне нужна!
                    {
                        // The first matching point in list order wins; locationTime starts at 1
                        // for this call.
                        currentlyTakingLocation = p;
                        locationTime = 1;
                        remoteLocationTime = 0;
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Point of an OZ stage with photo, code and quest data; GetTitle counts points in states 0 to
     * 4.
     */
    public static class IDOZLocation extends IDLocation {
        private static final long serialVersionUID = 1003;
        public int State = 0; //состояние точки, 4 - засчитана
        public String reason = ""; //причина провала!
        public String photoPath = "";
        public boolean ShowOnMap = false;
        public int id = 0;
        public int value = 0;
        public boolean multiple = false;
        public int multi_id = 0;
        public String code = "";
        public String quest_answer = "";
        public String message = "";
        public String quest = "";
        public int questDistance = 0;
        public boolean DoubleTake = false;
        public boolean depend_needs_all = true;
        public Vector<Integer> depends;

        /**
         * Checks dependencies against the stage's points: with depend_needs_all every listed id
         * must be in State 4, otherwise any one suffices. Example: depends [3, 5] with needs-all
         * and only point 3 counted gives 1 < 2, so false. Null or empty depends always passes; ids
         * absent from the stage never count.
         */
        public boolean DependenciesOk(StageOZData s) {
            if(depends==null) return true;
            if(depends.size()==0) return true;

            int needed = depend_needs_all?depends.size():1;
            int n = 0;

            for(int i=0; i<s.Points.size(); i++) {
                IDOZLocation o = s.Points.get(i);
                if(!depends.contains(o.id)) continue;
                if(o.State!=4) continue;    //если что-то из требуемых еще не взяли - нельзя дальше ехать!

                n++;
            }
            if(n<needed) return false; //лишились шансов взять точку
            return true;
        }
    }

    /**
     * Stage of points taken by photo, code or quest when the player comes within range; points
     * carry states and values from the server, and GetTitle summarizes them.
     */
    public static class StageOZData extends StageData {
        private static final long serialVersionUID = 1003;
        public Vector<DataClasses.IDOZLocation> Points = new Vector<DataClasses.IDOZLocation>();
        public boolean requireGPS = false;
        public boolean allowExportInAnyState = true;
        public boolean allow_retake_photo = true;
        public boolean allow_retake_quest = true;
        public boolean timing_from_photo = false;
        public boolean take_by_entering = false;
        public boolean orderly_fashion = false;

        public int oz_radius = 0;
        public int oz_color = 0;
        public int oz_stroke_color = 0;
        public int oz_stroke_width = 0;

        /**
         * first_photo, when set, becomes the stage start time under timing_from_photo.
         */
        public Date first_photo = null;
        public Date last_photo = null;

        @Override
        public void ParseData() {
            super.ParseData();
            try {
                JSONObject j = new JSONObject(data);
                {

                    if(j.has("requireGPS")) requireGPS = j.getBoolean("requireGPS");
                    if(j.has("allowAnyExport")) allowExportInAnyState = j.getBoolean("allowAnyExport");
                    if(j.has("allow_retake_photo")) allow_retake_photo = j.getBoolean("allow_retake_photo");
                    if(j.has("allow_retake_quest")) allow_retake_quest = j.getBoolean("allow_retake_quest");
                    if(j.has("timing_from_photo")) timing_from_photo = j.getBoolean("timing_from_photo");

                    if(j.has("oz_radius")) oz_radius = j.getInt("oz_radius");
                    // take_by_entering is true for any non-zero oz_take_by_distance.
                    if(j.has("oz_take_by_distance")) take_by_entering = j.getInt("oz_take_by_distance")!=0;
                    if(j.has("oz_color")) oz_color = j.getInt("oz_color");
                    if(j.has("oz_stroke_color")) oz_stroke_color = j.getInt("oz_stroke_color");
                    if(j.has("oz_stroke_width")) oz_stroke_width = j.getInt("oz_stroke_width");

                    if(j.has("orderly_fashion")) orderly_fashion = j.getInt("orderly_fashion")!=0;

                    // Replaces the points; lat, lon, title and state are required per point, and
                    // the other keys are optional with the field defaults.
                    if(j.has("points")) {
                        Points.clear();
                        JSONArray arr = j.getJSONArray("points");
                        for (int i = 0; i < arr.length(); i++) {
                            DataClasses.IDOZLocation l = new DataClasses.IDOZLocation();
                            l.lat = arr.getJSONObject(i).getDouble("lat");
                            l.lon = arr.getJSONObject(i).getDouble("lon");
                            l.title = arr.getJSONObject(i).getString("title");
                            l.State = arr.getJSONObject(i).getInt("state");

                            if(arr.getJSONObject(i).has("value")) l.value = arr.getJSONObject(i).getInt("value");
                            if(arr.getJSONObject(i).has("reason")) l.reason = arr.getJSONObject(i).getString("reason");
                            // The qr key fills code and the code key fills quest_answer.
                            if(arr.getJSONObject(i).has("qr")) l.code = arr.getJSONObject(i).getString("qr");
                            if(arr.getJSONObject(i).has("code")) l.quest_answer = arr.getJSONObject(i).getString("code");
                            if(arr.getJSONObject(i).has("quest")) l.quest = arr.getJSONObject(i).getString("quest");
                            if(arr.getJSONObject(i).has("quest_distance")) l.questDistance = arr.getJSONObject(i).getInt("quest_distance");
                            if(arr.getJSONObject(i).has("message")) l.message = arr.getJSONObject(i).getString("message");
                            if(arr.getJSONObject(i).has("id")) l.id = arr.getJSONObject(i).getInt("id");
                            if(arr.getJSONObject(i).has("ShowOnMap")) l.ShowOnMap = arr.getJSONObject(i).getBoolean("ShowOnMap");
                            if(arr.getJSONObject(i).has("DoubleTake")) l.DoubleTake = arr.getJSONObject(i).getBoolean("DoubleTake");
                            if(arr.getJSONObject(i).has("multiple")) l.multiple = arr.getJSONObject(i).getBoolean("multiple");
                            if(arr.getJSONObject(i).has("multi_id")) l.multi_id = arr.getJSONObject(i).getInt("multi_id");
                            if(arr.getJSONObject(i).has("depend_needs_all")) l.depend_needs_all = arr.getJSONObject(i).getBoolean("depend_needs_all");
                            if(arr.getJSONObject(i).has("depends")) {
                                JSONArray dd = arr.getJSONObject(i).getJSONArray("depends");
                                l.depends = new Vector<Integer>();
                                for(int j0=0; j0<dd.length(); j0++) {
                                    l.depends.add(dd.getInt(j0));
                                }
                            }

                            // Points whose quest is fb are worth 0 whatever value was sent.
                            if(l.quest.equals("fb")) l.value = 0;
                            Points.add(l);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Score is the sum of values of State 4 points; the brackets list counts for states 0, 1,
         * 2, 3 and 4 in that order, e.g. 15 ( 4/1/0/2/3 ) after the localized score label. States
         * outside 0 to 4 are not counted.
         */
        public String GetTitle() {
            //надо подсчитать результат команды!
            int takens = 0;
            int takenSucceeded = 0;
            int elsesTaken = 0;
            int elsesNeedTaking = 0;
            int all = 0;
            int myscore = 0;

            for(int i=0; i<Points.size(); i++) {
                IDOZLocation l = Points.get(i);
                switch(l.State) {
                    case 0:
                        all++;
                        break;
                    case 1:
                        takens++;
                        break;
                    case 2:
                        elsesNeedTaking++;
                        break;
                    case 3:
                        elsesTaken++;
                        break;
                    case 4:
                        takenSucceeded++;
                        myscore+=l.value;
                        break;
                }
            }

            return super.GetTitle() + " " + AppData.get().ctx.getString(R.string.score)+": "+myscore+" ( "+all+"/"+takens+"/"+elsesNeedTaking+"/"+elsesTaken+"/"+takenSucceeded+" )";
        }

        /**
         * Checks a fix against the stage's open points; watchers and inactive stages do nothing.
         * Per call only the first point in list order with State 0, satisfied dependencies and the
         * fix in range is handled, and the method always returns false.
         */
        public boolean ProcessLocation(Location l, DataClasses.GameData g) {
            //может ли фотографировать этот игрок?
            if(AppData.get().IsWatcher) return false;
            if(state!=1) return false;              //стадия не активна

            // Under timing_from_photo the start time is rewritten on every fix: to the fix time
            // until a first photo exists, then to first_photo.
            if(timing_from_photo) {
                if(first_photo==null) {
                    Date m = new Date();
                    m.setTime(l.getTime());
                    this.started = AppData.dateFormat().format(m);
                    this.lstarted = m.getTime()/1000;
                }
                else {
                    Date m = first_photo;
                    this.started = AppData.dateFormat().format(m);
                    this.lstarted = m.getTime()/1000;
                }
            }

            // While a point is pending on the map screen, later fixes do not offer another one.
            if(MapFragment.currentPhotoLocation!=null) return false;      //фоточка уже активная
            for(int i=0; i<Points.size(); i++) {
                IDOZLocation p = Points.get(i);

                if(p.State!=0) continue;
                if(!p.DependenciesOk(this)) continue;

                // Range is the point's questDistance in meters, or oz_radius when that is 0.
                if(Utils.meterDistanceBetweenPoints(p.lat, p.lon, l.getLatitude(), l.getLongitude()) < ((p.questDistance==0)?oz_radius:p.questDistance)) {
                    //точка в радиусе - берем первую найденную
                    if (take_by_entering) {
                        // Entering the range takes the point at once: it is marked State 1 and
                        // queued for upload with the current fix, the session and no photo.
                        AppData.get().lastOZloc = p;
                        AppData.get().lastOZloc.State = 1;
                        AppData.get().lastOZloc.reason = "";
                        AppData.get().lastOZloc.photoPath = "";

                        DataClasses.OZPhotoQueue ozp = new DataClasses.OZPhotoQueue();
                        ozp.location = new LocationSer(AppData.get().lastLocation);
                        ozp.point = AppData.get().lastOZloc;
                        ozp.photoPath = "";
                        ozp.session = AppData.get().session;

                        AppData.get().photoQueue.add(ozp);

                        // In orderly mode every point after the taken one is set back to State 0,
                        // whatever state it had.
                        if(orderly_fashion) {
                            for(int ii=i+1; ii<Points.size(); ii++) {
                                IDOZLocation next = Points.get(ii);
                                next.State = 0;
                            }
                        }
                        AppData.get().SavePrefs();
                        AppData.get().UpdateBadge();

                        Intent intent = new Intent("localMessage");
                        intent.putExtra("message", "photo_changed");
                        // The point travels in the intent as a Serializable extra.
                        intent.putExtra("point", AppData.get().lastOZloc);
                        LocalBroadcastManager.getInstance(AppData.get().app_ctx).sendBroadcast(intent);

                    } else {
                        // Otherwise the map screen is asked to show a quest button for the point
                        // and stage ids; while MapFragment.currentPhotoLocation stays set, later
                        // calls return before scanning.
                        Intent intent = new Intent("localMessage");
                        intent.putExtra("message", "questButton");
                        intent.putExtra("point", p.id);
                        intent.putExtra("stage", this.id);
                        MapFragment.currentPhotoLocation = p;
                        MapFragment.currentPhotoStage = this;
                        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                    }
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Queued take waiting for upload: the point, the fix at that moment, a photo path (empty when
     * taken by entering) and the session.
     */
    public static class OZPhotoQueue implements Serializable {
        private static final long serialVersionUID = 1000;
        public DataClasses.IDOZLocation point;
        public LocationSer location;
        public String photoPath;
        public String session;
    }

}
