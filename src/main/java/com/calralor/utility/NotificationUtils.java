package com.calralor.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.calralor.R;

/**
 * Creates and removes this app's notification channels. Everything here takes effect only on
 * Android O and later.
 */
public class NotificationUtils extends ContextWrapper
{
    private static final String TAG = NotificationUtils.class.getSimpleName();


    private NotificationManager mManager;

    public NotificationUtils(Context context)
    {
        super(context);
    }

    public void createChannels()
    {
        // Channels are deleted first because the system keeps an existing channel's sound and
        // importance when it is created again. Recreating lets these settings apply, but it also
        // discards any changes the user made.
        deleteChannels();

        Uri alert2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.door_open);
        Uri alert3 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.door_close);

        // Stays null below Lollipop. It is read only inside the O block, where it is always set.
        AudioAttributes audioAttributes = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

        }

        // The group is registered before any channel that names it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            getManager().createNotificationChannelGroup(new NotificationChannelGroup("word_group_id", "Doorlink_Group"));

        // Below O no channels are created and nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create android channel
            NotificationChannel androidChannel = new NotificationChannel("com.calralor.ANDROID",
                    "Doorlink is running",
                    NotificationManager.IMPORTANCE_LOW);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            androidChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(androidChannel);
            androidChannel.setGroup("word_group_id");


            // create door channel
            NotificationChannel doorChannel = new NotificationChannel("com.calralor.door",
                    "Door Notification",
                    NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            doorChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            doorChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            doorChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            doorChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(doorChannel);
            doorChannel.setGroup("word_group_id");



            // create door open channel
            NotificationChannel doorOpenChannel = new NotificationChannel("com.calralor.door_open_action",
                    "Door Open",
                    NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            doorOpenChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            doorOpenChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            doorOpenChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            doorOpenChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A channel's sound cannot be changed after creation, so it must be set before
            // createNotificationChannel.
            doorOpenChannel.setSound(alert2, audioAttributes);
            doorOpenChannel.setDescription("Please keeps enable it to allows verbal door open notification");

            getManager().createNotificationChannel(doorOpenChannel);
            doorOpenChannel.setGroup("word_group_id");




            // create door close channel
            NotificationChannel doorCloseChannel = new NotificationChannel("com.calralor.door_close_action",
                    "Door Close",
                    NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            doorCloseChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            doorCloseChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            doorCloseChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            doorCloseChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            doorCloseChannel.setSound(alert3,   audioAttributes);
            doorCloseChannel.setDescription("Please keeps enable it to allows verbal door close notification");

            getManager().createNotificationChannel(doorCloseChannel);
            doorCloseChannel.setGroup("word_group_id");






            // DFU Channel
            NotificationChannel dfuChannel = new NotificationChannel("dfu",
                    "TVS firmware update",
                    NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            dfuChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            dfuChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            dfuChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            dfuChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(dfuChannel);
            dfuChannel.setGroup("word_group_id");


            // Download Channel
            NotificationChannel downloadChannel = new NotificationChannel("download",
                    "Download File",
                    NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            downloadChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            downloadChannel.enableVibration(false);
            // Sets whether notification posted to this channel should vibrate.
            downloadChannel.enableVibration(false);
            // Disables the sound for notifications posted to this channel
            downloadChannel.setSound(null, null);
            // Sets the notification light color for notifications posted to this channel
            downloadChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(downloadChannel);
            downloadChannel.setGroup("word_group_id");

            Log.e(TAG, "deleteChannels: Created " + getManager().getNotificationChannels().size() + " channels");
        }
    }

    /**
     * Deletes the six channel ids created above, but only if the app has at least one channel. Any
     * failure is logged and swallowed.
     */
    public void deleteChannels()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            try
            {
                // Looks up the service directly and does not use the cached mManager.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (notificationManager.getNotificationChannels().size() > 0)
                {
                    notificationManager.deleteNotificationChannel("com.calralor.ANDROID");
                    notificationManager.deleteNotificationChannel("com.calralor.door");
                    notificationManager.deleteNotificationChannel("com.calralor.door_open_action");
                    notificationManager.deleteNotificationChannel("com.calralor.door_close_action");
                    notificationManager.deleteNotificationChannel("dfu");
                    notificationManager.deleteNotificationChannel("download");
                    Log.e(TAG, "deleteChannels: Deleted All channels");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "EEEEERRRRRROOOOOOORRRRRRR: "+e.toString());
            }
        }
    }

    /**
     * Fetches the manager lazily on first use and reuses it on later calls.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}
