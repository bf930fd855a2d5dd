/*
 * Join tests run through the phone helper. A correct code loads and saves the game and opens the
 * game screen. A wrong code, or an app version the server rejects, leaves no game. A public game
 * joins from its info screen without a typed code.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

import org.junit.Test;


/** Jobs 2 and 3: joining by code, and by a public game's info screen. */
public class JoinTest extends PhoneTest {
    @Test
    public void playerCodeJoinsAndSavesTheGame() throws Exception {
        ((TextView) phone.activity.findViewById(R.id.name)).setText("Rita");
        // The name typed above is sent with the join and saved as the default.
        assertTrue(phone.join("PLAYER1"));
        DataClasses.GameData game = AppData.get().currentGame;
        assertEquals(5, game.Stages.size());
        assertTrue(game.Stages.get(1) instanceof DataClasses.StageOZData);
        // Stage 1 is an OZ stage with six points.
        assertEquals(6, ((DataClasses.StageOZData) game.Stages.get(1)).Points.size());
        assertEquals(1001, game.player);
        assertEquals("Rita", AppData.get().defaultName);
        assertNotNull(phone.server.session(AppData.get().session));
        // The screen shows the registration reply followed by the player's name.
        assertTrue(phone.text().contains("Registration ok\r\nRita"));
        assertTrue(screen() instanceof GameMainFragment);
        assertTrue(phone.activity.getFileStreamPath("game.data").exists());
    }

    @Test
    public void wrongCodeIsToldAndJoinsNothing() throws Exception {
        assertFalse(phone.join("NOPE"));
        assertEquals("Registration error : wrong code", phone.toast());
        assertEquals(null, AppData.get().currentGame);
    }

    @Test
    public void anOutdatedAppIsToldToUpdateAndJoinsNothing() throws Exception {
        // Changed while holding the server's monitor, so the change does not overlap code that
        // locks the same object.
        synchronized (phone.server) {
            phone.server.data.put("min_version", "2.0");
        }
        assertFalse(phone.join("PLAYER1"));
        assertEquals("A newer version of the app is needed", phone.toast());
    }

    @Test
    public void openPublicGameIsJoinedFromItsInfoScreen() throws Exception {
        pickPublicGame(0);
        assertTrue(phone.text().contains("Anyone can run"));
        assertTrue(phone.text().contains("Registration: Open for everyone"));
        phone.activity.findViewById(R.id.join).performClick();
        // The join goes over the network, so the test allows up to ten seconds for a session.
        assertTrue(phone.waitFor(() -> !AppData.get().session.isEmpty(), 10000));
        assertEquals("Open city run", AppData.get().currentGame.title);
        assertEquals(1, AppData.get().currentGame.map);
        // The one-shot game id was cleared by the join.
        assertEquals(0, AppData.get().game_id_to_join);
    }
}
