/*
 * A permission callback that only writes an error-level log line when permissions are granted or
 * denied; it ignores the context and the list of denied permissions.
 */
package com.calralor.utility;

import android.content.Context;
import android.util.Log;

import com.nabinbhandari.android.permissions.PermissionHandler;

import java.util.ArrayList;

final class PermissionLoggingHandler extends PermissionHandler {
    public PermissionLoggingHandler() {
    }

    @Override
    public void onGranted() {
        Log.e(Utils.TAG, "aaaaaaaaa: " + "OnGranted Called");
    }

    @Override
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.e(Utils.TAG, "aaaaaaaaa: " + "OnDenied Called");
    }
}
