/*
 * Builds and posts the app's notifications through static helpers, most of which first ask
 * isNotifyValid whether the stored status flag is 1 and the current time falls in a stored window.
 * isNotifyValid reads Meta rows from the default Realm: a status row and zero or more intervals in
 * seconds since midnight. Each show helper builds with Notification.Builder on channel
 * "com.calralor.door" from API 26, and with NotificationCompat.Builder below that. It then posts
 * under an id that decides whether earlier notifications are replaced, and passes title and
 * message to Utils.appendLog. notificationForService supplies the foreground notification for
 * MovementService.
 */
package com.calralor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Meta;
import com.calralor.utility.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;

public class NotificationService {

    /**
     * Returns true only when the status row holds 1 and either no interval rows exist or the
     * current time lies in one of them. With no status row it returns false silently; with any
     * other status it returns false after a Toast. A non-numeric status or interval bound throws
     * NumberFormatException.
     */
    public static boolean isNotifyValid(Context context) {
        Realm realm = Realm.getDefaultInstance();
        // Every Realm read happens inside try because Meta objects are usable only while the
        // instance is open. finally closes it on every exit, including the early return true and
        // any exception.
        try {
        // contains matches the stored key by substring rather than equality; findFirst gives the
        // first matching row or null.
        Meta notificationStatus = realm.where(Meta.class).contains(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_STATUS).findFirst();

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        Log.i("aaaaaaaaaa===", hour + ":" + minute);

        // Seconds since midnight at minute precision, with the current minute's seconds dropped:
        // 14:30 gives 870 minutes, then 52200 seconds.
        int currentTime = (hour * 60) + minute;
        currentTime = currentTime * 60;

        // Stays false unless no interval rows exist, so a status of 1 whose intervals all miss
        // returns false.
        boolean streatus = false;

        if (notificationStatus != null) {

            if (Integer.parseInt(notificationStatus.getMeta_value()) == 1) {
                RealmResults<Meta> intervals = realm.where(Meta.class).contains(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_INTERVAL).findAll();
                // An empty interval list means no time limit, so the status flag alone decides.
                if (intervals.size() > 0) {
                    for (int i=0; i<intervals.size(); i++) {
                        Meta timeInterval = intervals.get(i);

                        // Each interval is stored as "start,end" with both ends inclusive. A value
                        // with fewer than two parts throws ArrayIndexOutOfBoundsException. A span
                        // across midnight is stored with its end on the next day (end + 86400), so
                        // the time is also tried as a time of the next day.
                        String timeArray[] = timeInterval.getMeta_value().split(",");
                        // && binds tighter than ||, so this tests two ranges. With "79200,108000"
                        // (22:00 to 06:00) at 01:00, 3600 misses the first test, but 3600 + 86400
                        // = 90000 passes the second. At 23:00, 82800 passes the first test
                        // directly.
                        if (currentTime >= Integer.parseInt(timeArray[0])
                                && currentTime <= Integer.parseInt(timeArray[1])
                                || currentTime + 86400 >= Integer.parseInt(timeArray[0])
                                && currentTime + 86400 <= Integer.parseInt(timeArray[1])) {

                            return true;
                        }
                    }
                } else {
                   streatus =  true;
                }
            } else {
                // Shown for any status other than 1, each time a gated helper calls this method.
                Toast.makeText(context, "Please allow notification from settings", Toast.LENGTH_LONG).show();
            }
        }
        return streatus;
        } finally {
            realm.close();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    static public Notification notificationForService(Context context) {
        Notification.Builder builder=
                new Notification.Builder(context, "com.calralor.ANDROID")
                        .setPriority(Notification.PRIORITY_MIN);

        return(builder.build());
    }

    /**
     * Posts only when isNotifyValid allows. Tapping opens the caller's intent with
     * FLAG_ACTIVITY_CLEAR_TOP, so an existing copy of the target activity comes forward and the
     * activities above it close.
     */
    public static void showNotification(Intent intent, Context context, String title, String msg) {
        if(isNotifyValid(context)) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // addFlags changes the caller's Intent object itself, so the flag stays set if the
            // caller reuses it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every helper here uses request code 0 with FLAG_UPDATE_CURRENT. When this intent
            // matches one from an earlier notification, the existing PendingIntent is reused with
            // its extras replaced, so the earlier notification then opens with the new extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(context, "com.calralor.door")
                        .setContentIntent(contentIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .build();
                // The id is the current time in milliseconds cut to an int, so calls a millisecond
                // or more apart add separate notifications instead of replacing one.
                mNotificationManager.notify((int) System.currentTimeMillis(), notification);
            } else {
                Notification mBuilder = new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .build();
                // Below API 26 the fixed id 101 makes each call replace the previous notification
                // from this path.
                mNotificationManager.notify(101, mBuilder);
            }
            Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
        }
    }

    /**
     * Like showNotification, but it skips isNotifyValid and posts under the caller's id on both
     * paths, so reusing an id replaces that notification.
     */
    public static void showNotificationWithId(Intent intent, Context context, int notificationId, String title, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(context, "com.calralor.door")
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify(notificationId, notification);
        } else {
            Notification mBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify(notificationId, mBuilder);
        }
        Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
    }

    /**
     * Gated like showNotification. Its content intent wraps an empty Intent, it is tinted with
     * colorPrimary, and both API paths use time-based ids, so each call adds a notification.
     */
    public static void showNotificationOnly(Context context, String title, String msg) {
        if(isNotifyValid(context)) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(context, "com.calralor.door")
                        .setContentIntent(contentIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify((int) System.currentTimeMillis(), notification);
            } else {
                Notification mBuilder = new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder);
            }
            Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
        }
    }

    /**
     * Same notification as showNotificationOnly, posted without asking isNotifyValid, so it
     * appears whatever the stored status or time window.
     */
    public static void showNotificationForTestingOnly(Context context, String title, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(context, "com.calralor.door")
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify((int) System.currentTimeMillis(), notification);
        } else {
            Notification mBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder);
        }
        Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
    }

    /**
     * Uses the fixed id 100 on both paths, so each call replaces the notification left by the
     * previous one.
     */
    public static void showNotificationClearOld(Context context, String title, String msg) {
        if(isNotifyValid(context)) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(context, "com.calralor.door")
                        .setContentIntent(contentIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify(100, notification);
            } else {
                Notification mBuilder = new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify(100, mBuilder);
            }
            Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
        }
    }

    /**
     * Marks the notification ongoing and sets no auto-cancel, so a tap leaves it in place;
     * clearStickyNotification with the same notificationID removes it.
     */
    public static void showStickyNotification(Context context, String title, String msg, int notificationID) {
        if(isNotifyValid(context)) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(context, "com.calralor.door")
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .build();
                mNotificationManager.notify(notificationID, notification);
            } else {
                Notification mBuilder = new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .build();
                mNotificationManager.notify(notificationID, mBuilder);
            }
            Utils.appendLog(context, title, msg, AppConstant.COLOR_GREEN);
        }
    }

    /**
     * Cancels by id without asking isNotifyValid; an id with nothing posted under it changes
     * nothing.
     */
    public static void clearStickyNotification(Context context, int notificationID) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotificationManager != null;
        mNotificationManager.cancel(notificationID);
    }
}
