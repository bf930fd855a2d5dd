package standin;

// The start command's launcher: runs the app as a phone's launcher would start it, under
// Robolectric, with the stand-in game server running; prints what each screen shows and saves a
// screenshot of it in target/screenshots. With -Dcode=CODE it joins the game with that code, gives
// the app a GPS fix and opens every screen of the menu.

import android.Manifest;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor(() -> !AppData.get().PublicGameList.isEmpty(), 10000);
        show(phone, "login");
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            // the player lets the app use the GPS, and the GPS gives a fix in the old town
            phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA);
            phone.join(code);
            phone.fix(56.9755, 24.1760, 0, 5);
            phone.fix(56.9750, 24.1750, 0, 5);
            show(phone, "game");
            int[] screens = {R.string.map, R.string.photo_points, R.string.photos, R.string.settings, R.string.messages, R.string.game};
            for (int screen : screens) {
                phone.menu(screen);
                show(phone, phone.activity.getString(screen).replace(' ', '_').toLowerCase());
            }
        }
        phone.close();
    }

    static void show(Phone phone, String name) throws Exception {
        System.out.println("==== " + name + " ====\n" + phone.text() + "(screenshot " + phone.screenshot(name) + ")");
    }
}
