/*
 * Renders the current game on an offline Mapsforge map: stage zones, shapes and point markers, the
 * recorded track, networked players and the device position. A local broadcast receiver registered
 * in onCreateView dispatches on the intent's "message" extra. A "tick" loads the downloaded map
 * file once, and LoadMap then calls onMapReady, which builds the track, the player layer and the
 * location overlay. PutPoints discards and rebuilds the shape layer from AppData's current game on
 * every call, recording each overlay in the Active lists so the next call can remove it.
 * PutPlayers instead reuses one marker per player.
 */
package eu.fenririo.blackbox.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.QuestUtils;
import eu.fenririo.blackbox.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.view.InputListener;

/**
 * Fragment hosting the map view. The host activity must implement OnFragmentInteractionListener or
 * onAttach throws. Most of the work runs from broadcasts, and the overlay layers exist only after
 * a map file has been found and loaded.
 */
public class MapsforgeFragment extends Fragment
{

    // The map is centered on the game area only the first time points are placed.
    static boolean onceIntialized = false;
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * True while the map should recenter on each location broadcast. Dragging the map clears it
     * through the input listener; the show-my-location button and onCreateView set it again.
     */
    boolean followCurrentLocation = true;
    TextView speed;
    /**
     * Track polyline built in onMapReady from AppData's drawing track. It is null until a map file
     * is loaded, and the location handler extends it only when it exists.
     */
    Polyline line;
    ImageButton captureButton;
    Marker lastMarker;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Overlays currently inside shapeLayer, split by kind. PutPoints removes each listed overlay
     * from the old group and clears these lists before drawing again.
     */
    List<Marker> ActiveMarkers = new ArrayList<>();
    List<Polyline> ActiveLines = new ArrayList<>();
    List<Polygon> ActivePolygons = new ArrayList<>();
    List<Circle> ActiveCircles = new ArrayList<>();
    /**
     * One marker per networked player, matched through its Tag. Unlike the shape lists it persists
     * across PutPlayers calls and is emptied only by a logout message.
     */
    List<MyMarker> ActiveNetworkPlayers = new ArrayList<>();
    /**
     * Group holding all game overlays. PutPoints replaces it with a new instance on each call and
     * inserts it at index 1 of the map's layers.
     */
    private GroupLayer shapeLayer;
    /**
     * Created in onMapReady; PutPlayers does nothing while it is null, that is, before a map file
     * has loaded.
     */
    private GroupLayer networkPlayersLayer;
    /**
     * Device position marker and accuracy circle. It is created last in onMapReady so it is drawn
     * above the other layers, and it stays null until then, which the location handler and the
     * button both check.
     */
    private MyLocationOverlay myLocationOverlay;

