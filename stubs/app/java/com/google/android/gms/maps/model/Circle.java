package com.google.android.gms.maps.model;

// Stand-in for Google Maps' Circle (the real one needs Google Play services).

import java.util.List;

public final class Circle extends MapObject {
    /**
     * Reads its CircleOptions live, whereas the real map copies them on addCircle.
     */
    private final CircleOptions options;

    public Circle(List<Circle> owner, CircleOptions options) {
        super(owner, options.isVisible());
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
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
