/*
 * Robolectric tests that drive the app through the phone helper, on a game joined with code
 * "PLAYER1" after both location permissions are granted. They read the screen text, tap stage
 * rows, answer dialogs and open menu items, then check AppData, the window flags and saved files.
 * Location fixes near 56.97, 24.17 move the game on, and a restart shows what the saved
 * preferences keep.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;


/** Jobs 4, 13, 14 and 15: the game screen, stage codes, messages, settings and logging out. */
public class GameScreenTest extends PhoneTest {
    @Before
    public void setUp() throws Exception {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Setup fails unless the join succeeds, so every test starts from a joined game.
        assertTrue(phone.join("PLAYER1"));
    }

    DataClasses.StageData stage(int i) {
        return AppData.get().currentGame.Stages.get(i);
    }

    void longTapStage(int i) {
        RecyclerView list = phone.activity.findViewById(R.id.stages);
        // The row must already be laid out or the view holder is null; the long click reaches
        // MainActivity as a showStageLong URI.
        list.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        // Runs pending main-thread work, so the code dialog is showing before the caller answers
        // it.
        phone.idle();
    }

    String menuTitle(int id) {
        // A fresh menu is built on each call, so the title shows the unread count at that moment.
        RoboMenu menu = new RoboMenu(phone.activity);
        phone.activity.onCreateOptionsMenu(menu);
        return menu.findItem(id).getTitle().toString();
    }

    @Test
    public void stageListShowsEachStagesTitleAndStatus() {
        String text = phone.text();
        assertTrue(text.contains("Old Town Rally"));
        assertTrue(text.contains("Almost started"));
        // Each row shows the stage title above its status.
        assertTrue(text.contains("Old town loop\nStarts when entering the circle"));
        assertTrue(text.contains("Safe\nWaiting for the operator's code"));
        assertTrue(text.contains("Photo hunt Score: 0 ( 6/0/0/0/0 )"));
        RecyclerView list = phone.activity.findViewById(R.id.stages);
        // A plain tap opens the status dialog, whose text ends with its OK button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        phone.idle();
        assertTrue(phone.text().contains("Old town loop\nStarts when entering the circle\nOK"));
    }

    @Test
    public void operatorCodeStartsAStageAndAWrongOneDoesNot() {
        // This fix starts the game, as the next line confirms.
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        assertEquals(DataClasses.GameStateEnum.gseStarted, AppData.get().currentGame.GameState);
        longTapStage(3);
        phone.answer("NOPE");
        assertEquals("Wrong code", phone.toast());
        // A wrong code leaves stage 3 in state 0.
        assertEquals(0, stage(3).state);
        longTapStage(3);
        phone.answer("SAFE");
        assertEquals(1, stage(3).state);
        assertTrue(phone.text().contains("Safe\nStarted 00:00:00"));
    }

    @Test
    public void stageMessageArrivesUnreadAndOpeningMessagesReadsIt() {
        assertEquals("Messages (1)", menuTitle(R.string.messages));
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        longTapStage(3);
        phone.answer("SAFE");
        // Starting stage 3 adds one unread message to the welcome message that is already unread.
        assertEquals(2, AppData.get().currentGame.GetUnreadMessages());
        assertEquals("Messages (2)", menuTitle(R.string.messages));
        phone.menu(R.string.messages);
        String text = phone.text();
        // Newest first: the stage's message comes before the welcome message.
        assertTrue(text.indexOf("Message from Safe\n") < text.indexOf("Welcome\n"));
        assertTrue(text.contains("The safe is yours"));
        assertEquals(0, AppData.get().currentGame.GetUnreadMessages());
        assertEquals("Messages", menuTitle(R.string.messages));
    }

    @Test
    public void savedSettingsSurviveARestart() throws Exception {
        phone.menu(R.string.settings);
        ((android.widget.EditText) phone.activity.findViewById(R.id.default_name)).setText("Zoe");
        ((android.widget.CheckBox) phone.activity.findViewById(R.id.keep_screen_on)).setChecked(false);
        ((android.widget.CheckBox) phone.activity.findViewById(R.id.choppy_camera)).setChecked(true);
        phone.activity.findViewById(R.id.save_settings).performClick();
        phone.idle();
        // Unchecking keep screen on clears the window flag at once, before any restart.
        int flags = phone.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity is built again, so the values below come from saved preferences.
        phone.restart();
        assertEquals("Zoe", AppData.get().defaultName);
        assertFalse(AppData.get().keepScreenOn);
        assertFalse(AppData.get().choppyMapCamera);
        assertEquals(0, phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        phone.menu(R.string.log_out);
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("", AppData.get().session);
        // Logging out removes the saved game file as well as the session.
        assertFalse(phone.activity.getFileStreamPath("game.data").exists());
    }

    @Test
    public void closedGameLogsOutByForce() {
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        assertTrue(phone.fix(56.9701, 24.1701, 0, 5));
        // The server now treats the game as closed; sendNow makes the app contact it at once.
        phone.server.closed = true;
        phone.sendNow();
        // Allows up to 15 seconds for the forced log out to reach the login screen.
        assertTrue(phone.waitFor(() -> screen() instanceof LoginFragment, 15000));
        assertEquals("", AppData.get().session);
        assertEquals("The game ended your session", phone.toast());
    }
}
