package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Stand-in for Play services' Task: an already completed task. Listeners run on the main looper,
 * as Play services delivers them.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // A failed task throws IllegalStateException here; Play services throws
            // RuntimeExecutionException wrapping the failure.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull final OnCompleteListener<TResult> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    @NonNull
    public Task<TResult> addOnSuccessListener(@NonNull final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            post(() -> listener.onSuccess(result));
        }
        return this;
    }

    @NonNull
    public Task<TResult> addOnFailureListener(@NonNull final OnFailureListener listener) {
        if (exception != null) {
            post(() -> listener.onFailure(exception));
        }
        return this;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
