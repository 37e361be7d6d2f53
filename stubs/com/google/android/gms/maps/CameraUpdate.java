package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Play services' CameraUpdate: a change of the camera's target and/or zoom. */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    /** A null target or a NaN zoom keeps the camera's current one. */
    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(target != null ? target : position.target, Float.isNaN(zoom) ? position.zoom : zoom);
    }
}
