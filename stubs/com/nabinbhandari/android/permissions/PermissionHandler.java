package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stands in for the permissions library's PermissionHandler (com.nabinbhandari.android:permissions,
 * on no registry here): the outcome of Permissions.check.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
