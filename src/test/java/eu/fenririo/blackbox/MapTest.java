/*
 * Drives the app through its map screens and checks what they draw. A shared helper joins the
 * game, sends two location fixes to start it and opens the map, and the Google map is then read
 * back field by field: track polyline, marker titles, polygons and visible circles. Other tests
 * check the quest button that appears near a point, overlay tiles pulled from downloaded packs,
 * and the Mapsforge screen that replaces the Google map once an offline map file has arrived.
 * Every test grants fine and background location first, and most later steps rely on that.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.maps.MapFragment;
import eu.fenririo.blackbox.maps.MapsforgeFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;


/** Jobs 9 and 10: the Google map with the game's layers, the overlay tiles and the offline map. */
public class MapTest extends PhoneTest {
    @Before
    public void setUp() throws Exception {
        // The map screen and the location fixes need these permissions, so they are granted before
        // any test joins a game.
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Joins, starts the game with two fixes and opens the map screen. */
    void openMap(double lat, double lon) {
        // The first fix lands 0.0005 degrees north of the target and the second lands on it, so
        // the phone ends up standing at the requested place.
        assertTrue(phone.fix(lat + 0.0005, lon, 0, 5));
        assertTrue(phone.fix(lat, lon, 0, 5));
        // The game has already started from the two fixes, so the map opens on a running game.
        phone.menu(R.string.map);
    }

    List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Reads the map's markers list directly and keeps titles in marker order. Duplicate titles
        // are kept.
        for (Marker m : map.markers) titles.add(m.getTitle());
        return titles;
    }

    @Test
    public void googleMapShowsTrackPointsShapesAndStageMarkers() throws Exception {
        assertTrue(phone.join("PLAYER1"));
        openMap(56.9700, 24.1700);
        GoogleMap map = googleMap();
        assertNotNull(map);
        // The first polyline is checked as the player's track.
        Polyline track = map.polylines.get(0);
        assertEquals(Color.parseColor("#05b1fb"), track.getColor());
        // After the two opening fixes the track holds a single point. The fix further down adds
        // the second point.
        assertEquals(1, track.getPoints().size());
        List<String> titles = titles(map);
        for (String t : new String[]{"Start", "Finish", "Fountain", "Riddle", "Two sides", "Hole 1 (0)", "Pond", "Circle 1"})
            assertTrue(t, titles.contains(t));
        // "Any tree" is a photo point that gets no marker, unlike the other titles listed above.
        assertTrue(!titles.contains("Any tree"));
        assertEquals(1, map.polygons.size());
        int visibleCircles = 0;
        // Hidden circles stay in the map's list, so only the visible ones are counted.
        for (com.google.android.gms.maps.model.Circle c : map.circles) if (c.isVisible()) visibleCircles++;
        // slow zone, the plain stage's start circle, five photo points, two gonka circles
        assertEquals(9, visibleCircles);
        assertTrue(phone.fix(56.9702, 24.1700, 0, 5));
        // The same polyline object gains the new fix, which shows the track is extended in place
        // and not redrawn as a new line.
        assertEquals(2, map.polylines.get(0).getPoints().size());
        phone.screenshot("google-map");
    }

    @Test
    public void aMapScreenMadeAgainBeforeItsMapArrivesDrawsTheGame() throws Exception {
        assertTrue(phone.join("PLAYER1"));
        assertTrue(phone.fix(56.9705, 24.1700, 0, 5));
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        // Clicks the menu item on the activity's shadow rather than going through phone.menu, so
        // the fragment transaction can be run by hand before anything else goes idle.
        shadowOf(phone.activity).clickMenuItem(R.string.map);
        // Attaches the map screen now, so the recreate below happens while the screen exists but
        // has no map yet.
        phone.activity.getSupportFragmentManager().executePendingTransactions();
        // the screen turns before the map is handed over
        phone.controller.recreate();
        // The controller makes a new activity instance, and later lookups must use it.
        phone.activity = phone.controller.get();
        phone.idle();
        // A marker drawn on the map of the recreated screen shows the game was drawn even though
        // the first screen never received its map.
        assertTrue(titles(googleMap()).contains("Fountain"));
    }

