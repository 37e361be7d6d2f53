/*
 * Builds a bare Notification tied to a fixed channel id, using the channel-aware builder available
 * from Android API 26.
 */
package org.eclipse.paho.android.service;

import android.app.Notification;
import android.content.Context;
import android.os.Build.VERSION_CODES;

import androidx.annotation.RequiresApi;

public class NotificationService {
    public static final String ANDROID_CHANNEL_SERVICE_ID = "com.calralor.ANDROID";
    public static final String ANDROID_CHANNEL_SERVICE_NAME = "Service Notification";

    /**
     * The two-argument Builder constructor taking a channel id exists only from API 26, hence this
     * annotation.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public static Notification notificationForService(Context context) {
        // No title, icon or text is set, so the notification carries only the channel id.
        Notification notification = new Notification.Builder(context, ANDROID_CHANNEL_SERVICE_ID).build();
        return notification;
    }
}
