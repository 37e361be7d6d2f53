package com.google.android.gms.maps.model;

/** Stand-in for Play services' MarkerOptions: a marker's position (nothing is drawn, so the title is not kept). */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
