/*
 * Checks both launch paths in one run: a fresh start shows login with the public games list, while
 * a joined session brings up its stored game after a restart.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.fenririo.blackbox.classes.AppData;

import org.junit.Test;


/** Job 1: the launcher starts MainActivity, which shows the login screen or the stored game. */
public class StartTest extends PhoneTest {
    @Test
    public void startShowsLoginWithoutSessionAndTheGameWithOne() throws Exception {
        assertTrue(screen() instanceof LoginFragment);
        assertSame(phone.activity, AppData.get().app_ctx);
        assertTrue(phone.text().contains("Public games"));

        assertTrue(phone.join("PLAYER1"));
        // Passes only if the session made by join survives the restart.
        phone.restart();
        assertTrue(screen() instanceof GameMainFragment);
        assertEquals("Old Town Rally", AppData.get().currentGame.title);
        assertTrue(phone.text().contains("Old Town Rally"));
    }
}
