package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' Status: a status code (0 = success, as CommonStatusCodes) and, when
 * the user must act, a resolution to start for a result.
 */
public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent resolution;

    public Status(int statusCode, String statusMessage, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + ", resolution=" + resolution + "}";
    }
}
