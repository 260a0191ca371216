/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services-maps). The real map needs the
 * Google Play services app, which no host here has, so this plain version keeps what the app
 * gives it (markers, camera moves) and draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
