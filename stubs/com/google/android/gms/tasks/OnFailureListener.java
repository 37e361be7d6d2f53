package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Stand-in for Play services' OnFailureListener. */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