    @Test
    public void questButtonAppearsInReachAndOpensTheQuest() throws Exception {
        assertTrue(phone.join("PLAYER1"));
        openMap(56.9760, 24.1750);
        // The button is judged against the current position, so the test waits until the app has a
        // usable GPS state.
        assertTrue(phone.waitFor(() -> AppData.get().GpsState != AppData.GpsStateEnum.gseNoGPS, 5000));
        View button = phone.activity.findViewById(R.id.captureButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Standing at 56.9760, 24.1750 puts the phone in reach of the Riddle point, and that point
        // becomes the one the button acts on.
        assertEquals("Riddle", MapFragment.currentPhotoLocation.title);
        button.performClick();
        phone.idle();
        assertTrue(phone.text().contains("Capital of Latvia?"));
        phone.answer("Riga");
        // The answer marks the third point of the photo stage held by the map screen, which is the
        // Riddle, with state 4.
        assertEquals(4, MapFragment.currentPhotoStage.Points.get(2).State);
        assertTrue(phone.fix(56.9700, 24.1700, 0, 5));
        // Moving back to the start location takes the phone out of reach, and the button hides
        // again.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void overlayPacksAreDownloadedAndServeTheirTiles() throws Exception {
        assertTrue(phone.join("PLAYER1"));
        // Waits up to 20 seconds for the overlay download to reach state 9 before any tile is
        // read.
        assertTrue(phone.waitFor(() -> AppData.Overlay.state == 9, 20000));
        DataClasses.ResTileProvider tiles = new DataClasses.ResTileProvider();
        // Tile x 18584, y 10042 at zoom 15 comes from the pack. Its parent at zoom 14 is x 9292, y
        // 5021 (both halved), and is also served.
        assertNotNull(tiles.getTile(18584, 10042, 15));
        assertNotNull(tiles.getTile(9292, 5021, 14));
        // The tile next to it at the same zoom is not covered, so the provider returns null.
        assertNull(tiles.getTile(18585, 10042, 15));
        assertTrue(phone.activity.getFileStreamPath("overlay.7.pack.1.zip").exists());
    }

    @Test
    public void offlineMapDownloadsLoadsOnTheTickAndShowsTheGame() throws Exception {
        // an earlier game's map failed more than ten times
        AppData.MapDownloader.penalty = 11;
        // Picks the first public game from the login screen and joins from its info screen,
        // instead of joining with a code.
        pickPublicGame(0);
        phone.activity.findViewById(R.id.join).performClick();
        assertTrue(phone.waitFor(() -> !AppData.get().session.isEmpty(), 10000));
        openMap(56.9700, 24.1700);
        // With the offline map set up, the map menu opens the Mapsforge screen in place of the
        // Google one.
        assertTrue(screen() instanceof MapsforgeFragment);
        assertTrue(phone.waitFor(() -> AppData.MapDownloader.getMapFile() != null, 20000));
        org.mapsforge.map.android.view.MapView mapView = phone.activity.findViewById(R.id.mapView);
        assertTrue(phone.waitFor(() -> mapView.getLayerManager().getLayers().size() > 0, 5000));
        phone.later(1000);
        List<Layer> layers = new ArrayList<>();
        for (Layer l : mapView.getLayerManager().getLayers()) layers.add(l);
        // Layer order matters. The rendered map tiles sit at the bottom, and the game's shapes are
        // grouped in the layer above them.
        assertTrue(layers.get(0) instanceof TileRendererLayer);
        GroupLayer shapes = (GroupLayer) layers.get(1);
        int circles = 0;
        for (Layer l : shapes.layers) if (l instanceof Circle) circles++;
        // slow zone, start circle, five photo points, two gonka circles
        assertEquals(9, circles);
        // mapsforge draws its layers on its own threads, and shows a frame from the next draw on
        for (int i = 0; i < 3; i++) {
            // Each pass waits a second for Mapsforge's threads, then runs the main looper. That is
            // why three screenshots are taken in a row.
            Thread.sleep(1000);
            phone.idle();
            phone.screenshot("offline-map");
        }
    }
}
