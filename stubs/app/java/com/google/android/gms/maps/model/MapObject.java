package com.google.android.gms.maps.model;

// Part of the Google Maps stand-in (the real map needs Google Play services): what every object
// on the stand-in map shares. Not in the real API.

import java.util.List;

abstract class MapObject {
    private final List<?> owner;
    private Object tag;
    boolean visible;

    MapObject(List<?> owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    /** Takes it off the map. */
    public void remove() {
        owner.remove(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
