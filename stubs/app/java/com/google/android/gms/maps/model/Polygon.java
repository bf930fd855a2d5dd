package com.google.android.gms.maps.model;

// Stand-in for Google Maps' Polygon (the real one needs Google Play services).

import java.util.List;

public final class Polygon extends MapObject {
    private final PolygonOptions options;

    public Polygon(List<Polygon> owner, PolygonOptions options) {
        super(owner, options.isVisible());
        this.options = options;
    }

    /**
     * Gives the options' own list, whereas the real one gives a copy.
     */
    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }
}