    /**
     * Receiver for "localMessage" broadcasts; the string extra "message" selects the action, and
     * intents without it are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message") == null) return;

            if (intent.getStringExtra("message").equals("location")) {
                Location location = AppData.get().lastLocation;

                // getSpeed is in metres per second, so multiplying by 3.6 gives km/h truncated to
                // an int; e.g. 5 m/s shows "18". With no fix yet the label shows 0.
                speed.setText(location == null ? "0" : (int) (location.getSpeed() * 3.6) + "");

                if (location == null)
                    return;

                // The fix is read from AppData rather than from the intent, so every "location"
                // message acts on the latest stored position.
                LatLong position = new LatLong(location.getLatitude(), location.getLongitude());

                // The track gains a point only when the new fix is at least 10 m from its last
                // point; e.g. a fix 7 m away is dropped, which keeps jitter while standing still
                // out of the line. An empty track always takes the first fix.
                if (line != null) {
                    boolean placeDot = true;
                    List<LatLong> dots = line.getLatLongs();
                    if (dots.size() > 0) {
                        LatLong curr = dots.get(dots.size() - 1);
                        float[] dist = new float[1];
                        Location.distanceBetween(curr.latitude, curr.longitude, position.latitude, position.longitude, dist);
                        if (dist[0] < 10) {
                            placeDot = false;
                        }
                    }
                    if (placeDot) {
                        line.addPoint(new LatLong(position.latitude, position.longitude));
                    }
                }

                if (myLocationOverlay != null) {
                    // The overlay's circle radius is the fix accuracy in metres.
                    myLocationOverlay.setPosition(position.getLatitude(), position.getLongitude(), AppData.get().lastLocation.getAccuracy());
                }

                // Follow mode recenters on every fix without changing the zoom level.
                if (followCurrentLocation) {
                    mapView.setCenter(new LatLong(position.getLatitude(), position.getLongitude()));
                }


                // Drops the pending quest target shown by the capture button once the player
                // leaves its radius or the point's State is no longer 0. The radius is the point's
                // questDistance, or the stage's oz_radius when that is 0. With questDistance 0 and
                // oz_radius 30, a fix 45 m away clears the target and hides the button.
                if (MapFragment.currentPhotoLocation != null) {
                    double distance = Utils.meterDistanceBetweenPoints(MapFragment.currentPhotoLocation.lat, MapFragment.currentPhotoLocation.lon, position.latitude, position.longitude);
                    if (distance > (MapFragment.currentPhotoLocation.questDistance == 0 ? MapFragment.currentPhotoStage.oz_radius : MapFragment.currentPhotoLocation.questDistance) || MapFragment.currentPhotoLocation.State != 0) {
                        MapFragment.currentPhotoLocation = null;
                        MapFragment.currentPhotoStage = null;
                        UpdateQuestButton();
                    }
                }
            } else if (intent.getStringExtra("message").equals("updateStages")) {
                // Stage changes, game changes and photo changes all redraw the game overlays from
                // scratch through PutPoints.
                UpdateLastMarker();
                PutPoints(AppData.get().currentGame);
            } else if (intent.getStringExtra("message").equals("updateGame")) {
                PutPoints(AppData.get().currentGame);
            } else if (intent.getStringExtra("message").equals("photo_changed")) {
                PutPoints(AppData.get().currentGame);
            } else if (intent.getStringExtra("message").equals("questButton")) {
                UpdateQuestButton();
            } else if (intent.getStringExtra("message").equals("tick")) {
                // Map loading waits for a periodic tick until the downloader reports a file. The
                // flag is set before loading, so later ticks skip this branch whatever LoadMap's
                // outcome.
                if (!mapFileLoaded) {
                    File mapFile = AppData.MapDownloader.getMapFile();
                    if (mapFile != null) {
                        mapFileLoaded = true;
                        LoadMap(mapFile);
                    }
                }
            } else if (intent.getStringExtra("message").equals("update_network_players")) {
                // The icon extra is passed to PutPlayers as a filter; a missing extra gives 0,
                // which processes only players with a pending update.
                int icon = intent.getIntExtra("icon", 0);
                PutPlayers(icon);
            } else if (intent.getStringExtra("message").equals("loggedOut") || intent.getStringExtra("message").equals("loggedOutForced")) {
                // Removes every player marker from both the layer and the list; the next
                // PutPlayers call then creates markers afresh.
                while (ActiveNetworkPlayers.size() > 0) {
                    networkPlayersLayer.layers.remove(ActiveNetworkPlayers.get(0));
                    ActiveNetworkPlayers.remove(ActiveNetworkPlayers.get(0));
                }
            }

        }
    };
    /**
     * Guards the tick branch so the map file is loaded at most once per fragment instance.
     */
    boolean mapFileLoaded = false;

