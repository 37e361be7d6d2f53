package com.moko.support.log;

import android.util.Log;

/**
 * Stands in for the MOKO beacon SDK's LogModule: writes to the Android log.
 */
public class LogModule {
    private static final String TAG = "MokoSupport";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
