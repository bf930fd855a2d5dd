/*
 * Runs a background loop that, while the service should run, posts a map and overlay updater to
 * the main thread every second, starts GPS updates once fine location permission is granted, and
 * grades fix quality from the newest location's accuracy. GPS fixes arrive on the main looper in
 * onLocationChanged. That method may shift the fix time by an offset measured once against server
 * time, then hands the fix to makeUseOfNewLocation. makeUseOfNewLocation caps the speed, enforces
 * the overspeed hold, checks speed-limit zones of the running game, records the track and
 * broadcasts the location. The listener and the loop share state through the AppData singleton:
 * the listener writes lastLocation and the loop reads it to detect new fixes.
 */
package eu.fenririo.blackbox.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.classes.LocationSer;
import eu.fenririo.blackbox.utils.UnhandledHandler;
import eu.fenririo.blackbox.utils.Utils;
import eu.fenririo.blackbox.utils.WebApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class LocationThread extends Thread implements LocationListener
  {
    public Service service;
    public Context context;
    /**
     * Only stores the references; the caller still has to start the thread.
     */
    public LocationThread(Context context, Service svc)
      {
        service = svc;
        this.context = context;
      }
    /**
     * Counts processed fixes while a session exists; because of the post-increment test, prefs are
     * saved on every eleventh fix.
     */
    public int cnt = 0;
    /**
     * Set after the first fine-permission request broadcast, so the UI is asked at most once per
     * thread.
     */
    public boolean asked_for_permission = false;
    /**
     * Same one-shot guard for the background-location request.
     */
    public boolean asked_for_bg_permission = false;

    /**
     * Consecutive loop passes without a new fix; reset by any new fix. On the fifth such pass the
     * state becomes no-GPS, and after it passes 10 the error sound may play and it restarts from
     * 0.
     */
    public int gps_bad_times = 0;

    public void makeUseOfNewLocation(Location location)
      {
        // A null fix is ignored entirely, with no broadcast.
        if (location == null)
          return;
        Location lastLoc = AppData.get().lastLocation;
        if (lastLoc != null)
          {
            // The speed is capped by the distance between this fix and the previous one. For
            // example, 50 m in 2000 ms gives 25 m/s, so a reported 30 m/s becomes 25. The speed is
            // never raised, and the check only runs for positive gaps under 60 s.
            float twoPointsDist = (float) Utils.meterDistanceBetweenPoints(lastLoc.getLatitude(), lastLoc.getLongitude(),
                    location.getLatitude(), location.getLongitude());
            float twoPointsTime = location.getTime() - lastLoc.getTime();
            if (twoPointsDist > 0 && twoPointsTime > 0 && twoPointsTime < 60000)
              {
                float calculatedSpeed = twoPointsDist / (twoPointsTime / 1000);
                if (calculatedSpeed < location.getSpeed())
                  location.setSpeed(calculatedSpeed);
              }
          }
        // Stored before the penalty checks, so the run loop sees the fix even when the method
        // returns early below.
        AppData.get().lastLocation = location;
        // A nonzero penaltyTill means an overspeed hold is active; while it lasts, fixes are
        // neither tracked nor broadcast.
        long penaltyTill = AppData.get().overspeedPenaltyTill;
        if (penaltyTill != 0)
          {
            // Without a game, each violation extends the hold by 1000 ms.
            int overSpeedPenalty = 1000;
            if (AppData.get().currentGame != null)
              overSpeedPenalty = AppData.get().currentGame.overspeed_penalty;
            if (AppData.get().overspeedPenaltyLocation != null)
              {
                AppData.get().distance_to_penalty = (int) Utils.meterDistanceBetweenPoints(AppData.get().overspeedPenaltyLocation.Latitude, AppData.get().overspeedPenaltyLocation.Longitude,
                        location.getLatitude(), location.getLongitude());
                // Moving more than 1000 m from where the penalty started extends the hold and
                // plays the warning on every such fix.
                if (AppData.get().distance_to_penalty > 1000)
                  {
                    AppData.get().overspeedPenaltyTill += overSpeedPenalty;
                    AppData.get().SavePrefs();
                    if (!AppData.get().woop_sound.isPlaying())
                      AppData.get().woop_sound.start();
                    return;
                  }
              }
            // Speed is in m/s here, so anything above 1 m/s counts as moving during the hold and
            // extends it.
            if (location.getSpeed() > 1.0f)
              {
                AppData.get().overspeedPenaltyTill += overSpeedPenalty;
                AppData.get().SavePrefs();
                if (!AppData.get().woop_sound.isPlaying())
                  AppData.get().woop_sound.start();
                return;
              }
            // The hold has not expired yet, so the fix is dropped.
            if (penaltyTill > location.getTime())
              return;
          }
        // Reached once the hold has run out: the penalty is cleared, the server is told it
        // finished, and a network push is requested.
        if (AppData.get().overspeedPenaltyTill != 0)
          {
            AppData.get().overspeedPenaltyTill = 0;
            AppData.get().overspeedPenaltyLocation = null;
            AppData.get().PushToServer("overspeed", "finished");
            AppData.get().SavePrefs();
            AppData.get().pushNetworkNow = true;
          }
        String extra_data = "";
        ArrayList<Integer> ids = new ArrayList<>();
        // 9999 means no limit applies; otherwise it holds the lowest km/h limit of the zones
        // containing the fix.
        int speed_limit = 9999;
        if (!AppData.get().session.isEmpty())
          {
            DataClasses.GameData gameData = AppData.get().currentGame;
            if (gameData != null)
              {
                boolean tracked = false;
                LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
                if (gameData.GameState == DataClasses.GameStateEnum.gseStarted)
                  {
                    // Fix speed is converted to km/h with the factor 3.6 (15 m/s becomes 54 km/h,
                    // which exceeds a 50 limit). Type 0 shapes are circles whose Points hold
                    // latitude, longitude and a radius in metres; other types use a polygon test
                    // with non-geodesic edges. A speed_limit of 0 means the shape sets no limit.
                    for (int i = 0; i < gameData.globalShapes.size(); i++)
                      {
                        DataClasses.MapShape shape = gameData.globalShapes.get(i);
                        if (shape.speed_limit == 0)
                          continue;
                        if (shape.type == 0)
                          {
                            double shapeDist = Utils.meterDistanceBetweenPoints(shape.Points.get(0), shape.Points.get(1), p.latitude, p.longitude);
                            if (shapeDist < shape.Points.get(2))
                              {
                                if (speed_limit > shape.speed_limit)
                                  speed_limit = (int) shape.speed_limit;
                                if (location.getSpeed() * 3.6 > shape.speed_limit)
                                  ids.add(shape.id);
                              }
                          } else if (PolyUtil.containsLocation(p, shape.GetCoords(), false))
                          {
                            if (speed_limit > shape.speed_limit)
                              speed_limit = (int) shape.speed_limit;
                            if (location.getSpeed() * 3.6 > shape.speed_limit)
                              ids.add(shape.id);
                          }
                      } // global shapes loop
                    // The same zone test is repeated for every stage's shapes, so a point can
                    // collect ids from both lists.
                    for (int i = 0; i < gameData.Stages.size(); i++)
                      {
                        DataClasses.StageData stage = gameData.Stages.get(i);
                        for (int j = 0; j < stage.Shapes.size(); j++)
                          {
                            DataClasses.MapShape shape = stage.Shapes.get(j);
                            if (shape.speed_limit == 0)
                              continue;
                            if (shape.type == 0)
                              {
                                double shapeDist = Utils.meterDistanceBetweenPoints(shape.Points.get(0), shape.Points.get(1), p.latitude, p.longitude);
                                if (shapeDist < shape.Points.get(2))
                                  {
                                    if (speed_limit > shape.speed_limit)
                                      speed_limit = (int) shape.speed_limit;
                                    if (location.getSpeed() * 3.6 > shape.speed_limit)
                                      ids.add(shape.id);
                                  }
                              } else if (PolyUtil.containsLocation(p, shape.GetCoords(), false))
                              {
                                if (speed_limit > shape.speed_limit)
                                  speed_limit = (int) shape.speed_limit;
                                if (location.getSpeed() * 3.6 > shape.speed_limit)
                                  ids.add(shape.id);
                              }
                          } // stage shapes loop
                      } // stages loop
                    // The game-wide maxSpeed applies only when no zone limit matched; id 0 marks a
                    // breach of it.
                    if (gameData.maxSpeed > 0 && speed_limit == 9999)
                      {
                        speed_limit = (int) gameData.maxSpeed;
                        if (location.getSpeed() * 3.6 > gameData.maxSpeed)
                          ids.add(0);
                      }
                    if (ids.size() > 0 && !AppData.get().woop_sound.isPlaying())
                      AppData.get().woop_sound.start();
                    // Joins the ids with commas, for example [3, 7] becomes "3,7"; this string
                    // goes into the track point and the server message.
                    for (int i = 0; i < ids.size(); i++)
                      {
                        if (i > 0)
                          extra_data += ",";
                        extra_data += ids.get(i).toString();
                      }
                    if (ids.size() > 0)
                      {
                        // The hold length in seconds is the largest overspeed_penalty among stages
                        // with state 1 and type 6, which are cast to StageGonkaData.
                        int biggestPenalty = 0;
                        for (int i = 0; i < gameData.Stages.size(); i++)
                          {
                            DataClasses.StageData stage = gameData.Stages.get(i);
                            if (stage.state != 1)
                              continue;
                            if (stage.type != 6)
                              continue;
                            DataClasses.StageGonkaData st = (DataClasses.StageGonkaData) stage;
                            biggestPenalty = Math.max(biggestPenalty, st.overspeed_penalty);
                          } // stages loop
                        if (biggestPenalty > 0)
                          {
                            // Counts consecutive overspeeding fixes. The hold starts only once the
                            // count exceeds the game's overspeed_penalty_counter, so a limit of 2
                            // triggers on the third fix in a row. Any fix without a breach, or
                            // with no penalty stage, resets the count.
                            AppData.get().overspeedPenaltyCounter++;
                            if (AppData.get().overspeedPenaltyCounter > gameData.overspeed_penalty_counter)
                              {
                                LocationSer ls = new LocationSer(location, extra_data);
                                AppData.get().overspeedPenaltyLocation = ls;
                                // The hold ends at the fix time plus the penalty in ms, so 30 s
                                // gives fix time + 30000.
                                AppData.get().overspeedPenaltyTill = AppData.get().lastLocation.getTime() + biggestPenalty * 1000;
                                AppData.get().PushToServer("overspeed", extra_data + "||" + ls.toString() + "||" + biggestPenalty + "||" + AppData.get().overspeedPenaltyTill);
                                AppData.get().SavePrefs();
                                AppData.get().pushNetworkNow = true;
                              }
                          } else
                            AppData.get().overspeedPenaltyCounter = 0;
                      } else
                        AppData.get().overspeedPenaltyCounter = 0;
                    // Watchers do not record a track. The tracked flag keeps the same fix from
                    // being added again further down.
                    if (!AppData.get().IsWatcher)
                      {
                        AppData.get().track.add(new LocationSer(location, extra_data));
                        tracked = true;
                      }
                    // The drawn track is thinned: a point is appended only if it lies at least 10
                    // m from the last drawn point.
                    boolean shouldAdd = true;
                    if (AppData.get().drawingTrack.size() > 0)
                      {
                        LatLng latLng = AppData.get().drawingTrack.lastElement();
                        float[] rs = new float[1];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latLng.latitude, latLng.longitude, rs);
                        if (rs[0] < 10)
                          shouldAdd = false;
                      }
                    if (shouldAdd)
                      AppData.get().drawingTrack.add(new LatLng(location.getLatitude(), location.getLongitude()));

                  }
                // ProcessLocation runs even before the game starts. When it returns true, the fix
                // is recorded once and the UI is told to refresh the stages.
                if (gameData.ProcessLocation(location))
                  {
                    if (!tracked && !AppData.get().IsWatcher)
                      {
                        AppData.get().track.add(new LocationSer(location, extra_data));
                        tracked = true;
                      }
                    Intent intent = new Intent("localMessage");
                    intent.putExtra("message", "updateStages");
                    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                  }
                if (gameData.GameState == DataClasses.GameStateEnum.gseStarted)
                  if (!tracked && !AppData.get().IsWatcher)
                    AppData.get().track.add(new LocationSer(location, extra_data));
              }

            if (cnt++ >= 10)
              {
                cnt = 0;
                AppData.get().SavePrefs();
              }
          }

        // Sent for every fix that was not dropped, even without a session. speed_limit is attached
        // only when a limit applied, and overspeed only when some id was breached.
        Intent intent = new Intent("localMessage");
        intent.putExtra("message", "location");
        intent.putExtra("location", location);
        if (speed_limit != 9999)
          intent.putExtra("speed_limit", speed_limit);
        if (ids.size() > 0)
          intent.putExtra("overspeed", true);
        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
      }

    /**
     * Posted to the main looper on every loop pass. The is_running flag skips a run that begins
     * while another is in progress, and exceptions are swallowed so that one failure does not stop
     * later updates.
     */
    class LocalUpdaterRunnable implements Runnable
      {
        boolean is_running = false;
        @Override
        public void run()
          {
            if (!is_running)
              {
                is_running = true;
                try
                  {
                    AppData.Overlay.UpdateStuff();
                    AppData.MapDownloader.UpdateStuff();
                  }
                catch (Exception ignored)
                  {
                  }
                is_running = false;
              }
          }
      }
    /**
     * Works as a two-state loop. While started is 0 it waits for GPS to be needed and for
     * permission, then starts updates. While started is 1 it checks the fix and permissions each
     * second and drops back to 0 when GPS is no longer needed.
     */
    @Override
    public synchronized void run()
      {
        UnhandledHandler.RegisterThread();
        Location lastLocationMain = null;
        LocationManager locationManager = (LocationManager) AppData.get().ctx.getSystemService(Context.LOCATION_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());
        LocalUpdaterRunnable upadateDataRunner = new LocalUpdaterRunnable();
        int started = 0;
        while (AppData.get().ServiceShouldRun())
          {
            handler.post(upadateDataRunner);
            if (started == 0)
              {
                try
                  {
                    Thread.sleep(1000);
                  }
                catch (InterruptedException e)
                  {
                    e.printStackTrace();
                  }
                // Loops back to the 1 s wait until GPS is needed; the updater is still posted on
                // every pass.
                if (!AppData.get().NeedsGps())
                  continue;
                AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseNoGPS);
                // Without fine permission, the UI is asked once through a local broadcast and the
                // loop keeps polling until the permission appears.
                if (ActivityCompat.checkSelfPermission(AppData.get().ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                  {
                    if (!asked_for_permission)
                      {
                        Log.d("sender", "Broadcasting message");
                        Intent intent = new Intent("localMessage");
                        intent.putExtra("message", "ask_gps_perms");
                        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                        asked_for_permission = true;
                        continue;
                      } else
                      {
                        continue;
                      }
                  } else
                  {
                    AppData.get().GotLocationAccess = true;
                    StartGPS(locationManager, handler);
                    gps_bad_times = 0;
                    started = 1;
                  }
              } else
              {
                try
                  {
                    Thread.sleep(1000);
                  }
                catch (InterruptedException e)
                  {
                    // An interrupt during the wait stops updates and the service and ends the
                    // thread, skipping the code after the loop.
                    e.printStackTrace();
                    StopGPS(locationManager);
                    service.stopForeground(true);
                    AppData.get().stopService();
                    return;
                  }
                Location lastLocation = AppData.get().lastLocation;
                // Locations are compared by reference; a different object means the listener
                // delivered a new fix since the last pass. Accuracy in metres sets the grade: up
                // to 5 is excellent, up to 10 good, up to 30 weak, else bad. For example, 8 m is
                // graded good.
                if (lastLocation != null && lastLocation != lastLocationMain)
                  {
                    if (lastLocation.getAccuracy() <= 5)
                      {
                        gps_bad_times = 0;
                        AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseExcellent);
                      } else if (lastLocation.getAccuracy() <= 10)
                      {
                        gps_bad_times = 0;
                        AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseGood);
                      } else if (lastLocation.getAccuracy() <= 30)
                      {
                        gps_bad_times = 0;
                        AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseWeak);
                      } else
                      {
                        gps_bad_times = 0;
                        AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseBad);
                      }
                  } else if (gps_bad_times++ > 3 || lastLocation == null)
                    AppData.get().UpdateGPSState(AppData.GpsStateEnum.gseNoGPS);
                if (gps_bad_times > 10)
                  {
                    gps_bad_times = 0;
                    // The audible no-GPS warning plays only during a session and when NoGpsNotify
                    // is set.
                    if (!AppData.get().session.isEmpty())
                      if (AppData.get().NoGpsNotify)
                        AppData.get().error_sound.start();
                  }
                // Permission can be revoked while running: access is marked as lost and the UI is
                // asked once. When the permission returns, updates are requested again.
                if (ActivityCompat.checkSelfPermission(AppData.get().ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                  {
                    AppData.get().GotLocationAccess = false;
                    if (!asked_for_permission)
                      {
                        Log.d("sender", "Broadcasting message");
                        Intent intent = new Intent("localMessage");
                        intent.putExtra("message", "ask_gps_perms");
                        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                        asked_for_permission = true;
                      }
                  } else
                    if (!AppData.get().GotLocationAccess)
                      {
                        StartGPS(locationManager, handler);
                        AppData.get().GotLocationAccess = true;
                      }
                // Checked each pass until granted. The request is broadcast only on Android Q and
                // later, where that permission exists, but the asked flag is set either way.
                if (!AppData.get().GotBackgroundLocationAccess)
                  {
                    if (ActivityCompat.checkSelfPermission(AppData.get().ctx, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                      {
                        if (!asked_for_bg_permission)
                          {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                              {
                                Log.d("sender", "Broadcasting message");
                                Intent intent = new Intent("localMessage");
                                intent.putExtra("message", "ask_bg_gps_perms");
                                LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                              }
                            asked_for_bg_permission = true;
                          }
                      } else {
                        AppData.get().GotBackgroundLocationAccess = true;
                      }
                  }
                // Updates stop and the loop returns to the waiting state, which restarts them when
                // GPS is needed again.
                if (!AppData.get().NeedsGps()) {
                StopGPS(locationManager);
                started = 0;
                }
              lastLocationMain = lastLocation;
              }
          }
        // Normal exit, reached when ServiceShouldRun turns false.
        StopGPS(locationManager);
        service.stopForeground(true);
        AppData.get().stopService();
      }
    public void StopGPS(LocationManager locationManager)
      {
        locationManager.removeUpdates(this);
      }

    /**
     * Requests GPS-provider fixes at most every 1000 ms with no distance threshold, delivered on
     * the main looper.
     */
    public void StartGPS(LocationManager locationManager, Handler handler)
      {
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                0,
                this, Looper.getMainLooper());
      }
    /**
     * Strips everything from the first dot, so "123519.50" becomes "123519". With a null date, the
     * current UTC day is used as ddMMyy. Both strings are then parsed as UTC "HHmmss ddMMyy" into
     * epoch milliseconds; unparsable input throws ParseException.
     */
    public long convertTimeAndDate(String time, String date) throws ParseException
      {
        time = time.replaceFirst("[.].*", "");
        if (date == null)
          {
            SimpleDateFormat d = new SimpleDateFormat("ddMMyy");
            d.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = d.format(new Date());
          }
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss ddMMyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTime = sdf.parse(time+" "+date);
        return dateTime.getTime();
      }
    /**
     * Time-sync state is written by the listener and by the HTTP callback. gps_time_diff is the
     * offset in ms subtracted from later fix times.
     */
    boolean time_sync_in_progress = false;
    boolean time_sync_done = false;
    long gps_time_for_sync = 0;
    long gps_time_diff = 0;
    @Override
    public void onLocationChanged(Location location)
      {
        // Time correction runs only when GpsFix is enabled. The first fix's GPS time is compared
        // with the server's seconds timestamp. A failure, a non-positive timestamp or a parse
        // error leaves sync undone, so a later fix retries.
        if (AppData.get().GpsFix)
          {
            if (!time_sync_done && !time_sync_in_progress)
              {
                gps_time_for_sync = location.getTime();
                time_sync_in_progress = true;
                WebApiClient.get("time.php", new RequestParams(), new JsonHttpResponseHandler()
                  {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                      {
                        time_sync_in_progress = false;
                      }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json)
                      {
                        try
                          {
                            long time_stamp = json.getLong("time");
                            if (time_stamp > 0)
                              {
                                // Offsets under 60 s are treated as none, and offsets of an hour
                                // or more are cut to whole hours toward zero. For example,
                                // 7,250,000 ms becomes 7,200,000. Offsets in between are kept as
                                // measured.
                                gps_time_diff = gps_time_for_sync - time_stamp * 1000;
                                if (Math.abs(gps_time_diff) < 60000)
                                  gps_time_diff = 0;
                                else if (Math.abs(gps_time_diff) >= 3600000)
                                  gps_time_diff = (gps_time_diff / 3600000) * 3600000;
                                time_sync_done = true;
                              }
                          }
                        catch (Exception e)
                          {
                            e.printStackTrace();
                          }
                        time_sync_in_progress = false;
                      }
                  });
              }
            // The reply arrives asynchronously, so the fix that started the sync is not corrected;
            // later fixes are.
            if (gps_time_diff != 0)
              location.setTime(location.getTime() - gps_time_diff);
          }
        makeUseOfNewLocation(location);
      }

    /**
     * Provider status and enable or disable events are ignored; loss of fixes shows up in the run
     * loop's no-new-fix counter instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
      {

      }

    @Override
    public void onProviderEnabled(String provider)
      {

      }

    @Override
    public void onProviderDisabled(String provider)
      {

      }
  }
