/*
 * Shows the current game on a MapView: the player's recorded track, game-wide points and shapes,
 * per-stage zones and markers, and markers for networked players. A receiver registered in
 * onCreateView for "localMessage" intents switches on the "message" extra to extend the track,
 * move the camera, redraw every game object through PutPoints, refresh player markers through
 * PutPlayers, or show or hide the quest capture button. onMapReady must run before these paths do
 * anything: it sets map, builds the icon descriptors and the ClusterManager that PutPoints and
 * PutPlayers use, then draws everything. Stage markers are ClusterMarker items drawn by a
 * customised DefaultClusterRenderer, while global points and player markers are plain map markers
 * kept in their own lists so they can be removed on redraw.
 */
package eu.fenririo.blackbox.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.QuestUtils;
import eu.fenririo.blackbox.utils.Utils;
import eu.fenririo.blackbox.utils.ViewGroupUtils;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener, GoogleMap.OnPolygonClickListener{
	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;
	/**
	 * Created once per fragment in onCreateView; the lifecycle overrides below forward to it, so
	 * they rely on onCreateView having run first.
	 */
	MapView mapView;
	/**
	 * Null until onMapReady delivers the map; the receiver and UpdateLastMarker return early while
	 * it is null.
	 */
	GoogleMap map;
	/**
	 * Track polyline built in onMapReady from AppData.drawingTrack and extended point by point by
	 * "location" messages.
	 */
	Polyline line;
	/**
	 * Marker last clicked by the user; its title is refreshed on each "updateStages" message and
	 * reset to null when a new map is ready.
	 */
	Marker lastMarker;
	/**
	 * Static, so the automatic fit of the camera to the game's bounds in PutPoints happens only
	 * once per process, not once per fragment instance.
	 */
	static boolean onceIntialized = false;
	/**
	 * Set by the my-location button; cleared by user gestures, marker clicks and updateLocationUI.
	 * While true, each location update recentres the camera.
	 */
	boolean followCurrentLocation = false;
	/**
	 * Descriptors built in onMapReady and reused by PutPoints and the receiver; golf icons swap on
	 * IsDone, bannedIcon marks banned golf points.
	 */
	BitmapDescriptor golfIcon, golfIconCompleted, bannedIcon, transparent;
	/**
	 * Grey pin icon tinted with the color resources oz_state_0 to oz_state_4, one descriptor per
	 * state.
	 */
	BitmapDescriptor oz_state_0;
	BitmapDescriptor oz_state_1;
	BitmapDescriptor oz_state_2;
	BitmapDescriptor oz_state_3;
	BitmapDescriptor oz_state_4;
	/**
	 * Check icon tinted with the same five state colors; PutPoints picks one by an OZ point's
	 * State 0 to 4.
	 */
	BitmapDescriptor oz_quest_0;
	BitmapDescriptor oz_quest_1;
	BitmapDescriptor oz_quest_2;
	BitmapDescriptor oz_quest_3;
	BitmapDescriptor oz_quest_4;
	BitmapDescriptor oz_fb;
	/**
	 * Cluster items currently added to mClusterManager; PutPoints removes every one from the
	 * manager before rebuilding.
	 */
	List<ClusterMarker> ActiveMarkers = new ArrayList<>();
	/**
	 * Plain markers for the game's global points, removed from the map on each redraw.
	 */
	List<Marker> ActiveMarkers2 = new ArrayList<>();
	List<Polyline> ActiveLines = new ArrayList<>();
	List<Polygon> ActivePolygons = new ArrayList<>();
	/**
	 * Also holds the stage start, finish and safe zone circles and the hidden circles attached to
	 * cluster items.
	 */
	List<Circle> ActiveCircles = new ArrayList<>();
	/**
	 * Markers of networked players, each tagged with its AppData.NetworkedPlayer so PutPlayers can
	 * find it by identity.
	 */
	List<Marker> ActiveNetworkPlayers = new ArrayList<>();
	/**
	 * Shows the last location's speed in km/h, truncated to a whole number.
	 */
	TextView speed;
    private ClusterManager<ClusterMarker> mClusterManager;
	private ClusterRenderer<ClusterItem> mClusterRenderer;
    ImageButton captureButton;
	/**
	 * Static pair read by the capture button and cleared together by the location handler once the
	 * player leaves the point's radius or the point's State is no longer 0.
	 */
	public static DataClasses.StageOZData currentPhotoStage = null;
	public static DataClasses.IDOZLocation currentPhotoLocation = null;

	public MapFragment() {
	}

	/**
	 * Stores the two strings in the argument bundle, so they come back in onCreate after the
	 * fragment is recreated.
	 */
	public static MapFragment newInstance(String param1, String param2) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MapView keeps its own state in the same bundle.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
	    // The camera is saved into the static savedPosition before the map is cleared, so a later
	    // onMapReady can restore it when a fresh map starts zoomed out.
	    if (map != null) {
            savedPosition=map.getCameraPosition();
        }
		if (map != null) {
			map.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}

		// Undoes the registration made in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
			mMessageReceiver);
		super.onDestroy();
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
		// MapView needs its lifecycle calls forwarded to keep rendering and tracking.
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * Static so it outlives this instance; read in onMapReady to restore the view on the next map.
	 */
	public static CameraPosition savedPosition;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * Handles every local broadcast with action "localMessage"; the "message" extra selects the
	 * branch and unknown values are ignored.
	 */
	private BroadcastReceiver  mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages arriving before onMapReady are dropped, since every branch draws on the
			// map.
			if (map == null) {
				return;
			}
			// Without this check the equals chain below would throw on an intent lacking the
			// extra.
			if (intent.getStringExtra("message") == null) return;
			if (intent.getStringExtra("message").equals("location")) {
				Location lastLocation = AppData.get().lastLocation;
				// getSpeed is in m/s and 3.6 converts to km/h, then the cast truncates: 5.0 m/s
				// shows "18", 4.9 m/s shows "17". The text updates even when no track line exists
				// yet.
				speed.setText(lastLocation == null ? "0" : "" + (int) (lastLocation.getSpeed() * 3.6));
				if (lastLocation == null) return;
				if (line == null) return;
				LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				// The point list is edited and written back with setPoints, because the polyline
				// only redraws when its points are set.
				List<LatLng> list = line.getPoints();
				// only extend the track once the position moved at least 10 m
				boolean addPoint = true;
				// An empty track always takes the first point. Otherwise, with the last point 8 m
				// away nothing is added, and at 12 m the new position is appended.
				if (list.size() > 0) {
					LatLng c =list.get(list.size() - 1);
					float[] distance = {0};
					Location.distanceBetween(c.latitude, c.longitude, latLng.latitude, latLng.longitude, distance);
					addPoint=!(distance[0] < 10);
				}
				if (addPoint) {
					list.add(latLng);
					line.setPoints(list);
				}
				if (followCurrentLocation) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
					// choppyMapCamera makes the camera jump instead of animating to the new
					// position.
					if (AppData.get().choppyMapCamera)
						map.moveCamera(cameraUpdate);
					else
						map.animateCamera(cameraUpdate);
				}
				if (currentPhotoLocation != null) {
					DataClasses.IDOZLocation loc = currentPhotoLocation;
					// The capture radius is the point's own questDistance when nonzero, else the
					// stage's oz_radius: questDistance 0 with oz_radius 30 gives 30, questDistance
					// 50 gives 50.
					double r = loc.questDistance == 0 ? currentPhotoStage.oz_radius : loc.questDistance;
					if (Utils.meterDistanceBetweenPoints(
						loc.lat,
						loc.lon,
						latLng.latitude,
						latLng.longitude) > r || loc.State != 0) {
						// Leaving the radius or a point that has left State 0 ends the photo
						// opportunity; the button is hidden again.
						currentPhotoLocation = null;
						currentPhotoStage = null;
						UpdateQuestButton();
					}
				}
			} else if (intent.getStringExtra("message").equals("updateStages")) {
				// Refreshes the open marker's title, retints golf holes by IsDone, then redraws
				// everything from the current game.
				UpdateLastMarker();

				if (ActiveMarkers != null) {
					for (int i = 0; i < ActiveMarkers.size(); i++) {
						// Only golf hole items get a tag in PutPoints, so the other items return
						// null and are skipped.
						DataClasses.IDGolfLocation tag = (DataClasses.IDGolfLocation) ActiveMarkers.get(i).getTag();
						if (tag != null) {
							ActiveMarkers.get(i).setIcon(tag.IsDone ? golfIconCompleted : golfIcon);
						}
					}
				}

				// PutPoints rebuilds ActiveMarkers, so the icon changes just made apply to items
				// that are about to be replaced.
				PutPoints(AppData.get().currentGame);
			} else if (intent.getStringExtra("message").equals("updateGame")) {
				PutPoints(AppData.get().currentGame);
			} else if (intent.getStringExtra("message").equals("photo_changed")) {
			    PutPoints(AppData.get().currentGame);
            } else if (intent.getStringExtra("message").equals("questButton")) {
                UpdateQuestButton();
            } else if (intent.getStringExtra("message").equals("update_network_players")) {
            	// A missing "icon" extra gives 0, which makes PutPlayers refresh only players
            	// flagged with got_update.
            	int icon = intent.getIntExtra("icon", 0);
            	PutPlayers(icon);
			} else if (intent.getStringExtra("message").equals("remove_network_players")) {
				// Each marker is removed from the map, then from the list, until the list is
				// empty.
				while(ActiveNetworkPlayers.size() > 0) {
					ActiveNetworkPlayers.get(0).remove();
					ActiveNetworkPlayers.remove(ActiveNetworkPlayers.get(0));
				}
			}  else if (intent.getStringExtra("message").equals("loggedOut")
				|| intent.getStringExtra("message").equals("loggedOutForced")) {
				// Logging out, forced or not, clears player markers the same way.
				while(ActiveNetworkPlayers.size() > 0) {
					ActiveNetworkPlayers.get(0).remove();
					ActiveNetworkPlayers.remove(ActiveNetworkPlayers.get(0));
				}
			}
		}
	};

	/**
	 * Visible only while a photo location is set; the "fb" quest shows the fb image and any other
	 * quest shows the check image.
	 */
	private void UpdateQuestButton() {
	    if (currentPhotoLocation != null) {
	        captureButton.setVisibility(View.VISIBLE);
	        if (currentPhotoLocation.quest.equals("fb")) {
                captureButton.setImageResource(R.drawable.fb_oem);
            } else {
                captureButton.setImageResource(R.drawable.check_oem);
            }
        } else {
	        captureButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Locks AppData so the player table cannot change while markers are created or moved from it.
	 */
	private void PutPlayers(int icon) {
		synchronized (AppData.get()) {
			for (AppData.NetworkedPlayer pl : AppData.get().NetworkedPlayers.values()) {
				// Players with color 0 get no marker at all.
				if (pl.color == 0) {
					continue;
				}
				// A player is skipped unless it got an update or its icon matches a nonzero icon
				// argument. With icon 0 only updated players are handled; with icon 7, every
				// player using icon 7 is redrawn and the others only if updated.
				if (!pl.got_update
					&& (icon != pl.icon || icon == 0)) continue;

				Marker marker=null;
				// Linear search by reference, matching the tag set when the marker was created.
				for (int i = 0; i < ActiveNetworkPlayers.size(); ++i) {
					if (ActiveNetworkPlayers.get(i).getTag() == pl) {
						marker = ActiveNetworkPlayers.get(i);
						break;
					}
				}
				LatLng latLng = new LatLng(pl.lat, pl.lon);
				if (marker == null) {
					// New marker with the tinted icon, centred on the position and tagged with the
					// player for later lookups.
					marker = map.addMarker(new MarkerOptions().position(latLng).title(pl.name));
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(
						getPaintedBitmap(AppData.get().NetworkedIcons.GetIcon(pl.icon), pl.color)));
					marker.setAnchor(0.5f, 0.5f);
					marker.setTag(pl);
					ActiveNetworkPlayers.add(marker);
				}
				// Online players are repainted only when they come back from offline or their icon
				// was the one in the message; offline players are always repainted with the
				// crossed-out icon.
				if (pl.is_online)
				{
					if (pl.was_offline || (icon == pl.icon && icon != 0)) {
						// Clearing was_offline keeps the next update from repainting the same icon
						// again.
						pl.was_offline = false;
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(
							getPaintedBitmap(AppData.get().NetworkedIcons.GetIcon(pl.icon), pl.color)));
					}
				} else {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(
						getPaintedBitmap(AppData.get().NetworkedIcons.GetIcon(pl.icon), pl.color, true)));
				}
				marker.setPosition(latLng);
				// Marks the data as consumed, so the next PutPlayers(0) skips this player until
				// new data arrives.
				pl.got_update = false;
			}
			// Re-runs clustering under the same lock so the cluster view reflects the changes.
			mClusterManager.cluster();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View result = inflater.inflate(R.layout.fragment_map, container, false);
        captureButton =(ImageButton) result.findViewById(R.id.captureButton);
        // Hidden until UpdateQuestButton finds a current photo location.
        captureButton.setVisibility(View.GONE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPhotoLocation != null) {
                    // Runs the quest for the point and stage the location handler left set.
                    QuestUtils.DoQuest(currentPhotoLocation, currentPhotoStage);
                } else {
                	Utils.ShowToast("No current photo location");
				}
            }
        });

		speed =(TextView) result.findViewById(R.id.speed);
		// Same km/h conversion as the location handler, so the field is filled before the first
		// broadcast arrives.
		speed.setText(AppData.get().lastLocation == null ? "0" : "" + (int) (AppData.get().lastLocation.getSpeed() * 3.6));
		View v = result.findViewById(R.id.mapView);
		// Each fragment has its own MapView, destroyed with it. A view made again by the same
		// fragment reuses them and calls onMapReady directly to redraw. If the async map has not
		// arrived yet, map is still null and onMapReady returns at once.
		if (mapView == null) {
			mapView = new MapView(getContext());

			// The saved state is handed to the new MapView, which restores its own state from it.
			mapView.onCreate(savedInstanceState);

			// The map arrives later through onMapReady; until then map stays null.
			mapView.getMapAsync(this);
		} else {
			onMapReady(map);
		}
		ViewGroupUtils.replaceView(v, mapView);
		// Registered on each view creation and removed in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			mMessageReceiver, new IntentFilter("localMessage"));

        // Reflects a photo location that may have been set while no view existed.
        UpdateQuestButton();
		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; any other host fails at attach time with
		// a RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
    public void onStart() {
        super.onStart();

		mapView.onStart();
    }

	@Override
	public void onStop() {
		// The MapView is stopped before the fragment's own stop.
		mapView.onStop();
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Returns true only if fine location is already granted; otherwise it asks with request code 1
	 * and returns the current flag. The answer arrives later in onRequestPermissionsResult.
	 */
	private boolean getLocationPermission() {
	/*
   * Request location permission, so that we can get the location of the
   * device. The result of the permission request is handled by a callback,
   * onRequestPermissionsResult.
   */
		if (ContextCompat.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED) {
			mLocationPermissionGranted = true;
		} else {
			ActivityCompat.requestPermissions(getActivity(),
				new String[]{android.Manifest.permission
					.ACCESS_FINE_LOCATION},
				1);
		}
		return mLocationPermissionGranted;
	}

	boolean mLocationPermissionGranted = false;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// The flag is reset first, so only a grant for request code 1 with a granted first result
		// leaves it true; an empty result array counts as denied.
		mLocationPermissionGranted = false;
		if (requestCode == 1) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
				mLocationPermissionGranted = true;
			}
		}
		// Re-applies the map's location settings with the new answer.
		updateLocationUI();
	}

	/**
	 * Does nothing before the map exists. With permission it enables the my-location layer, button
	 * and toolbar and installs this fragment's listeners; without it the layer and button are
	 * turned off. Zoom controls are enabled either way.
	 */
	private void updateLocationUI() {
		if (map == null) {
			return;
		}
		try {
			// The flag short-circuits, so permission is only re-checked or requested while it is
			// false.
			if (mLocationPermissionGranted || getLocationPermission()) {
				map.setMyLocationEnabled(true);
				map.getUiSettings().setMyLocationButtonEnabled(true);

				map.getUiSettings().setMapToolbarEnabled(true);
				map.setOnMyLocationButtonClickListener(this);
				map.setOnCameraMoveStartedListener(this);
				followCurrentLocation = false;
				// onMapReady calls this after registering mClusterManager for marker clicks, so
				// with permission granted this fragment's onMarkerClick takes that place.
				map.setOnMarkerClickListener(this);
				map.setOnPolygonClickListener(this);
				map.setOnPolylineClickListener(this);
			} else {
				map.setMyLocationEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
			}
			map.getUiSettings().setZoomControlsEnabled(true);
		} catch (SecurityException e)  {
			Log.e("Exception: %s", e.getMessage());
		}
	}

	/**
	 * Copies the source into a mutable bitmap and redraws the copy onto itself through a
	 * LightingColorFilter that multiplies and adds the same color, leaving the source untouched.
	 */
	public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color){
		Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(),true);
		Paint p = new Paint();
		LightingColorFilter filter = new LightingColorFilter(color, color);
		p.setColorFilter(filter);

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, p);
		return resultBitmap;
	}

	/**
	 * Decodes a resource as if it were made for the default density and scales it to the device's
	 * densityDpi: a 24 px image on a 480 dpi screen decodes to 72 px.
	 */
	Bitmap bitmapFromRaw(int id)
	{
		BitmapFactory.Options myOptions = new BitmapFactory.Options();
		myOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		myOptions.inTargetDensity = AppData.get().ctx.getResources().getDisplayMetrics().densityDpi;
		myOptions.inScaled = true;

		return BitmapFactory.decodeResource(getResources(),
				id, myOptions);
	}

	/**
	 * Takes a color resource id, resolves it through the context and multiplies the icon by it
	 * into a new ARGB_8888 bitmap of the same size. Transparent pixels stay transparent and white
	 * pixels take the full color.
	 */
	Bitmap getPaintedBitmap(BitmapDrawable icon, int color_id)
	{
		final Bitmap coloredMarkerSource = icon.getBitmap();

		final Bitmap bitmap = Bitmap.createBitmap(coloredMarkerSource.getWidth(), coloredMarkerSource.getHeight(),
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		// tint the bitmap with the given color resource
		final Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), color_id), PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(icon.getBitmap(), 0, 0, paint);
		return bitmap;
	}

	Bitmap getPaintedBitmap(Bitmap icon, int color) {
		// Online overload: no offline cross.
		return getPaintedBitmap(icon, color, false);
	}

	/**
	 * Here color is an ARGB value, not a resource id. The icon's density is copied onto the bitmap
	 * and canvas so the tinted copy keeps the icon's scale on the map.
	 */
	Bitmap getPaintedBitmap(Bitmap icon, int color, boolean network_offline)
	{
		final Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(),
			Bitmap.Config.ARGB_8888);
		bitmap.setDensity(icon.getDensity());
		final Canvas canvas = new Canvas(bitmap);
		canvas.setDensity(icon.getDensity());
		// tint the bitmap with the given color
		final Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(icon, 0, 0, paint);

		// Offline players get two red 3 px diagonals from corner to corner, forming an X over the
		// icon.
		if (network_offline) {
			Paint offline_paint = new Paint();
			offline_paint.setColor(Color.RED);
			offline_paint.setStrokeWidth(3);
			canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight(), offline_paint);
			canvas.drawLine(canvas.getWidth(),0,0,canvas.getHeight(),offline_paint);
		}

		return bitmap;
	}


	/**
	 * Returns the bitmap it is given, unchanged.
	 */
	Bitmap rescaleBitmap(Bitmap icon)
	{
		return icon;
	}

	@Override
	public void onMapReady(GoogleMap result) {
		// A fragment destroyed before its map arrived has no activity left to draw for.
		if (result == null || getActivity() == null) return;
		mapView.setAlwaysDrawnWithCacheEnabled(true);
		mapView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
		// The only place map is assigned; after this the receiver stops dropping messages.
		map = result;

		DataClasses.GameData currentGame = AppData.get().currentGame;
		if (currentGame != null) {
			// A zoom limit of 0 in the game data means no limit is set.
			if (currentGame.minZoom != 0) map.setMinZoomPreference(currentGame.minZoom);
			if (currentGame.maxZoom != 0) map.setMaxZoomPreference(currentGame.maxZoom);
		}

		// Markers from a previous map are gone, so the old reference must not be refreshed.
		lastMarker = null;

		// The track is copied into a new list before it goes into the polyline; zIndex 100 draws
		// it over shapes with lower z.
		ArrayList<LatLng> latLngList = new ArrayList<>(AppData.get().drawingTrack);
		line = map.addPolyline(new PolylineOptions()
			.width(12)
			.addAll(latLngList).color(Color.parseColor("#05b1fb")).zIndex(100).geodesic(true));

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Icon size is one thirtieth of the shorter screen side: on a 1080 x 2340 display golf
		// icons are 36 px and the banned icon is 72 px.
		int px = Math.min(metrics.heightPixels, metrics.widthPixels) / 30;
		Bitmap golfIconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.golf_icon_blue)).getBitmap(), px, px, false);
		Bitmap golfIconCompletedBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.golf_icon_green)).getBitmap(), px, px, false);
		Bitmap bannedIconBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.red_x)).getBitmap();
		bannedIconBitmap = Bitmap.createScaledBitmap(bannedIconBitmap, 2*px, 2*px, false);

		BitmapDrawable oz_icon = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_map_marker_grey600_24dp);

		// These use the resource-id overload, while the check icons below resolve the color first
		// and use the ARGB overload.
		oz_state_0 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(oz_icon, R.color.oz_state_0));
		oz_state_1 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(oz_icon, R.color.oz_state_1));
		oz_state_2 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(oz_icon, R.color.oz_state_2));
		oz_state_3 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(oz_icon, R.color.oz_state_3));
		oz_state_4 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(oz_icon, R.color.oz_state_4));

		Bitmap checkBitmap = bitmapFromRaw(R.raw.check);

		oz_quest_0 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(checkBitmap, ContextCompat.getColor(getContext(), R.color.oz_state_0)));
		oz_quest_1 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(checkBitmap, ContextCompat.getColor(getContext(), R.color.oz_state_1)));
		oz_quest_2 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(checkBitmap, ContextCompat.getColor(getContext(), R.color.oz_state_2)));
		oz_quest_3 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(checkBitmap, ContextCompat.getColor(getContext(), R.color.oz_state_3)));
		oz_quest_4 = BitmapDescriptorFactory.fromBitmap(getPaintedBitmap(checkBitmap, ContextCompat.getColor(getContext(), R.color.oz_state_4)));

		oz_fb = BitmapDescriptorFactory.fromBitmap(bitmapFromRaw(R.raw.fb));

		transparent = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.transparent)).getBitmap());
		golfIcon = BitmapDescriptorFactory.fromBitmap(golfIconBitmap);
		golfIconCompleted = BitmapDescriptorFactory.fromBitmap(golfIconCompletedBitmap);
		bannedIcon = BitmapDescriptorFactory.fromBitmap(bannedIconBitmap);

		// The renderer applies each item's own icon, anchor and optional z-index. It shows an
		// item's circle when the item is drawn on its own and hides the circles of items merged
		// into a cluster.
		mClusterManager = new ClusterManager<>(getContext(), map);
		mClusterManager.setRenderer(new DefaultClusterRenderer<ClusterMarker>(getContext(), map, mClusterManager) {

			@Override
			protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {
				super.onBeforeClusterItemRendered(item, markerOptions);
				if (item.circle != null) {
					item.circle.setVisible(true);
				}
				markerOptions.icon(item.getIcon());
				markerOptions.anchor(item.anchorX, item.anchorY);
				// z keeps its initial value unless setZIndex was called, and only then is a
				// z-index put on the marker.
				if (item.z != -9381282) markerOptions.zIndex(item.z);
			}

			@Override
			protected void onBeforeClusterRendered(Cluster<ClusterMarker> cluster, MarkerOptions markerOptions) {
				super.onBeforeClusterRendered(cluster, markerOptions);
				for (ClusterMarker m : cluster.getItems()) {
					if (m.circle != null) {
						m.circle.setVisible(false);
					}
				}
			}
		});
		// Camera idle events let the manager re-cluster after zooms and pans; it also receives
		// marker and info window clicks.
		map.setOnCameraIdleListener(mClusterManager);
		map.setOnMarkerClickListener(mClusterManager);
    	map.setOnInfoWindowClickListener(mClusterManager);


		// Game objects are drawn first, then players; icon 0 means only players with pending
		// updates are drawn.
		PutPoints(currentGame);
		PutPlayers(0);
		// Prompt the user for permission.
		updateLocationUI();
		map.addTileOverlay(new TileOverlayOptions().tileProvider(new DataClasses.ResTileProvider()));
		// Runs after PutPoints, so a view already fitted to the game at zoom 8 or more is kept;
		// savedPosition only replaces a view zoomed out further than that.
		if (map.getCameraPosition().zoom < 8) {
			if (savedPosition != null) {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(savedPosition));
			}
		}
	}


	/**
	 * Removes every object drawn by the last call, then rebuilds markers, shapes and zones from
	 * the game while gathering their positions into a bounds builder. The first call in the
	 * process fits the camera to those bounds, and the last step re-clusters.
	 */
	private void PutPoints(DataClasses.GameData currentGame) {
        if (ActiveMarkers != null) {
            for (int i = 0; i < ActiveMarkers.size(); i++) {
                mClusterManager.removeItem(ActiveMarkers.get(i));
            }
            ActiveMarkers.clear();
        }
        if (ActiveMarkers2 != null) {
            for (int i = 0; i < ActiveMarkers2.size(); i++) {
                ActiveMarkers2.get(i).remove();
            }
            ActiveMarkers2.clear();
        }
		if (ActiveLines != null) {
			for (int i = 0; i< ActiveLines.size();i++) {
				ActiveLines.get(i).remove();
			}
			ActiveLines.clear();
		}
		if (ActivePolygons != null) {
			for (int i = 0; i< ActivePolygons.size();i++) {
				ActivePolygons.get(i).remove();
			}
			ActivePolygons.clear();
		}
		if (ActiveCircles != null) {
			for (int i = 0; i< ActiveCircles.size();i++) {
				ActiveCircles.get(i).remove();
			}
			ActiveCircles.clear();
		}
		// Collects positions of everything drawn, plus the player's location, for the first camera
		// fit.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (currentGame != null) {

			// Global points become plain text markers anchored at bottom centre; they are never
			// clustered.
			for (int k = 0; k < currentGame.globalPoints.size(); ++k) {
				DataClasses.IDLocation point = currentGame.globalPoints.get(k);
				LatLng latLng = new LatLng(point.lat, point.lon);
				Marker marker = map.addMarker(new MarkerOptions().position(latLng).title(point.GetTitle()).icon(
	                    BitmapDescriptorFactory.fromBitmap(Utils.MarkerFromText(point.GetTitle(), -1))));
				marker.setAnchor(0.5f, 1);
				builder.include(marker.getPosition());
				ActiveMarkers2.add(marker);
			}
			// Shape types: 0 is a circle whose Points hold lat, lon and radius; 1 a polyline; 2 a
			// polygon. Other types draw nothing. A shape is clickable only when it has a title,
			// and only circles add to the bounds.
			for (int k = 0; k < currentGame.globalShapes.size(); ++k) {
				DataClasses.MapShape shape = currentGame.globalShapes.get(k);
				switch (shape.type) {
					case 0: // circle
						Circle circle = map.addCircle(new CircleOptions()
							.center(new LatLng(shape.Points.get(0), shape.Points.get(1)))
							.radius(shape.Points.get(2))
							.strokeColor(shape.stroke_color)
							.strokeWidth(shape.stroke_width)
							.fillColor(shape.fill_color).clickable(shape.title.length() > 0));
						circle.setTag(shape);
						ActiveCircles.add(circle);
						builder.include(circle.getCenter());
						break;
					case 2: // polygon
						Polygon polygon = map.addPolygon(new PolygonOptions()
							.strokeWidth(shape.stroke_width)
							.addAll(shape.GetCoords())
							.strokeColor(shape.stroke_color)
							.fillColor(shape.fill_color).clickable(shape.title.length() > 0).geodesic(true));
						polygon.setTag(shape);
						ActivePolygons.add(polygon);
						break;
					case 1: // polyline
						Polyline polyline = map.addPolyline(new PolylineOptions()
							.width(shape.stroke_width)
							.addAll(shape.GetCoords())
							.color(shape.stroke_color).clickable(shape.title.length() > 0).geodesic(true));
						polyline.setTag(shape);
						ActiveLines.add(polyline);
						break;
				}
			}
			for (int i = 0; i < currentGame.Stages.size(); ++i) {

				DataClasses.StageData stage = currentGame.Stages.get(i);

				// A stage not yet started shows its start zone only for start types 2 to 5 and
				// once its requirements are complete.
				if (stage.state == 0) {
					if (stage.start_type == 2
							|| stage.start_type == 3
							|| stage.start_type == 4
							|| stage.start_type == 5) {

						if (stage.AreRequirementsComplete(currentGame)) {
							Circle circle =  map.addCircle(new CircleOptions().center(new LatLng(stage.start_location_lat, stage.start_location_lon)).radius(stage.start_location_radius).strokeColor(stage.start_location_stroke_color).strokeWidth(stage.start_location_stroke_width).fillColor(stage.start_location_color));
							ActiveCircles.add(circle);
	                        builder.include(circle.getCenter());
						}
					}
				}

				// Running stages (state 1) show their shapes, a safe zone for type 5 and a finish
				// zone for finish types 2 to 5.
				if (stage.state == 1) {
					for (int k = 0; k < stage.Shapes.size(); ++k) {
						DataClasses.MapShape shape = stage.Shapes.get(k);
						switch (shape.type) {
							case 0: // circle
								// Stage circles need at least three values; shorter data draws
								// nothing.
								if (shape.Points.size() > 2) {
									Circle circle = map.addCircle(new CircleOptions()
										.center(new LatLng(shape.Points.get(0), shape.Points.get(1)))
										.radius(shape.Points.get(2))
										.strokeColor(shape.stroke_color)
										.strokeWidth(shape.stroke_width)
										.fillColor(shape.fill_color).clickable(shape.title.length() > 0));
									circle.setTag(shape);
									ActiveCircles.add(circle);
									builder.include(circle.getCenter());
								}
								break;
							case 2: // polygon
								Polygon polygon = map.addPolygon(new PolygonOptions()
									.strokeWidth(shape.stroke_width)
									.addAll(shape.GetCoords())
									.strokeColor(shape.stroke_color)
									.fillColor(shape.fill_color).clickable(shape.title.length() > 0).geodesic(true));
								polygon.setTag(shape);
								ActivePolygons.add(polygon);
								break;
							case 1: // polyline
								Polyline polyline = map.addPolyline(new PolylineOptions()
									.width(shape.stroke_width)
									.addAll(shape.GetCoords())
									.color(shape.stroke_color).clickable(shape.title.length() > 0).geodesic(true));
								polyline.setTag(shape);
								ActiveLines.add(polyline);
								break;
						}
					}

					if (stage.type == 5) {
						// The cast relies on type 5 stages being StageSafeData.
						DataClasses.StageSafeData ss = (DataClasses.StageSafeData) stage;
						Circle circle = map.addCircle(new CircleOptions()
							.center(new LatLng(ss.SafeLocation.lat, ss.SafeLocation.lon))
							.radius(ss.SafeRadius)
							.strokeColor(ss.safe_location_stroke_color)
							.strokeWidth(ss.safe_location_stroke_width)
							.fillColor(ss.safe_location_color));
						ActiveCircles.add(circle);
						builder.include(circle.getCenter());
					}

					if (stage.finish_type == 2
						|| stage.finish_type == 3
						|| stage.finish_type == 4
						|| stage.finish_type == 5) {
						Circle circle = map.addCircle(new CircleOptions().center(new LatLng(stage.finish_location_lat, stage.finish_location_lon)).radius(stage.finish_location_radius).strokeColor(stage.finish_location_stroke_color).strokeWidth(stage.finish_location_stroke_width).fillColor(stage.finish_location_color));
						ActiveCircles.add(circle);
						builder.include(circle.getCenter());
					}
				}

				// Type 6 stages are StageGonkaData. Points taken pt_max_takes times or more are
				// hidden; the label is 100 minus 10 per take, so TimesTaken 3 shows "70".
				if (stage.type == 6) {
	                DataClasses.StageGonkaData gonka = (DataClasses.StageGonkaData) stage;
					if (gonka.state == 1) {
						for (int j = 0; j < gonka.Points.size(); ++j) {
							DataClasses.GonkaLocation point = gonka.Points.get(j);
							if (point.TimesTaken >= gonka.pt_max_takes) continue;
							LatLng latLng = new LatLng(point.lat, point.lon);

							ClusterMarker marker = new ClusterMarker(latLng, point.GetTitle(), BitmapDescriptorFactory.fromBitmap(Utils.MarkerFromTextGonka(Integer.toString(100 - (point.TimesTaken * 10)), point.GetState())));
							// Points with no score get a transparent-filled radius circle, hidden
							// until the renderer draws the item on its own.
							if (point.Score == 0) {
								Circle circle = map.addCircle(new CircleOptions().center(latLng).radius(gonka.pt_radius).strokeColor(gonka.pt_color).strokeWidth(gonka.pt_stroke).fillColor(Color.alpha(0)));
								ActiveCircles.add(circle);
								marker.circle = circle;
								circle.setVisible(false);
							}
							marker.setAnchor(0.5f, 1);
							builder.include(marker.getPosition());
							mClusterManager.addItem(marker);
							ActiveMarkers.add(marker);
						}
					}
	            } else if (stage.type == 1) {
					// Type 1 stages are StageOZData.
					DataClasses.StageOZData oz = (DataClasses.StageOZData) stage;
					if (oz.state == 1) {
						for (int j = 0; j < oz.Points.size(); ++j) {
							DataClasses.IDOZLocation point = oz.Points.get(j);

	                        // Skipped: points hidden from the map, fb quests past State 0, points
	                        // in State 4, and quest points already past State 0 when the stage
	                        // allows retakes.
	                        if (!point.ShowOnMap || (point.quest.equals("fb") && point.State > 0) || point.State == 4
									|| (oz.allow_retake_quest && !point.quest.isEmpty() && point.State > 0)) continue;
							if (!point.DependenciesOk(oz)) {
							    continue;
	                        }
							LatLng latLng = new LatLng(point.lat, point.lon);

							ClusterMarker marker = new ClusterMarker(latLng, point.GetTitle(), null);
							// Only untaken points get a radius circle, using the same
							// questDistance-or-oz_radius rule as the location handler; when both
							// are 0 there is no circle.
							if (point.State == 0) {
							    if (point.questDistance != 0 || oz.oz_radius != 0) {
	                                Circle circle = map.addCircle(new CircleOptions()
										.center(latLng).radius(point.questDistance == 0 ? oz.oz_radius : point.questDistance)
										.strokeColor(oz.oz_stroke_color).strokeWidth(oz.oz_stroke_width).fillColor(oz.oz_color));
	                                ActiveCircles.add(circle);
	                                marker.circle = circle;
	                                circle.setVisible(false);
	                            }
	                        }
							// When points are taken by entering, in no set order, the marker is
							// transparent, so only the zone circle shows once rendered.
							if (oz.take_by_entering && !oz.orderly_fashion) {
	                            marker.setIcon(transparent);
	                        } else {
	                            // Points without a quest get a text marker coloured by State and
	                            // anchored at the bottom; quest points use centred icons.
	                            if (point.quest.length() == 0) {
	                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(
	                                        Utils.MarkerFromText(point.GetTitle(), point.State)
	                                ));
	                                marker.setAnchor(0.5f, 1);
	                            } else {
	                                if (point.quest.equals("fb")) {
	                                    if (point.State == 0) {
	                                        marker.setIcon(oz_fb);
	                                    }
	                                } else {
	                                    // States outside 0 to 4 get no icon from this switch.
	                                    switch (point.State) {
	                                        case 0:
	                                            marker.setIcon(oz_quest_0);
	                                            break;
	                                        case 1:
	                                            marker.setIcon(oz_quest_1);
	                                            break;
	                                        case 2:
	                                            marker.setIcon(oz_quest_2);
	                                            break;
	                                        case 3:
	                                            marker.setIcon(oz_quest_3);
	                                            break;
	                                        case 4:
	                                            marker.setIcon(oz_quest_4);
	                                            break;
	                                    }
	                                }
	                                marker.setAnchor(0.5f, 0.5f);
	                            }
	                        }
							builder.include(marker.getPosition());
							mClusterManager.addItem(marker);
							ActiveMarkers.add(marker);
						}
					}
				} else {
					// All other stage types show their Points, when present, as text markers for
					// running stages.
					if (stage.state == 1 && stage.Points != null) {
						for (int j = 0; j < stage.Points.size(); ++j) {
							DataClasses.IDLocation point = stage.Points.get(j);
							LatLng latLng = new LatLng(point.lat, point.lon);
							ClusterMarker marker = new ClusterMarker(latLng, point.GetTitle(),
									BitmapDescriptorFactory.fromBitmap(Utils.MarkerFromText(point.GetTitle(), -1)));
							marker.setAnchor(0.5f, 1);
							builder.include(marker.getPosition());
							mClusterManager.addItem(marker);
							ActiveMarkers.add(marker);
						}
					}
				}

				// Type 4 stages are StageGolfData. Holes show only when visible and the stage is
				// running, tagged with their IDGolfLocation so the receiver can retint them.
				if (stage.type == 4) {
					DataClasses.StageGolfData golf = (DataClasses.StageGolfData) stage;

					if (golf.holesVisible && currentGame.Stages.get(i).state == 1) {
						for (int j = 0; j < golf.Points.size(); ++j) {
							DataClasses.IDGolfLocation point = golf.Points.get(j);

							LatLng latLng = new LatLng(point.lat, point.lon);
							ClusterMarker marker = new ClusterMarker(latLng, point.GetTitle(), point.IsDone ? golfIconCompleted : golfIcon);
							marker.setTag(point);
							marker.setAnchor(0.5f, 0.5f);
							builder.include(marker.getPosition());
							mClusterManager.addItem(marker);
							ActiveMarkers.add(marker);
						}
					}
					// Banned points show whenever bansVisible is set, whatever the stage state,
					// and z 10 puts them above other items.
					if (golf.bansVisible) {
						for (int j = 0; j < golf.BannedPoints.size(); ++j) {
							DataClasses.IDLocation point = golf.BannedPoints.get(j);

							LatLng latLng = new LatLng(point.lat, point.lon);
							ClusterMarker marker = new ClusterMarker(latLng, point.GetTitle(), bannedIcon);
							marker.setAnchor(0.5f, 0.5f);
							marker.setZIndex(10);
							builder.include(marker.getPosition());
							mClusterManager.addItem(marker);
							ActiveMarkers.add(marker);
						}
					}
				}
			}
		}
		Location currentLocation = AppData.get().lastLocation;
		// Including the player's position makes the first fit cover the player as well as the
		// game.
		if (currentLocation != null) {
			LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			builder.include(latLng);
		}
		try {
			LatLngBounds bounds = builder.build();
			// Fits the bounds into the full screen size with 50 px padding.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 50);
			if (!onceIntialized) {
				onceIntialized = true;
				map.moveCamera(cameraUpdate);
				// A single point or a tight cluster would zoom in very far, so the view is capped
				// at zoom 15 around the bounds' centre.
				if (map.getCameraPosition().zoom > 15) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15));
				}
			}
		} catch (Exception e) {
			// no points to fit the camera to
		}
		// Applies all added and removed items to the map at once.
		mClusterManager.cluster();
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false lets the map still centre on the location itself.
		followCurrentLocation = true;
		return false;
	}

	/**
	 * Cluster item holding position, title, icon, anchor, optional z and tag, plus an optional
	 * circle the renderer shows or hides with the item. getSnippet returns the title as well.
	 */
	public class ClusterMarker implements ClusterItem {
		ClusterMarker(LatLng _p, String _t, BitmapDescriptor _i) {
			pos = _p;
			title = _t;
			icon = _i;
		}

		private LatLng pos;
		private String title;
		private BitmapDescriptor icon;
		private Object tag;
		public Circle circle;

		/**
		 * The anchor stays 0,0 until setAnchor is called.
		 */
		public float anchorX = 0;
		public float anchorY = 0;

		/**
		 * Left at this value unless setZIndex is called; the renderer then sets no z-index.
		 */
		public int z = -9381282;

		public BitmapDescriptor getIcon() {
			return icon;
		}

		public void setTag(Object _tag) {
			tag = _tag;
		}

		public Object getTag() {
			return tag;
		}

		public void setIcon(BitmapDescriptor icon) {
			this.icon = icon;
		}

		@Override
		public LatLng getPosition() {
			return pos;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getSnippet() {
			return title;
		}

		public void setAnchor(float anchorX, float anchorY) {
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}

		public void setZIndex(int z) {
			this.z = z;
		}
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only user gestures stop following; camera moves made by the app itself keep it.
		if (reason == REASON_GESTURE) {
			followCurrentLocation = false;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Player markers are left to the map's default behaviour without becoming lastMarker.
		if (ActiveNetworkPlayers.contains(marker)) {
			return false;
		}


		// Remembered so "updateStages" can refresh its title; returning false keeps the default
		// info window and centring.
		lastMarker = marker;
		UpdateLastMarker();
		followCurrentLocation = false;
		map.getUiSettings().setMapToolbarEnabled(true);
		return false;
	}

	/**
	 * Re-reads the title from the marker's tag so changed golf data appears; the tag is expected
	 * to be an IDGolfLocation or null. An open info window is shown again so it redraws with the
	 * new title.
	 */
	private void UpdateLastMarker() {
		if (map == null) return;
		if (lastMarker == null) return;
		DataClasses.IDGolfLocation marker_tag = (DataClasses.IDGolfLocation) lastMarker.getTag();
		if (marker_tag != null) {
			lastMarker.setTitle(marker_tag.GetTitle());
			if (lastMarker.isInfoWindowShown()) {
				lastMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Registered in updateLocationUI; a polyline click does nothing.
	 */
	@Override
	public void onPolylineClick(Polyline polyline) {

	}

	/**
	 * Polygon clicks are likewise received and do nothing.
	 */
	@Override
	public void onPolygonClick(Polygon polygon) {

	}
}
