package com.google.android.gms.maps.model;

// Stand-in for Google Maps' BitmapDescriptorFactory (the real one throws "not initialized"
// without Google Play services).

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
