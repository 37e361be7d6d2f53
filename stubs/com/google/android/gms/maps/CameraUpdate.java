package com.google.android.gms.maps;

/** Stand-in for Play services' CameraUpdate: a change of the camera, which the stand-in map does not keep. */
public final class CameraUpdate {

    CameraUpdate() {
    }
}
