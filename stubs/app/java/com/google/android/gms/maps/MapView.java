package com.google.android.gms.maps;

// Stand-in for Google Maps' MapView (the real one renders through Google Play services, which
// these machines lack, and its getMapAsync never calls back): getMapAsync hands over a GoogleMap
// stand-in on the main thread, and the view draws what that map keeps, plainly: overlay tiles,
// polygons, polylines, visible circles and marker icons on a blank ground, projected as a web
// map (256-pixel tiles) around the camera.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * These lifecycle calls do nothing here, but the real MapView must be given them, starting
     * with onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Web-map x and y of a longitude and latitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double scale() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom);
    }

    private float sx(LatLng p) {
        return (float) ((x(p.longitude) - x(map.getCameraPosition().target.longitude)) * scale() + getWidth() / 2.0);
    }

    private float sy(LatLng p) {
        return (float) ((y(p.latitude) - y(map.getCameraPosition().target.latitude)) * scale() + getHeight() / 2.0);
    }

    private Path path(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) path.moveTo(sx(points.get(i)), sy(points.get(i)));
            else path.lineTo(sx(points.get(i)), sy(points.get(i)));
        }
        if (close) path.close();
        return path;
    }

    private void fillAndStroke(Canvas canvas, Path path, int fill, int stroke, float width) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(stroke);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
        int zoom = Math.round(map.getCameraPosition().zoom);
        double tiles = Math.pow(2, zoom), size = scale() / tiles;
        for (TileOverlay overlay : new ArrayList<>(map.tileOverlays)) {
            if (!overlay.isVisible()) continue;
            double left = x(map.getCameraPosition().target.longitude) * tiles - getWidth() / 2.0 / size;
            double top = y(map.getCameraPosition().target.latitude) * tiles - getHeight() / 2.0 / size;
            for (int tx = (int) Math.floor(left); tx < left + getWidth() / size; tx++)
                for (int ty = (int) Math.floor(top); ty < top + getHeight() / size; ty++) {
                    Tile tile = overlay.provider.getTile(tx, ty, zoom);
                    if (tile == null || tile.data == null) continue;
                    Bitmap b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    if (b != null) canvas.drawBitmap(b, null, new android.graphics.RectF((float) ((tx - left) * size),
                            (float) ((ty - top) * size), (float) ((tx + 1 - left) * size), (float) ((ty + 1 - top) * size)), null);
                }
        }
        for (Polygon p : new ArrayList<>(map.polygons))
            if (p.isVisible()) fillAndStroke(canvas, path(p.getPoints(), true), p.getFillColor(), p.getStrokeColor(), p.getStrokeWidth());
        for (Circle c : new ArrayList<>(map.circles)) {
            if (!c.isVisible()) continue;
            double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(c.getCenter().latitude)) / scale();
            Path path = new Path();
            path.addCircle(sx(c.getCenter()), sy(c.getCenter()), (float) (c.getRadius() / metersPerPixel), Path.Direction.CW);
            fillAndStroke(canvas, path, c.getFillColor(), c.getStrokeColor(), c.getStrokeWidth());
        }
        for (Polyline l : new ArrayList<>(map.polylines)) {
            if (!l.isVisible()) continue;
            fillAndStroke(canvas, path(l.getPoints(), false), Color.TRANSPARENT, l.getColor(), l.getWidth());
        }
        // Markers are drawn in the order they were added and zIndex is ignored, whereas the real
        // map orders drawing by zIndex.
        for (Marker m : new ArrayList<>(map.markers)) {
            if (!m.isVisible()) continue;
            if (m.icon == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(sx(m.getPosition()), sy(m.getPosition()), 12, paint);
            } else {
                Bitmap b = m.icon.bitmap;
                canvas.drawBitmap(b, sx(m.getPosition()) - m.anchorU * b.getWidth(), sy(m.getPosition()) - m.anchorV * b.getHeight(), null);
            }
        }
    }
}
