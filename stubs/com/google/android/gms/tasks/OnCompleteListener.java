package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Stand-in for Play services' OnCompleteListener. */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
