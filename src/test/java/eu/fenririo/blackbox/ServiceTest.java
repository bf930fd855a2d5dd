/*
 * Checks the background side of a game: the service, the tracking fixes, the upload queues, server
 * messages and the restart path. Most tests call play, which joins with a code and sends one fix
 * so the game is started. They then drive more fixes, call sendNow to push the queues, and compare
 * the app's AppData with the session the server keeps, fetched through onServer. Other tests check
 * the slow-zone speed flag, the stage start circle, a wrong quest answer, the queues kept across a
 * restart, a missing location permission, a watcher account, and the service stopping and being
 * started again by an alarm.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.services.ServiceAutostart;
import eu.fenririo.blackbox.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.GameServer;

/** Jobs 5, 6, 7 and 15: the background service, GPS tracking, uploads, mail and the queues. */
public class ServiceTest extends PhoneTest {
    @Before
    public void setUp() throws Exception {
        // Granted before each test. The permission test below revokes fine location again on its
        // own.
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    void play(String code) {
        assertTrue(phone.join(code));
        // The first fix after joining starts the game, and the assertion below depends on it.
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        assertEquals(DataClasses.GameStateEnum.gseStarted, AppData.get().currentGame.GameState);
    }

    GameServer.Session onServer() {
        // Looks up the server's record of the session the phone currently holds. The phone must
        // have joined first.
        return phone.server.session(AppData.get().session);
    }

    @Test
    public void trackReachesTheServerAndTheQueueEmpties() {
        play("PLAYER1");
        assertTrue(phone.fix(56.9701, 24.1701, 2, 5));
        assertTrue(phone.fix(56.9702, 24.1702, 2, 5));
        phone.menu(R.string.settings);
        TextView unsent = phone.activity.findViewById(R.id.points_left);
        // One fix from play plus the two above make three unsent track points, and no photos.
        assertEquals("GPS unsent: 3 pics: 0", unsent.getText().toString());
        phone.sendNow();
        assertTrue(phone.waitFor(() -> AppData.get().track.isEmpty(), 15000));
        assertEquals(3, onServer().track.size());
        // Points keep their order on the server. The third one begins with the last fix's latitude
        // and longitude, joined by a pipe.
        assertTrue(onServer().track.get(2).startsWith("56.9702|24.1702|"));
        // The settings label is refreshed separately from the queue, so the test waits for it as
        // well.
        assertTrue(phone.waitFor(() -> unsent.getText().toString().equals("GPS unsent: 0 pics: 0"), 5000));
    }

    @Test
    public void speedingInTheSlowZoneIsFlagged() {
        play("PLAYER1");
        // Inside the slow zone at speed 3 the point is not flagged, and no alarm sound plays.
        assertTrue(phone.fix(56.9740, 24.1880, 3, 5));
        assertEquals("", AppData.get().track.lastElement().overSpeed);
        assertFalse(AppData.get().woop_sound.isPlaying());
        assertTrue(phone.fix(56.9741, 24.1881, 20, 5));
        assertEquals("1", AppData.get().track.lastElement().overSpeed);
        // At speed 20 the flag is "1", and the point's text ends with the speed and the flag.
        assertTrue(AppData.get().track.lastElement().toString().endsWith("|20.0|1"));
        assertTrue(AppData.get().woop_sound.isPlaying());
    }

    @Test
    public void enteringTheStartCircleStartsThePlainStage() {
        play("PLAYER1");
        assertTrue(phone.fix(56.9701, 24.1701, 0, 5));
        // A fix outside the start circle leaves the first stage at state 0.
        assertEquals(0, AppData.get().currentGame.Stages.get(0).state);
        assertTrue(phone.fix(56.9760, 24.1800, 0, 5));
        assertEquals(1, AppData.get().currentGame.Stages.get(0).state);
        assertTrue(phone.text().contains("Old town loop\nStarted"));
        // a fix on a place is no distance from it, even where rounding lifts the cosine above 1
        assertEquals(0, Utils.meterDistanceBetweenPoints(56.975, 24.174, 56.975, 24.174), 0);
    }

    @Test
    public void aNewServerMessageArrivesAsMailOnceAfterAStageMessage() throws Exception {
        play("PLAYER1");
        // entering the loop's start circle adds the phone's own start message
        assertTrue(phone.fix(56.9760, 24.1800, 0, 5));
        // The game now holds two messages, including the start message added by the phone.
        assertEquals(2, AppData.get().currentGame.messages.size());
        phone.server.addMessage("Hurry", "Ten minutes left");
        phone.sendNow();
        assertTrue(phone.waitFor(() -> AppData.get().currentGame.messages.size() == 3, 15000));
        assertEquals("Ten minutes left", AppData.get().currentGame.messages.get(2).message);
        // The new message is the third one, and the unread count covers all three.
        assertEquals(3, AppData.get().currentGame.GetUnreadMessages());
    }

    @Test
    public void aWrongQuestAnswerIsRejectedByTheServer() throws Exception {
        play("PLAYER1");
        assertTrue(phone.fix(56.9760, 24.1750, 0, 5));
        assertTrue(phone.waitFor(() -> AppData.get().GpsState != AppData.GpsStateEnum.gseNoGPS, 5000));
        phone.menu(R.string.photo_points);
        tap("Riddle");
        DataClasses.IDOZLocation riddle = point("Riddle");
        phone.answer("Tallinn");
        // A wrong answer is not refused on the phone. The point waits at state 1 until the
        // server's verdict sets it to 3.
        assertEquals(1, riddle.State);
        assertTrue(phone.waitFor(() -> riddle.State == 3, 20000));
        assertEquals("wrong code", riddle.reason);
        assertEquals(0, riddle.value);
        // The server got the answer exactly as it was typed.
        assertEquals("Tallinn", onServer().verdicts.get(0).getString("code"));
    }

    @Test
    public void queuesSurviveARestart() throws Exception {
        play("PLAYER1");
        // the track is saved every eleventh fix
        for (int i = 1; i <= 10; i++) assertTrue(phone.fix(56.9700 + i * 0.0001, 24.1700, 1, 5));
        // One fix from play plus ten more gives eleven, which reaches the save point named in the
        // comment above.
        assertEquals(11, AppData.get().track.size());
        phone.restart();
        assertEquals(11, AppData.get().track.size());
        // All fixes share longitude 24.17, and the delta of 1e-9 checks that it comes back
        // unchanged from storage.
        assertEquals(24.17, AppData.get().track.lastElement().Longitude, 1e-9);
        assertEquals("Old Town Rally", AppData.get().currentGame.title);
    }

    @Test
    public void withoutTheGpsPermissionTheAppAsksForIt() throws Exception {
        // Revokes the location permission granted in setUp, so the app must ask for it after
        // joining.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(phone.join("PLAYER1"));
        assertTrue(phone.waitFor(() -> shadowOf(phone.activity).getLastRequestedPermission() != null, 10000));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aWatcherJoinsAndSendsNoTrack() {
        // Joining with a watcher code still starts the game.
        play("WATCH1");
        assertTrue(AppData.get().IsWatcher);
        assertTrue(phone.fix(56.9701, 24.1701, 2, 5));
        // A watcher's fixes are never added to the track.
        assertTrue(AppData.get().track.isEmpty());
        assertTrue(onServer().watcher);
    }

    @Test
    public void aFinishedGameStopsTheServiceOnceItsQueuesAreSent() throws Exception {
        // Holds the server's monitor while changing its game data, because the server reads that
        // data from other threads.
        synchronized (phone.server) {
            phone.server.data.getJSONObject("game").put("time_limit", 2);
        }
        play("PLAYER1");
        // Sleeps 2.5 seconds, past the time_limit of 2 set above, so the next fix finds the game
        // over.
        Thread.sleep(2500);
        assertTrue(phone.fix(56.9701, 24.1701, 0, 5));
        assertEquals(DataClasses.GameStateEnum.gseFinished, AppData.get().currentGame.GameState);
        assertTrue(phone.text().contains("Old Town Rally\nFinished"));
        assertNotNull(phone.service);
        phone.sendNow();
        // The service stays up after the game is finished until the queues are sent, then goes
        // away.
        assertTrue(phone.waitFor(() -> phone.service == null, 15000));
        // the fix that finished the game is the last one tracked
        assertTrue(AppData.get().track.isEmpty());
        // The server has two points: the fix from play and the fix that ended the game.
        assertEquals(2, onServer().track.size());
    }

    @Test
    public void serviceStopsWhenNothingIsLeftAndTheAlarmStartsItAgain() throws Exception {
        play("PLAYER1");
        assertNotNull(phone.service);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm backup = shadowOf(alarms).peekNextScheduledAlarm();
        // The next scheduled alarm targets ServiceAutostart, which restarts the service if it
        // stops.
        assertEquals(ServiceAutostart.class.getName(), shadowOf(backup.operation).getSavedIntent().getComponent().getClassName());
        phone.sendNow();
        assertTrue(phone.waitFor(() -> AppData.get().track.isEmpty(), 15000));
        // Logging out with an empty track leaves the service nothing to do, so it stops.
        phone.menu(R.string.log_out);
        assertTrue(phone.waitFor(() -> phone.service == null, 10000));
        // A receiver for the RestartSensor action is registered, so the service can be started
        // again.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("eu.fenririo.blackbox.RestartSensor")));
        assertTrue(phone.join("PLAYER1"));
        // Joining again brings the service back.
        assertNotNull(phone.service);
    }
}
