/*
 * Static helpers that read and write keyed strings, booleans and ints in one private
 * SharedPreferences file, and a log-out that wipes both that file and the default Realm. Every
 * write uses apply(), so the new value is visible to later reads at once while the disk write
 * happens in the background.
 */
package com.calralor.utility;

import android.content.Context;
import android.content.SharedPreferences;

import io.realm.Realm;

/**
 * The signed-in session (token, refresh token, flags and small values) kept in SharedPreferences.
 */
public class SessionManagement {
    private static final String PREF_NAME = "session";

    private static SharedPreferences getPreferences(Context context) {
        // Going through the application context means any Activity, Service or Application passed
        // in reaches the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setIntValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Forgets the session and the signed-in user's stored data, so the next start shows sign-in.
     */
    public static void logOut(Context context) {
        // This clears the preferences before Realm is touched, so the session is gone even if the
        // Realm deletion below throws.
        getPreferences(context).edit().clear().apply();
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();
        } finally {
            // This is true only when beginTransaction succeeded but deleteAll or commitTransaction
            // threw; that open transaction is rolled back before closing, and after a commit
            // nothing is undone.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // getDefaultInstance counts its opens per thread, so this close balances the get on
            // every path.
            realm.close();
        }
    }
}
