/*
 * Runs a background loop that pushes queued data from the shared AppData singleton to the web API
 * and pulls state back. Each pass of run calls NetworkLoop. In watcher mode it re-registers;
 * otherwise it uploads one batch of track points, one batch of messages and the first queued
 * photo, then polls photo states and mail. The request handlers trim the AppData queues only after
 * the server answers, save prefs and announce changes through "localMessage" local broadcasts.
 * Between passes the thread sleeps in one-second steps and stops early when AppData.pushNetworkNow
 * is set.
 */
package eu.fenririo.blackbox.services;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.MainActivity;
import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.classes.LocationSer;
import eu.fenririo.blackbox.utils.UnhandledHandler;
import eu.fenririo.blackbox.utils.Utils;
import eu.fenririo.blackbox.utils.WebApiClient;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Selector;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkThread extends Thread {
    private Selector selector;
    Service service;
    /**
     * Log tag used for most log lines of this class.
     */
    public static final String MessageString = "NetworkThreadMessage";

    /**
     * Keeps the service and opens a selector; a failure to open is only printed, which leaves
     * selector null.
     */
    public NetworkThread(Service _context){
	service = _context;
	try {
	    selector = Selector.open();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Uploads the oldest run of track points that share the first point's session to track.php, at
     * most 1001 of them (indices 0 to 1000). Points leave AppData.track only in the success
     * handler, so a failed request leaves the queue intact for the next pass.
     */
    private void SendTrack() {
	if (AppData.get().track.size() > 0) {
	    AppData.get().setNetworkState("Preparing points to send");
	    RequestParams rp = new RequestParams();
	    Vector<LocationSer> pointsToSend = new Vector<>();
	    String sessionToSend = AppData.get().track.elementAt(0).session;
	    // Null entries are dropped from the queue in place, and i-- keeps the index on the element
	    // that slid into the gap. The loop stops at the first point of another session, so with
	    // sessions A, A, B only two points go.
	    for (int i = 0; i < AppData.get().track.size() && i <= 1000; i++) {
		LocationSer ls = AppData.get().track.elementAt(i);
		if (ls == null) {
		    AppData.get().track.removeElementAt(i);
		    i--;
		} else if (sessionToSend.equals(ls.session))
		    pointsToSend.add(ls);
		else break;
	    }
	    Log.d(MessageString, "sending " + pointsToSend.size() + " points");
	    rp.put("track", pointsToSend);
	    rp.put("session", sessionToSend);
	    // Points of this session left behind after this batch; e.g. 1500 queued and 1001 sent
	    // gives 499.
	    rp.put("unsent_gps", AppData.get().NumTrackpointsWithSession(sessionToSend) - pointsToSend.size());
	    rp.put("unsent_pics", AppData.get().NumPicsWithSession(sessionToSend));
	    AppData.get().setNetworkState("Sending points");
	    // A failed request marks the app offline and keeps the raw body as the last error; nothing
	    // is dequeued.
	    WebApiClient.spost("track.php", rp, new JsonHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		    Log.d(MessageString, "Connection error" + res);
		    AppData.get().setLastError("net: " + res);
		    AppData.get().SetOnline(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    AppData.get().SetOnline(true);
		    try {
			String err = response.getString("error");
			// "no session" is handled like success: the whole batch is taken as done and dropped
			// from the queue.
			if (err.length() == 0 || err.equals("no session")) {
			    int p = pointsToSend.size();
			    // Without that error the server's own count decides how many to drop, so points it
			    // did not accept stay queued.
			    if (!err.equals("no session"))
				p = response.getInt("points");
			    AppData.get().setNetworkState("Sent " + p + " points");
			    Log.d(MessageString, "successfully pushed " + p + " points");
			    // Removal is from the head, the same order the batch was built in; e.g. 1200
			    // queued and p = 1001 leaves 199, which is broadcast as track_points_left.
			    for (int i = 0; i < p; i++)
				AppData.get().track.remove(0);
			    AppData.get().SavePrefs();
			    final Intent intent = new Intent("localMessage");
			    intent.putExtra("message", "track_points_left");
			    intent.putExtra("points", AppData.get().track.size());
			    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
			} else {
			    Log.d(MessageString, "track send error : " + err);
			    AppData.get().setLastError("upload: " + err);
			}
			// Runs after errors too: if the server reports the session closed and it is the one in
			// use, the app logs out.
			boolean closed = response.getBoolean("closed");
			String session = response.getString("session");
			if (closed && session.equals(AppData.get().session)) {
			    AppData.get().logOut(true);
			}
		    } catch (JSONException e) {
			AppData.get().setLastError("parse: " + e.toString());
			e.printStackTrace();
		    }
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		    JSONObject res = null;
		    try {
			res = (JSONObject) response.get(0);
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		    if (res == null)
			return;
		    try {
			res.getString("text");
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}
	    });
	}
    }

    /**
     * Same batching as SendTrack, for AppData.pushToServer against push.php, without the null
     * check or unsent counters; the server's accepted count is read from "messages".
     */
    private void SendMessages() {
	if (AppData.get().pushToServer.size() > 0) {
	    AppData.get().setNetworkState("Preparing messages to send");
	    RequestParams rp = new RequestParams();
	    Vector<AppData.SendToServerItem> pointsToSend = new Vector<>();
	    String sessionToSend = AppData.get().pushToServer.elementAt(0).session;
	    for (int i = 0; i < AppData.get().pushToServer.size() && i <= 1000; i++) {
		AppData.SendToServerItem ls = AppData.get().pushToServer.elementAt(i);
		if (sessionToSend.equals(ls.session))
		    pointsToSend.add(ls);
		else break;
	    }
	    Log.d(MessageString, "sending " + pointsToSend.size() + " messages");
	    rp.put("messages", pointsToSend);
	    rp.put("session", sessionToSend);
	    AppData.get().setNetworkState("Sending messages");
	    WebApiClient.spost("push.php", rp, new JsonHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		    Log.d(MessageString, "Connection error" + res);
		    AppData.get().setLastError("net: " + res);
		    AppData.get().SetOnline(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    AppData.get().SetOnline(true);
		    try {
			String err = response.getString("error");
			if (err.length() == 0 || err.equals("no session")) {
			    int p = pointsToSend.size();
			    if (!err.equals("no session"))
				p = response.getInt("messages");
			    AppData.get().setNetworkState("Sent " + p + " messages");
			    Log.d(MessageString, "successfully pushed " + p + " messages");
			    for (int i = 0; i < p; i++)
				AppData.get().pushToServer.remove(0);
			    AppData.get().SavePrefs();
			    Intent intent = new Intent("localMessage");
			    intent.putExtra("message", "messages_left");
			    intent.putExtra("messages", AppData.get().pushToServer.size());
			    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
			} else {
			    Log.d(MessageString, "messages send error : " + err);
			    AppData.get().setLastError("upload: " + err);
			}
			boolean closed = response.getBoolean("closed");
			String session = response.getString("session");
			if (closed && session.equals(AppData.get().session)) {
			    AppData.get().logOut(true);
			} else {
			    // Unlike a closed session, a "no session" reply for the active session logs out
			    // with false.
			    if (err.equals("no session") && session.equals(AppData.get().session)) {
				AppData.get().logOut(false);
			    }
			}
		    } catch (JSONException e) {
			AppData.get().setLastError("parse: " + e.toString());
			e.printStackTrace();
		    }
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		    JSONObject res = null;
		    try {
			res = (JSONObject) response.get(0);
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		    if (res == null)
			return;
		    try {
			res.getString("text");
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}
	    });
	}
    }

    /**
     * Uploads only the first queued photo item per pass, then requests oz_info.php on every pass,
     * so point states are fetched even when the queue is empty.
     */
    private void SendOZ() {
	if (AppData.get().photoQueue.size() > 0) {
	    AppData.get().setNetworkState("Preparing pictures to send");
	    DataClasses.OZPhotoQueue photoItem = AppData.get().photoQueue.firstElement();
	    RequestParams rp = new RequestParams();
	    rp.put("loc_name", photoItem.point.title);
	    rp.put("loc_id", photoItem.point.id);
	    rp.put("loc_multiple", photoItem.point.multiple ? 1 : 0);
	    rp.put("loc_taken_lat", photoItem.location.Latitude);
	    rp.put("loc_taken_lon", photoItem.location.Longitude);
	    rp.put("loc_taken_tim", photoItem.location.Time);
	    // Count excludes the item being sent: three queued for this session reports 2.
	    rp.put("unsent_pics", AppData.get().NumPicsWithSession(photoItem.session) - 1);
	    // When the point has a photo path, the queued item's file and its name are sent; otherwise
	    // the point's code goes as qr, with quest set to 1 when the point has a quest.
	    if (!photoItem.point.photoPath.isEmpty()) {
		rp.put("fn", (new File(photoItem.photoPath)).getName());
		try {
		    rp.put("pic", new File(photoItem.photoPath));
		} catch (Exception e) {
		}
	    } else {
		rp.put("qr", photoItem.point.code);
		if (!photoItem.point.quest.isEmpty()) {
		    rp.put("quest", 1);
		}
	    }
	    rp.put("session", photoItem.session);
	    AppData.get().setNetworkState("Sending picture");
	    WebApiClient.spost("oz.php", rp, new JsonHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		    Log.d(MessageString, "Connection error" + res);
		    AppData.get().setLastError("net: " + res);
		    AppData.get().SetOnline(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    AppData.get().SetOnline(true);
		    try {
			String err = response.getString("error");
			if (err.length() == 0 || err.equals("no session")) {
			    if (response.has("multi_id")) {
				AppData.get().photoQueue.firstElement().point.multi_id = response.getInt("multi_id");
			    }
			    // New state for the sent point: no code gives 2, a code without quest gives 4, and
			    // a quest point gets 2 unless it is already 4.
			    if (AppData.get().photoQueue.firstElement().point.code.isEmpty())
				AppData.get().photoQueue.firstElement().point.State = 2;
			    else if (AppData.get().photoQueue.firstElement().point.quest.isEmpty())
				AppData.get().photoQueue.firstElement().point.State = 4;
			    else if (AppData.get().photoQueue.firstElement().point.State != 4)
				AppData.get().photoQueue.firstElement().point.State = 2;
			    // The point is broadcast before remove(0), because firstElement must still be the
			    // item just sent.
			    Intent intent = new Intent("localMessage");
			    intent.putExtra("message", "photo_changed");
			    intent.putExtra("point", AppData.get().photoQueue.firstElement().point);
			    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
			    AppData.get().photoQueue.remove(0);
			    AppData.get().SavePrefs();
			    Intent intent2 = new Intent("localMessage");
			    intent2.putExtra("message", "oz_left");
			    intent2.putExtra("oz", AppData.get().photoQueue.size());
			    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent2);
			} else {
			    Log.d(MessageString, "photo send error : " + err);
			    AppData.get().setLastError("upload: " + err);
			}
			boolean closed = response.getBoolean("closed");
			String session = response.getString("session");
			if (closed && session.equals(AppData.get().session)) {
			    AppData.get().logOut(true);
			} else {
			    if (err.equals("no session") && session.equals(AppData.get().session)) {
				AppData.get().logOut(false);
			    }
			}
		    } catch (JSONException e) {
			AppData.get().setLastError("parse: " + e.toString());
			e.printStackTrace();
		    }
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		    JSONObject res = null;
		    try {
			res = (JSONObject) response.get(0);
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		    if (res == null)
			return;
		    try {
			res.getString("text");
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}
	    });
	}
	// Each point listed in the reply is matched by point_id and multi_id against the points of
	// type 1 stages in the current game.
	WebApiClient.sget("oz_info.php", null, new JsonHttpResponseHandler() {
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		AppData.get().SetOnline(false);
	    }

	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		AppData.get().SetOnline(true);
		if (MainActivity.HandleNewVersion(response))
		    return;
		try {
		    String err = response.getString("error");
		    if (err.length() == 0) {
			DataClasses.GameData currentGame = AppData.get().currentGame;
			if (currentGame == null)
			    return;
			JSONArray jsarr = response.getJSONArray("points");
			for (int i = 0; i < jsarr.length(); i++) {
			    JSONObject obj = jsarr.getJSONObject(i);
			    obj.getString("name");
			    int state = obj.getInt("state");
			    // value defaults to 0 when the server omits it.
			    int value = obj.has("value") ? obj.getInt("value") : 0;
			    int pointId = obj.getInt("point_id");
			    int multi = obj.getInt("multi_id");
			    boolean found = false;
			    for (int j = 0; j < currentGame.Stages.size(); j++) {
				DataClasses.StageData element = currentGame.Stages.get(j);
				// only photo stages (type 1) carry OZ points
				if (element.type != 1) {
				    continue;
				}
				DataClasses.StageOZData stage = (DataClasses.StageOZData) element;
				for (int k = 0; k < stage.Points.size(); k++) {
				    DataClasses.IDOZLocation location = stage.Points.get(k);
				    if (location.id == pointId && location.multi_id == multi) {
					// A point already at 4 is left unchanged but still counts as found. Otherwise
					// server state 1 maps to 3 and any other value to 4.
					if (location.State != 4) {
					    location.State = state == 1 ? 3 : 4;
					    location.value = value;
					    location.reason = obj.getString("reason");
					    Intent intent = new Intent("localMessage");
					    intent.putExtra("message", "photo_changed");
					    intent.putExtra("point", location);
					    LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
					    AppData.get().SavePrefs();
					}
					found = true;
					break;
				    }
				}
				if (found) {
				    break;
				}
			    }
			    if (!found) {
				Log.d("point", "not found");
			    }
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    /**
     * In watcher mode nothing is uploaded: the stored session is sent as code to register.php,
     * unless the current game has option bit 1 set. Otherwise the three uploads run in order, and
     * the mail check runs only with a non-empty session.
     */
    private void NetworkLoop() {
	if (AppData.get().IsWatcher) {
	    DataClasses.GameData currentGame = AppData.get().currentGame;
	    if (currentGame != null && (currentGame.options & 1) > 0)
		return;
	    RequestParams rp = new RequestParams();
	    rp.put("code", AppData.get().session);
	    WebApiClient.sget("register.php", rp, new JsonHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		    Utils.ShowToast(AppData.get().ctx.getString(R.string.connection_error));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    if (MainActivity.HandleNewVersion(response))
			return;
		    try {
			String err = response.getString("error");
			if (err.length() != 0) {
			    Utils.ShowToast(AppData.get().ctx.getString(R.string.registration_error) + " : " + err);
			    return;
			}
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		    Utils.Login(response, null, null);
		}
	    });
	} else {
	    SendTrack();
	    SendMessages();
	    SendOZ();
	    if (!AppData.get().session.isEmpty())
		CheckMail();
	}
    }

    /**
     * Sends mid to messages.php. On success the current game loads messages from the reply, then
     * prefs are saved and the badge updated. Nothing happens when no game is loaded.
     */
    private void CheckMail() {
	final DataClasses.GameData cg = AppData.get().currentGame;
	if (cg == null)
	    return;
	RequestParams rp = new RequestParams();
	// Id of the newest message from the server (the largest: the phone's own stage and point
	// messages have negative ids and come last), or 0 when there are none.
	int mid = 0;
	for (int i = 0; i < cg.messages.size(); i++)
	    mid = Math.max(mid, cg.messages.get(i).id);
	rp.put("mid", mid);
	WebApiClient.spost("messages.php", rp, new JsonHttpResponseHandler() {
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		AppData.get().setLastError("mail: " + res);
		AppData.get().SetOnline(false);
	    }

	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		AppData.get().SetOnline(true);
		try {
		    String err = response.getString("error");
		    if (err.length() == 0) {
			cg.LoadMessages(response);
			AppData.get().SavePrefs();
			AppData.get().UpdateBadge();
		    } else {
			// "no session" logs out with true; every error is also recorded as the last error.
			if (err.equals("no session"))
			    AppData.get().logOut(true);
			AppData.get().setLastError("mail: " + err);
		    }
		} catch (JSONException e) {
		    AppData.get().setLastError("parse: " + e.toString());
		    e.printStackTrace();
		}
	    }
	});
    }

    /**
     * Synchronized on this thread object and loops until interrupted.
     * UnhandledHandler.RegisterThread is called before the first request.
     */
    public synchronized void run() {
	UnhandledHandler.RegisterThread();
	boolean stop = false;
	while (true) {
	    NetworkLoop();
	    try {
		// An interrupt ends the thread after one more pass. What is still queued is saved, and
		// the next start of the service sends it.
		if (stop)
		    break;
		// The wait is about 10 s while more than 1000 points are queued, no session is set, or
		// photos are waiting, and about 100 s otherwise. Setting pushNetworkNow ends either wait
		// within a second and is cleared here.
		if (AppData.get().track.size() > 1000 || AppData.get().session.isEmpty() || AppData.get().photoQueue.size() > 0) {
		    AppData.get().setNetworkState("Waiting a bit to send out");
		    for (int i = 0; i < 10; i++) {
			sleep(1000);
			if (AppData.get().pushNetworkNow) {
			    AppData.get().pushNetworkNow = false;
			    break;
			}
		    }
		} else {
		    AppData.get().setNetworkState("Waiting longer to send out");
		    for (int i = 0; i < 100; i++) {
			sleep(1000);
			if (AppData.get().pushNetworkNow) {
			    AppData.get().pushNetworkNow = false;
			    break;
			}
		    }
		}
	    } catch (InterruptedException e) {
		stop = true;
	    }
	}
	// The selector from the constructor is closed once the loop ends; it is null if opening
	// failed.
	try {
	    if (selector != null)
		selector.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
