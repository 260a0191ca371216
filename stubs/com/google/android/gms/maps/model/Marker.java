/*
 * Stand-in for Google Maps' Marker (com.google.android.gms:play-services-maps). The real map needs the
 * Google Play services app, which no host here has, so this plain version keeps what the app
 * gives it (markers, camera moves) and draws no map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable onRemove;
    private LatLng position;
    private Object tag;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off its map. */
    public Marker(LatLng position, Runnable onRemove) {
        this.position = position;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        onRemove.run();
    }
}
