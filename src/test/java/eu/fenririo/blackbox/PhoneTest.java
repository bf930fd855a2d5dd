package eu.fenririo.blackbox;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.maps.MapFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** Each test starts the app on the phone as a new process, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    Phone phone;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start();
    }

    @After
    public void closePhone() throws Exception {
        if (phone != null) phone.close();
    }

    /** The screen in MainActivity's container. */
    Fragment screen() {
        return phone.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a public game on the login screen, which opens its info screen. */
    void pickPublicGame(int index) {
        assertTrue(phone.waitFor(() -> AppData.get().PublicGameList.size() == 2, 10000));
        ListView list = phone.activity.findViewById(R.id.public_games);
        list.performItemClick(list.getChildAt(index), index, 0);
        phone.idle();
    }

    /** The photo stage and its points, as the photo points screen lists them. */
    DataClasses.StageOZData stage() {
        return (DataClasses.StageOZData) AppData.get().currentGame.Stages.get(1);
    }

    DataClasses.IDOZLocation point(String title) {
        for (DataClasses.IDOZLocation p : stage().Points) if (p.title.equals(title)) return p;
        return null;
    }

    /** The point's row in the photo stage's group, shown with the nearest points folded. */
    View row(String title) {
        return row(point(title));
    }

    View row(DataClasses.IDOZLocation point) {
        ExpandableListView list = phone.activity.findViewById(R.id.pointList);
        list.collapseGroup(0);
        list.expandGroup(1);
        phone.idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, stage().Points.indexOf(point)));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    void tap(String title) {
        tap(point(title));
    }

    void tap(DataClasses.IDOZLocation point) {
        ExpandableListView list = phone.activity.findViewById(R.id.pointList);
        View row = row(point);
        list.performItemClick(row, list.getPositionForView(row), 0);
        phone.idle();
    }

    /** The Google map the map screen draws on (the stand-in's, which keeps what was added). */
    GoogleMap googleMap() throws Exception {
        Field f = MapFragment.class.getDeclaredField("map");
        f.setAccessible(true);
        return (GoogleMap) f.get(screen());
    }
}
