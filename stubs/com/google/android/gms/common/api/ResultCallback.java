package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

/** Stand-in for Play services' ResultCallback. */
public interface ResultCallback<R extends Result> {
    void onResult(@NonNull R result);
}
