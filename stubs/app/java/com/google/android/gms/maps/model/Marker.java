package com.google.android.gms.maps.model;

// Stand-in for Google Maps' Marker (the real one needs Google Play services): it keeps what the
// app sets, and the stand-in map draws its icon at its anchor.

import java.util.List;

public final class Marker extends MapObject {
    private LatLng position;
    private String title;
    /** The stand-in's: what its map draws (no getters in the real API). */
    public BitmapDescriptor icon;
    public float anchorU, anchorV;
    private final float zIndex;
    private boolean infoWindowShown;

    public Marker(List<Marker> owner, MarkerOptions options) {
        super(owner, options.isVisible());
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
