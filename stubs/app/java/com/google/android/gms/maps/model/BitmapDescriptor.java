package com.google.android.gms.maps.model;

// Stand-in for Google Maps' BitmapDescriptor (the real one needs Google Play services, which
// these machines lack): it keeps the bitmap that the stand-in map draws.

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
