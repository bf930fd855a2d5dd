package com.google.android.gms.maps;

// Stand-in for Google Maps' UiSettings (the real one needs Google Play services): it keeps the
// settings; the stand-in map shows no controls.

public final class UiSettings {
    boolean myLocationButtonEnabled, mapToolbarEnabled, zoomControlsEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
