package com.google.android.gms.maps.model;

// Stand-in for Google Maps' TileOverlay (the real one needs Google Play services): the stand-in
// map draws the tiles its provider gives.

import java.util.List;

public final class TileOverlay extends MapObject {
    public final TileProvider provider;

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        super(owner, options.isVisible());
        provider = options.getTileProvider();
    }
}
