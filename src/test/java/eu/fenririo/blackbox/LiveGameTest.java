/*
 * Tests the live connection: after a code join and two fixes, the app reaches the server's socket,
 * receives the other players and the gonka circle scores, and keeps them in AppData. The helpers
 * read players under AppData's lock and find map markers by title. One test reaches into the
 * server's private client list by reflection to cut a connection; another clears the server's
 * sessions so the live login is refused.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.GameServer;


/** Job 8: the live game over the socket, other players on the map, their icons, gonka circles. */
public class LiveGameTest extends PhoneTest {
    @Before
    public void setUp() throws Exception {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(phone.join("PLAYER1"));
    }

    /** Two fixes start the game, and with it the live game. */
    void play() {
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        assertTrue(phone.fix(56.9701, 24.1700, 0, 5));
    }

    AppData.NetworkedPlayer player(int id) {
        synchronized (AppData.get()) {
            // Read while holding AppData's monitor, so the lookup does not overlap code that locks
            // the same object.
            return AppData.get().NetworkedPlayers.get(id);
        }
    }

    Marker marker(String title) throws Exception {
        // Returns the first marker with this title, or null when none is drawn.
        for (Marker m : googleMap().markers)
            if (title.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void otherPlayersArriveWithNamesAndColoursAndAreDrawnOnTheMap() throws Exception {
        play();
        // Bob arrives with his name once the live game is connected; up to 15 seconds are allowed.
        assertTrue(phone.waitFor(() -> player(902) != null && player(902).name.equals("Bob"), 15000));
        assertTrue(AppData.get().is_realtime_online);
        assertEquals("Anna", player(901).name);
        assertEquals(0xff0000ff, player(901).color);
        assertTrue(player(901).is_online);
        assertFalse(player(902).is_online);
        // The status line shows live while connected.
        assertTrue(phone.text().contains("| live"));
        phone.menu(R.string.map);
        // an offline player's icon is crossed out in red from corner to corner
        assertEquals(Color.RED, marker("Bob").icon.bitmap.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, marker("Anna").icon.bitmap.getPixel(1, 1));
    }

    @Test
    public void aPlayersIconIsDownloadedOnceAndThePlayerRedrawnWithIt() throws Exception {
        play();
        assertTrue(phone.waitFor(() -> player(901) != null && player(901).icon == 5, 15000));
        phone.menu(R.string.map);
        BitmapDescriptor before = marker("Anna").icon;
        assertTrue(phone.waitFor(() -> {
            // Lets a second pass on each check, giving the per-second tick a chance to run.
            phone.later(1000);
            return phone.activity.getFileStreamPath("icon_5.png").exists() && AppData.NetworkedIcons.Icons.isEmpty();
        }, 15000));
        // The marker was redrawn with a new icon once the file arrived.
        assertNotSame(before, marker("Anna").icon);
        phone.later(3000);
        // Three more seconds with an empty queue show that the icon is not fetched again.
        assertTrue(AppData.NetworkedIcons.Icons.isEmpty());
    }

    @Test
    public void stayingInAGonkaCircleTakesItAndAResetClearsIt() throws Exception {
        play();
        assertTrue(phone.waitFor(() -> AppData.get().is_realtime_online, 15000));
        DataClasses.StageGonkaData gonka = (DataClasses.StageGonkaData) AppData.get().currentGame.Stages.get(4);
        DataClasses.GonkaLocation circle = gonka.Points.get(0);
        // This fix lies inside the first circle of gonka stage 4.
        assertTrue(phone.fix(56.9790, 24.1750, 0, 5));
        assertTrue(phone.waitFor(() -> phone.text().contains("in circle:"), 5000));
        // Staying in the circle brings its score to 10 and counts one take.
        assertTrue(phone.waitFor(() -> circle.Score == 10, 15000));
        assertEquals(1, circle.TimesTaken);
        assertTrue(gonka.GetTitle().endsWith("Score: 10"));
        // After the server resets the live game, the circle's score and take count return to 0.
        phone.server.resetLive();
        assertTrue(phone.waitFor(() -> circle.Score == 0, 10000));
        assertEquals(0, circle.TimesTaken);
    }

    @Test
    public void aConnectionCutInsideAPacketIsDroppedAndMadeAgain() throws Exception {
        play();
        assertTrue(phone.waitFor(() -> AppData.get().is_realtime_online, 15000));
        Field f = GameServer.class.getDeclaredField("clients");
        f.setAccessible(true);
        // The server's list of live clients, read by reflection; its first entry is this app's
        // connection.
        List<?> clients = (List<?>) f.get(phone.server);
        Object live = clients.get(0);
        f = live.getClass().getDeclaredField("socket");
        f.setAccessible(true);
        Socket socket = (Socket) f.get(live);
        // the server goes away after the header and one byte of an eight-byte body
        synchronized (live) {
            // Done while holding the client object's monitor, so code that locks that object
            // cannot write in between.
            socket.getOutputStream().write(new byte[]{10, 0, 1});
            socket.close();
        }
        // The old client leaves the list and exactly one new connection takes its place.
        assertTrue(phone.waitFor(() -> !clients.contains(live) && clients.size() == 1, 15000));
    }

    @Test
    public void aLoginWithASessionTheServerDoesNotKnowIsRefused() throws Exception {
        // the server forgets the session while the network thread waits after its first pass
        assertTrue(phone.waitFor(() -> AppData.get().networkState.equals("Waiting longer to send out"), 10000));
        synchronized (phone.server) {
            phone.server.sessions.clear();
        }
        play();
        // refused at login, the app drops the connection and tries again, and gets no players
        assertFalse(phone.waitFor(() -> !AppData.get().NetworkedPlayers.isEmpty(), 4000));
        // The session is kept, so a refused live login does not log the player out.
        assertFalse(AppData.get().session.isEmpty());
    }
}
