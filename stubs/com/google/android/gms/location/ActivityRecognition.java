package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Play services' ActivityRecognition: the entry to the recognition client. */
public final class ActivityRecognition {

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
