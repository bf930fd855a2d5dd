package com.google.android.gms.maps;

// Stand-in for Google Maps' CameraUpdate (the real one needs Google Play services): a move of
// the stand-in map's camera to a point, a zoom, or a region fitted into a size in pixels.

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move; a region gets the largest zoom that shows all of it. */
    CameraPosition apply(CameraPosition from) {
        if (position != null) return position;
        if (bounds == null) return new CameraPosition(target, Float.isNaN(zoom) ? from.zoom : zoom, 0, 0);
        double dx = MapView.x(bounds.northeast.longitude) - MapView.x(bounds.southwest.longitude);
        double dy = MapView.y(bounds.southwest.latitude) - MapView.y(bounds.northeast.latitude);
        double fit = Math.min((width - 2 * padding) / (Math.max(dx, 1e-9) * 256), (height - 2 * padding) / (Math.max(dy, 1e-9) * 256));
        return new CameraPosition(bounds.getCenter(), (float) (Math.log(fit) / Math.log(2)), 0, 0);
    }
}