    /**
     * The strings go into the arguments bundle, which the framework keeps across fragment
     * recreation, and onCreate reads them back.
     */
    public static MapsforgeFragment newInstance(String param1, String param2) {
        MapsforgeFragment fragment = new MapsforgeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public MapsforgeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Redraws the overlays on every resume. Before a map is loaded, PutPoints returns at once
        // because the map has no layers yet.
        PutPoints(AppData.get().currentGame);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Releases the map view and its layers, then unregisters the receiver registered in
        // onCreateView so broadcasts no longer reach this view, and clears Mapsforge's shared
        // bitmap cache.
        mapView.destroyAll();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Creates or updates one marker per networked player. filter_icon selects extra players to
     * refresh: a player is skipped when its color is 0, or when it has no pending update and
     * either the filter is 0 or its icon differs from the filter. E.g. with filter 3, a player
     * with icon 3 is refreshed and repainted even without an update.
     */
    private void PutPlayers(int filter_icon) {
        if (networkPlayersLayer == null)
            return;
        // The player map is iterated while holding the monitor of the AppData instance.
        synchronized (AppData.get()) {
            for (AppData.NetworkedPlayer np : AppData.get().NetworkedPlayers.values()) {
                if (np.color == 0 || (!np.got_update && (filter_icon != np.icon || filter_icon == 0))) continue;
                MyMarker marker = null;

                // Finds this player's existing marker by comparing the Tag reference with the
                // player object.
                for (int i = 0; i < ActiveNetworkPlayers.size(); i++) {
                    if (ActiveNetworkPlayers.get(i).Tag == np) {
                        marker = ActiveNetworkPlayers.get(i);
                        break;
                    }
                }

                LatLong latLng = new LatLong(np.lat, np.lon);
                if (marker == null) {
                    Bitmap b = getPaintedBitmap(AppData.NetworkedIcons.GetIcon(np.icon), np.color);
                    // Negative half-size offsets center the bitmap on the player's position.
                    marker = new MyMarker(latLng, b, -b.getWidth() / 2, -b.getHeight() / 2);
                    networkPlayersLayer.layers.add(marker);
                    // The group is already attached to the map when players are added, so the new
                    // child gets the group's display model here before it is drawn.
                    marker.setDisplayModel(networkPlayersLayer.getDisplayModel());
                    marker.Tag = np;
                    ActiveNetworkPlayers.add(marker);
                }

                // Online players are repainted only after coming back from offline or when matched
                // by the filter; offline players get the crossed-out bitmap on every pass.
                if (np.is_online) {
                    if (np.was_offline || (filter_icon == np.icon && filter_icon != 0)) {
                        np.was_offline = false;
                        marker.setBitmap(getPaintedBitmap(AppData.NetworkedIcons.GetIcon(np.icon), np.color));
                    }
                } else {
                    marker.setBitmap(getPaintedBitmap(AppData.NetworkedIcons.GetIcon(np.icon), np.color, true));
                }

                // The position always moves to the latest coordinates, and got_update is reset so
                // the player is skipped on later calls until a new update arrives, unless the
                // filter matches it.
                marker.setLatLong(latLng);
                np.got_update = false;
            }
        }
    }

    /**
     * Marker whose Tag links it back to its NetworkedPlayer; PutPlayers compares Tags by reference
     * to find a player's marker.
     */
    public class MyMarker extends Marker{
        public Object Tag;

        public MyMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
            super(latLong, bitmap, horizontalOffset, verticalOffset);
        }
    }

    /**
     * Tinted copy without the offline cross.
     */
    Bitmap getPaintedBitmap(android.graphics.Bitmap bmpOriginal, int color) {
        return getPaintedBitmap(bmpOriginal, color, false);
    }

    /**
     * Draws the icon into a new ARGB bitmap of the same size, tinted by multiplying with color;
     * the source bitmap is left unchanged. With offline set, a red cross is drawn corner to corner
     * over the icon, which is how offline players are shown.
     */
    Bitmap getPaintedBitmap(android.graphics.Bitmap bmpOriginal, int color, boolean offline) {

        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        android.graphics.Bitmap bmpTinted = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpTinted);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        c.drawBitmap(bmpOriginal, 0f, 0f, paint);

