/*
 * Stand-in for fused location's LocationCallback (com.google.android.gms:play-services-location). The fused
 * provider lives in the Google Play services app, which no host here has, so this plain version
 * answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
