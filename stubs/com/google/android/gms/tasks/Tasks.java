package com.google.android.gms.tasks;

/** Stand-in for Play services' Tasks: makes completed tasks. */
public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
