/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms:play-services-maps). The real map needs the
 * Google Play services app, which no host here has, so this plain version keeps what the app
 * gives it (markers, camera moves) and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0f, bounds, padding);
    }
}
