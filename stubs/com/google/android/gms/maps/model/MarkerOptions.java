/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms:play-services-maps). The real map needs the
 * Google Play services app, which no host here has, so this plain version keeps what the app
 * gives it (markers, camera moves) and draws no map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
