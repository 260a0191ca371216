/*
 * Stand-in for fused location's LocationResult (com.google.android.gms:play-services-location). The fused
 * provider lives in the Google Play services app, which no host here has, so this plain version
 * answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