        if (offline) {
            paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(3f);
            c.drawLine(0f, 0f, c.getWidth(), c.getHeight(), paint);
            c.drawLine(c.getWidth(), 0, 0, c.getHeight(), paint);
        }
        // Wraps the tinted Android bitmap in a drawable so AndroidGraphicFactory can convert it
        // into the Mapsforge bitmap type that markers take.
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(AppData.get().ctx.getResources(), bmpTinted));
    }

    /**
     * Builds a Mapsforge paint of the given color, stroke width and style, used for circle fills
     * and outlines.
     */
    private static org.mapsforge.core.graphics.Paint getPaint(int color, int strokeWidth, Style style) {
        org.mapsforge.core.graphics.Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }


    /**
     * Shows the capture button only while MapFragment holds a quest target; quest "fb" gets its
     * own icon and every other quest the check icon.
     */
    private void UpdateQuestButton() {
        if (MapFragment.currentPhotoLocation != null) {
            captureButton.setVisibility(View.VISIBLE);
            if (MapFragment.currentPhotoLocation.quest.equals("fb"))
                captureButton.setImageResource(R.drawable.fb_oem);
            else
                captureButton.setImageResource(R.drawable.check_oem);
        } else {
            captureButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the layout, wires the capture and show-my-location buttons, configures the scale
     * bar and vertical zoom controls, and starts at a fixed center and zoom 12. The receiver
     * registered at the end is what later loads the map and draws everything else.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mapsforge, container, false);


        captureButton = (ImageButton) view.findViewById(R.id.captureButton);
        captureButton.setVisibility(View.GONE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vv) {
                // Acts on the static target pair that the location handler clears when the player
                // leaves range.
                QuestUtils.DoQuest(MapFragment.currentPhotoLocation, MapFragment.currentPhotoStage);
            }
        });

        speed = (TextView) view.findViewById(R.id.speed);
        // Shows the speed from the last known fix right away, using the same km/h conversion as
        // the receiver.
        speed.setText(AppData.get().lastLocation == null ? "0" : (int) (AppData.get().lastLocation.getSpeed() * 3.6) + "");

        mapView = (org.mapsforge.map.android.view.MapView) view.findViewById(R.id.mapView);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(true);

        mapView.getMapScaleBar().setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_CENTER);
        MapZoomControls zoomControls = mapView.getMapZoomControls();
        zoomControls.setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);

        ImageView showMyLocation = (ImageView) view.findViewById(R.id.show_my_location);

        // Turns follow mode back on and jumps to the last fix at once instead of waiting for the
        // next location message.
        showMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followCurrentLocation = true;
                Location location = AppData.get().lastLocation;
                if (location != null) {
                    if (myLocationOverlay != null) {
                        myLocationOverlay.setPosition(location.getLatitude(), location.getLongitude(), AppData.get().lastLocation.getAccuracy());
                    }

                    mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
                }
            }
        });

        // Any drag stops follow mode; zooming leaves it on.
        mapView.addInputListener(new InputListener() {
            @Override
            public void onMoveEvent() {
                followCurrentLocation = false;
            }

            @Override
            public void onZoomEvent() {

            }
        });

        // Fixed starting view, kept until PutPoints first centers on the game bounds or a fix
        // arrives in follow mode.
        mapView.setCenter(new LatLong(56.9838327, 24.1805359));
        mapView.setZoomLevel((byte) 12);
        followCurrentLocation = true;

        // Registered here and unregistered in onDestroy; it hears only the app's local broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("localMessage"));

        return view;
    }

    /**
     * Puts a tile layer for the given map file at the bottom of the layer list, rendered with the
     * built-in OSMARENDER theme and an in-memory cache of 32 tiles, then builds the overlays
     * through onMapReady. Any exception is logged and onMapReady is skipped.
     */
    void LoadMap(File f) {
        try {
            TileCache tileCache = new InMemoryTileCache(32);
            MapFile file = new MapFile(f);
            TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache,
                    file, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
            mapView.getLayerManager().getLayers().add(tileRendererLayer);
            onMapReady();
        } catch (Exception ex) {
            Log.d("mapforge", ex.toString());
        }
    }

    /**
     * Any host that does not implement the listener fails at attach time with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Assigned in onCreateView; every other method uses it without a null check.
     */
    MapView mapView;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Creates the device position overlay with no position yet: a marker from the indicator
     * drawable and a circle with translucent blue fill (alpha 48) and a stronger blue outline
     * (alpha 160, width 2). Location messages and the button later set its position and accuracy
     * radius.
     */
    private void updateLocationUI() {

        Drawable drawable =
                getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
        Marker marker = new Marker(null, AndroidGraphicFactory.convertToBitmap(drawable), 0, 0);
        org.mapsforge.core.graphics.Paint circleFill = getPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL);
        org.mapsforge.core.graphics.Paint circleStroke = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE);
        Circle circle = new Circle(null, 0, circleFill, circleStroke);
        myLocationOverlay = new MyLocationOverlay(marker, circle);
        mapView.getLayerManager().getLayers().add(myLocationOverlay);
    }

    /**
     * Runs after the tile layer is added. It limits zoom to the game's range, then adds the track,
     * the player group, the game overlays and the location overlay in that order, which fixes
     * their drawing order.
     */
    public void onMapReady() {

        mapView.setAlwaysDrawnWithCacheEnabled(true);
        mapView.setPersistentDrawingCache(MapView.PERSISTENT_ALL_CACHES);

        DataClasses.GameData game = AppData.get().currentGame;

        // A maxZoom above 31 or equal to 0 becomes 31, e.g. 40 becomes 31 while 18 stays; a
        // minZoom of 0 leaves the view's minimum unchanged. Without a game only the maximum is
        // set.
        if (game != null) {
            if (game.maxZoom > 31)
                game.maxZoom = 31;
            if (game.maxZoom == 0) {
                game.maxZoom = 31;
            }
            if (game.minZoom != 0) {
                mapView.setZoomLevelMin((byte) game.minZoom);
            }
            if (game.maxZoom != 0) {
                mapView.setZoomLevelMax((byte) game.maxZoom);
            }
        } else {
            mapView.setZoomLevelMax((byte) 31);
        }

        lastMarker = null;

        // The track starts as a copy of AppData's recorded points; later fixes reach it through
        // the location handler.
        List<LatLng> trackPoints = new ArrayList<>(AppData.get().drawingTrack);
        // Track drawn as a 3 px light-blue stroke.
        line = new Polyline(Utils.createPaint(Color.parseColor("#05b1fb"), 3, Style.STROKE), AndroidGraphicFactory.INSTANCE);
        for (int i = 0; i < trackPoints.size(); i++) {
            line.addPoint(new LatLong(trackPoints.get(i).latitude, trackPoints.get(i).longitude));
        }

        mapView.getLayerManager().getLayers().add(line);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = Math.min(metrics.heightPixels, metrics.widthPixels);
        width = width / 30;

        // Added after the track so player markers draw above it.
        networkPlayersLayer = new GroupLayer();
        mapView.getLayerManager().getLayers().add(networkPlayersLayer);
        mapView.getLayerManager().redrawLayers();
        PutPoints(game);
        // Filter 0 draws only players with a pending update.
        PutPlayers(0);
        updateLocationUI();
    }

    /**
     * Rebuilds all game overlays: it removes the previous group and its listed overlays, then, if
     * a game is loaded, fills a new group from global points and shapes and from each stage,
     * collecting marker and circle positions into bounds. Returns early while the map has no
     * layers; with a null game the old overlays go and nothing new is drawn.
     */
    private void PutPoints(DataClasses.GameData game) {
        if (mapView.getLayerManager().getLayers().size() == 0)
            return;

        if (shapeLayer != null) {
            if (ActiveMarkers != null) {
                for (int i = 0; i < ActiveMarkers.size(); i++) {
                    shapeLayer.layers.remove(ActiveMarkers.get(i));
                }
                ActiveMarkers.clear();
            }
            if (ActiveLines != null) {
                for (int i = 0; i < ActiveLines.size(); i++) {
                    shapeLayer.layers.remove(ActiveLines.get(i));
                }
                ActiveLines.clear();
            }
            if (ActivePolygons != null) {
                for (int i = 0; i < ActivePolygons.size(); i++) {
                    shapeLayer.layers.remove(ActivePolygons.get(i));
                }
                ActivePolygons.clear();
            }
            if (ActiveCircles != null) {
                for (int i = 0; i < ActiveCircles.size(); i++) {
                    shapeLayer.layers.remove(ActiveCircles.get(i));
                }
                ActiveCircles.clear();
            }
            // The emptied group is removed too, so a fresh one can take the same index below.
            mapView.getLayerManager().getLayers().remove(shapeLayer);
        }

        if (game == null)
            return;

        // Only marker positions and circle centers are included in the bounds; lines and polygons
        // never widen them.
        shapeLayer = new GroupLayer();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (game != null) {
            for (int ii = 0; ii < game.globalPoints.size(); ii++) {
                DataClasses.IDLocation p = game.globalPoints.get(ii);

                LatLong g_point = new LatLong(p.lat, p.lon);
                TextView text = new TextView(getActivity());
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getActivity().getDrawable(R.drawable.balloon_overlay_unfocused);
                } else {
                    drawable = getResources().getDrawable(R.drawable.balloon_overlay_unfocused);
                }
                Utils.setBackground(text, drawable);

                text.setGravity(Gravity.CENTER);
                text.setMaxEms(20);
                text.setTextSize(15);
                text.setTextColor(Color.BLACK);

                text.setText(p.title);

                // The title is rendered into a balloon-shaped view and turned into a bitmap; the
                // offset of minus half its height raises it so its bottom edge sits on the point.
                Bitmap b = Utils.viewToForgeBitmap(text);
                Marker marker = new Marker(g_point, b, 0, -b.getHeight() / 2);
                shapeLayer.layers.add(marker);
                builder.include(new com.google.android.gms.maps.model.LatLng(p.lat, p.lon));
                ActiveMarkers.add(marker);
            }
            for (int i = 0; i < game.globalShapes.size(); i++) {
                DataClasses.MapShape sh = game.globalShapes.get(i);
                // Shape type 0 keeps lat, lon and radius in its first three Points entries; types
                // 1 and 2 take their vertices from GetCoords2. Any other type draws nothing.
                switch (sh.type) {
                    case 0: //Circle
                        Circle circle = new Circle(new LatLong(sh.Points.get(0), sh.Points.get(1)),
                                sh.Points.get(2).floatValue(),
                                getPaint(sh.fill_color, 0, Style.FILL),
                                getPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE)
                        );
                        ActiveCircles.add(circle);
                        builder.include(new com.google.android.gms.maps.model.LatLng(sh.Points.get(0), sh.Points.get(1)));
                        // Shapes go to index 0 of the group, so they are drawn before, and under,
                        // the markers appended at its end.
                        shapeLayer.layers.add(0, circle);
                        break;
                    case 1: //Line
                        Polyline polyline = new Polyline(Utils.createPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE), AndroidGraphicFactory.INSTANCE);
                        polyline.setPoints(sh.GetCoords2());
                        ActiveLines.add(polyline);
                        shapeLayer.layers.add(0, polyline);
                        break;

                    case 2: //Polygon
                        Polygon polygon = new Polygon(
                                Utils.createPaint(sh.fill_color, 0, Style.FILL),
                                Utils.createPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE),
                                AndroidGraphicFactory.INSTANCE);
                        polygon.setPoints(sh.GetCoords2());
                        ActivePolygons.add(polygon);
                        shapeLayer.layers.add(0, polygon);
                        break;
                }
            }
            // Stages are handled in list order; because their shapes are inserted at index 0, a
            // later stage's shapes end up beneath an earlier stage's.
            for (int ii = 0; ii < game.Stages.size(); ii++) {
                DataClasses.StageData stage = game.Stages.get(ii);
                // A stage in state 0 shows only its start circle, for start types 2 to 5 and once
                // its requirements are complete; continue skips everything else for it.
                if (stage.state == 0) {
                    if (stage.start_type == 2 || stage.start_type == 3 || stage.start_type == 4 || stage.start_type == 5) {
                        if (stage.AreRequirementsComplete(game)) {
                            Circle circle = new Circle(new LatLong(stage.start_location_lat, stage.start_location_lon), (float) stage.start_location_radius,
                                    getPaint(stage.start_location_color, 0, Style.FILL),
                                    getPaint(stage.start_location_stroke_color, (int) stage.start_location_stroke_width, Style.STROKE)
                            );

                            ActiveCircles.add(circle);
                            builder.include(new com.google.android.gms.maps.model.LatLng(stage.start_location_lat, stage.start_location_lon));
                            shapeLayer.layers.add(0, circle);
                        }
                    }
                    continue;
                }

                // Active stages (state 1) show their own shapes, plus the safe area for type 5 and
                // the finish circle for finish types 2 to 5.
                if (stage.state == 1) {

                    for (int i = 0; i < stage.Shapes.size(); i++) {
                        DataClasses.MapShape sh = stage.Shapes.get(i);
                        switch (sh.type) {
                            case 0: //Circle
                                // A circle shape needs at least three values; shorter lists are
                                // skipped.
                                if (sh.Points.size() > 2) {
                                    Circle circle = new Circle(new LatLong(sh.Points.get(0), sh.Points.get(1)),
                                            sh.Points.get(2).floatValue(),
                                            getPaint(sh.fill_color, 0, Style.FILL),
                                            getPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE)
                                    );
                                    ActiveCircles.add(circle);
                                    builder.include(new com.google.android.gms.maps.model.LatLng(sh.Points.get(0), sh.Points.get(1)));
                                    shapeLayer.layers.add(0, circle);
                                }
                                break;
                            case 1: //Line
                                Polyline polyline = new Polyline(Utils.createPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE), AndroidGraphicFactory.INSTANCE);
                                polyline.setPoints(sh.GetCoords2());
                                ActiveLines.add(polyline);
                                shapeLayer.layers.add(0, polyline);
                                break;

                            case 2: //Polygon
                                Polygon polygon = new Polygon(
                                        Utils.createPaint(sh.fill_color, 0, Style.FILL),
                                        Utils.createPaint(sh.stroke_color, (int) sh.stroke_width, Style.STROKE),
                                        AndroidGraphicFactory.INSTANCE);
                                polygon.setPoints(sh.GetCoords2());
                                ActivePolygons.add(polygon);
                                shapeLayer.layers.add(0, polygon);
                                break;
                        }
                    }
                    if (stage.type == 5) {
                        // Type 5 stages are StageSafeData, whose safe location and radius become
                        // an extra circle.
                        DataClasses.StageSafeData s = (DataClasses.StageSafeData) stage;


                        Circle circle = new Circle(new LatLong(s.SafeLocation.lat, s.SafeLocation.lon),
                                (float) s.SafeRadius,
                                getPaint(s.safe_location_color, 0, Style.FILL),
                                getPaint(s.safe_location_stroke_color, (int) s.safe_location_stroke_width, Style.STROKE)
                        );

                        ActiveCircles.add(circle);
                        builder.include(new com.google.android.gms.maps.model.LatLng(s.SafeLocation.lat, s.SafeLocation.lon));
                        shapeLayer.layers.add(0, circle);

                    }
                    if (stage.finish_type == 2 || stage.finish_type == 3 || stage.finish_type == 4 || stage.finish_type == 5) {

                        Circle circle = new Circle(new LatLong(stage.finish_location_lat, stage.finish_location_lon),
                                (float) stage.finish_location_radius,
                                getPaint(stage.finish_location_color, 0, Style.FILL),
                                getPaint(stage.finish_location_stroke_color, (int) stage.finish_location_stroke_width, Style.STROKE)
                        );
                        ActiveCircles.add(circle);
                        builder.include(new com.google.android.gms.maps.model.LatLng(stage.finish_location_lat, stage.finish_location_lon));
                        shapeLayer.layers.add(0, circle);

                    }
                }
                // Type-specific point markers follow: types 6 and 1 cast to their subclass, and
                // any other type in state 1 draws its plain points.
                if (stage.type == 6) {
                    DataClasses.StageGonkaData s = (DataClasses.StageGonkaData) stage;
                    if (s.state == 1) {
                        for (int ig = 0; ig < s.Points.size(); ig++) {
                            DataClasses.GonkaLocation p = s.Points.get(ig);
                            // Points taken pt_max_takes times or more are hidden.
                            if (p.TimesTaken < s.pt_max_takes) {
                                LatLong g_point = new LatLong(p.lat, p.lon);
                                TextView text = new TextView(getActivity());
                                Drawable drawable;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    drawable = getActivity().getDrawable(R.drawable.gonka_marker);
                                } else {
                                    drawable = getResources().getDrawable(R.drawable.gonka_marker);
                                }
                                Utils.setBackground(text, drawable);
                                text.setGravity(Gravity.CENTER);
                                // Fixed 264 px square marker, tinted below by the point's GetState
                                // value with a multiply filter.
                                text.setWidth(264);
                                text.setHeight(264);
                                text.setTextSize(15);
                                text.setTextColor(Color.BLACK);

                                switch (p.GetState()) {
                                    case 1: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_1), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 2: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_2), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 3: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_3), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 4: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_4), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;

                                    case 0: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_0), PorterDuff.Mode.MULTIPLY);
                                    }
                                }
                                // The label falls by 10 per take: TimesTaken 3 shows "70".
                                text.setText(Integer.toString(100 - p.TimesTaken * 10));

                                Bitmap b = Utils.viewToForgeBitmap(text);
                                // Zero offsets center this marker on the point.
                                Marker marker = new Marker(g_point, b, 0, 0);
                                shapeLayer.layers.add(marker);

                                // Only unscored points get an outline circle; its fill color is 0,
                                // fully transparent, so only the stroke shows.
                                if (p.Score == 0) {
                                    Circle circle = new Circle(g_point, s.pt_radius,
                                            getPaint(Color.alpha(0), 0, Style.FILL),
                                            getPaint(s.pt_color, s.pt_stroke, Style.STROKE)
                                    );
                                    ActiveCircles.add(circle);
                                    shapeLayer.layers.add(0, circle);
                                }
                                builder.include(new com.google.android.gms.maps.model.LatLng(p.lat, p.lon));
                                ActiveMarkers.add(marker);
                            }
                        }
                    }
                } else if (stage.type == 1) {
                    DataClasses.StageOZData stoz = (DataClasses.StageOZData) stage;
                    if (stoz.state == 1) {
                        for (int ig = 0; ig < stoz.Points.size(); ig++) {
                            DataClasses.IDOZLocation p = stoz.Points.get(ig);
                            // A point is drawn only when it is marked ShowOnMap, its dependencies
                            // are met, its State is not 4, it is not an "fb" quest already started
                            // (State above 0), and, when the stage allows retaking, it is not a
                            // started point with a quest.
                            if (p.ShowOnMap && !(p.quest.equals("fb") && p.State > 0) && p.State != 4 && !(stoz.allow_retake_quest && !p.quest.isEmpty() && p.State > 0) && p.DependenciesOk(stoz)) {
                                LatLong g_point = new LatLong(p.lat, p.lon);
                                TextView text = new TextView(getActivity());
                                Drawable drawable;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    drawable = getActivity().getDrawable(R.drawable.balloon_overlay_unfocused);
                                } else {
                                    drawable = getResources().getDrawable(R.drawable.balloon_overlay_unfocused);
                                }
                                Utils.setBackground(text, drawable);

                                text.setGravity(Gravity.CENTER);
                                text.setMaxEms(20);
                                text.setTextSize(15);
                                text.setTextColor(Color.BLACK);

                                // The balloon is tinted by the point's State with a multiply
                                // filter; values outside 0 to 4 leave it untinted.
                                switch (p.State) {
                                    case 1: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_1), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 2: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_2), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 3: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_3), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;
                                    case 4: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_4), PorterDuff.Mode.MULTIPLY);
                                    }
                                    break;

                                    case 0: {
                                        text.getBackground().setColorFilter(getResources().getColor(R.color.oz_state_0), PorterDuff.Mode.MULTIPLY);
                                    }
                                }
                                text.setText(p.title);

                                Bitmap b = Utils.viewToForgeBitmap(text);
                                // With take_by_entering on and orderly_fashion off, only the
                                // circle is drawn and the title marker is left out; the point
                                // still counts toward the bounds.
                                if (!stoz.take_by_entering || stoz.orderly_fashion) {
                                    Marker marker = new Marker(g_point, b, 0, -b.getHeight() / 2);
                                    shapeLayer.layers.add(marker);
                                    ActiveMarkers.add(marker);
                                }


                                // The radius is the point's questDistance, or the stage's
                                // oz_radius when that is 0, so 0 and 25 give 25 m; with both 0 no
                                // circle is drawn.
                                if (p.questDistance != 0 || stoz.oz_radius != 0) {


                                    Circle circle = new Circle(g_point, p.questDistance == 0 ? stoz.oz_radius : p.questDistance,
                                            getPaint(stoz.oz_color, 0, Style.FILL),
                                            getPaint(stoz.oz_stroke_color, stoz.oz_stroke_width, Style.STROKE)
                                    );
                                    ActiveCircles.add(circle);
                                    shapeLayer.layers.add(0, circle);
                                }
                                builder.include(new com.google.android.gms.maps.model.LatLng(p.lat, p.lon));
                            }
                        }

                    }
                } else if (stage.state == 1) {
                    // Reached by other stage types in state 1, since state 0 stages were skipped
                    // above; their points become title balloons like the global points.
                    if (stage.Points != null) {
                        for (int ig = 0; ig < stage.Points.size(); ig++) {
                            DataClasses.IDLocation p = stage.Points.get(ig);

                            LatLong g_point = new LatLong(p.lat, p.lon);
                            TextView text = new TextView(getActivity());
                            Drawable drawable;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawable = getActivity().getDrawable(R.drawable.balloon_overlay_unfocused);
                            } else {
                                drawable = getResources().getDrawable(R.drawable.balloon_overlay_unfocused);
                            }
                            Utils.setBackground(text, drawable);

                            text.setGravity(Gravity.CENTER);
                            text.setMaxEms(20);
                            text.setTextSize(15);
                            text.setTextColor(Color.BLACK);

                            text.setText(p.title);

                            Bitmap b = Utils.viewToForgeBitmap(text);
                            Marker marker = new Marker(g_point, b, 0, -b.getHeight() / 2);
                            shapeLayer.layers.add(marker);
                            builder.include(new com.google.android.gms.maps.model.LatLng(p.lat, p.lon));
                            ActiveMarkers.add(marker);
                        }
                    }
                }

            }
        }
        // build() throws when nothing was included, and the catch absorbs that, so centering waits
        // for a game with at least one point. The static flag makes this first centering, at zoom
        // 15, happen once per process even across new fragment instances.
        try {
            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            if (!onceIntialized) {
                onceIntialized = true;
                mapView.setCenter(new LatLong(bounds.getCenter().latitude, bounds.getCenter().longitude));
                mapView.setZoomLevel((byte) 15);
            }
        } catch (Exception ex) {
        }
        // Index 1 puts the group just above the tile layer and below the track, player and
        // location layers, on the first call and on every rebuild.
        mapView.getLayerManager().getLayers().add(1, shapeLayer);
        mapView.getLayerManager().redrawLayers();
    }

    private void UpdateLastMarker() {
    }


    /**
     * Callback the host activity must implement; the fragment holds it in mListener between
     * onAttach and onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
