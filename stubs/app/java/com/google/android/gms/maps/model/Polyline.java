package com.google.android.gms.maps.model;

// Stand-in for Google Maps' Polyline (the real one needs Google Play services).

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {
    private List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        super(owner, options.isVisible());
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    /** A copy, as the real one gives. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
