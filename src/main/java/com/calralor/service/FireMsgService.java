/*
 * Turns Firebase Cloud Messaging messages into system notifications. For each message it builds an
 * intent to MainActivity, carrying any "deepLink" data value, and wraps it in a one-shot
 * PendingIntent. It plays a bundled door sound if the notification's sound name matches one. It
 * then posts a notification with an id derived from the current second. If building fails, it
 * falls back to NotificationService.showNotificationOnly when a notification payload exists.
 * Afterwards it sends an INTENT_FILTER broadcast in either case.
 */
package com.calralor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.utility.Utils;

import java.util.Date;
import java.util.Objects;

public class FireMsgService extends FirebaseMessagingService {

    private static final String TAG = FireMsgService.class.getSimpleName();

    /**
     * These fields are reassigned on every message, so they carry no state from one message to the
     * next.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * Action of the broadcast sent after each message is handled.
     */
    public static final String INTENT_FILTER = "INTENT_FILTER";

    String soundName = "";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try{
            // A message without a notification payload throws here. The catch block then shows a
            // plain notification instead when it can.
            Utils.appendLog(getApplicationContext(), "TAG", remoteMessage.getNotification().getBody()+ " - " +String.valueOf(remoteMessage.getNotification().getSound()),
                    AppConstant.COLOR_RED);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Only the "deepLink" key is copied from the data payload. MainActivity receives it as
            // a string extra, and other keys are ignored.
            if(remoteMessage.getData().size() > 0){
                if(remoteMessage.getData().containsKey("deepLink")){
                    notificationIntent.putExtra("deepLink",remoteMessage.getData().get("deepLink"));
                }
            }
            // Every message uses its own request code, and FLAG_ONE_SHOT lets the PendingIntent fire
            // only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);


            notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Stored in a field, but read only within this call.
            soundName = remoteMessage.getNotification().getSound();
            Uri uri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the notification is posted to the "com.calralor.door"
                // channel.
                notificationBuilder = new NotificationCompat.Builder(this, "com.calralor.door");
            }else{
                notificationBuilder = new NotificationCompat.Builder(this);
            }


            // The comparisons are called on the literals, so a null sound name simply matches
            // neither and leaves uri null, meaning no sound.
            if("door_opened".equalsIgnoreCase(soundName)){
                uri = Uri.parse("android.resource://"+getPackageName() + "/"+ R.raw.door_opened);
            }else if("door_closed".equalsIgnoreCase(soundName)){
                uri = Uri.parse("android.resource://"+getPackageName() + "/"+ R.raw.door_closed);
            }
            if(uri != null){
                // The sound is played immediately through Ringtone and is also attached to the
                // notification.
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                r.play();
                notificationBuilder.setSound(uri);
            }

            // Title and body come from the notification payload, and the body fills both the
            // collapsed text and the expanded BigTextStyle text.
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                      .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                              R.mipmap.ic_launcher))
                      .setColor(getResources().getColor(R.color.colorPrimary))
                      .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(remoteMessage.getNotification().getBody()))
                      .setContentTitle(remoteMessage.getNotification().getTitle())
                      .setContentText(remoteMessage.getNotification().getBody())
                      .setAutoCancel(true)
                      .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                      .setContentIntent(pendingIntent);


            // The id is the current time in whole seconds, taken modulo Integer.MAX_VALUE so it
            // fits an int. For example, 5,000,000,000,500 ms gives 5,000,000,000 s, which becomes
            // 705,032,706. Two messages within the same second get the same id, and the later
            // replaces the earlier.
            int m = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

            notificationManager.notify(m, notificationBuilder.build());
        }catch (Exception e){
            Log.e(TAG, "onMessageReceived1: " + e.toString());
            Utils.appendLog(getApplicationContext(), "TAG", "FireMsgService catch1=>" + e.toString(),
                    AppConstant.COLOR_RED);
            // With no notification payload, no plain notification is shown, and the broadcast
            // below is still sent.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                NotificationService.showNotificationOnly(this, notification.getTitle(), notification.getBody());
            }
        }
       // This is sent after both the normal path and the fallback path, so listeners are told
       // about every message that reaches this point.
       sendBroadcast(new Intent(FireMsgService.INTENT_FILTER));

    }
}
