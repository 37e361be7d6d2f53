/*
 * Drives a home-screen widget that shows and toggles up to three garage doors of one device over
 * MQTT. Every tap goes back to this provider as a broadcast with its own action. onReceive
 * publishes a status or door command through Utils.publish, and device replies come back as
 * ACTION_COMMAND_RECEIVE broadcasts carrying "topic" and "payload" extras. A status reply is
 * decoded into the static doorStatus array, which later door taps read to decide the command sign.
 * Screen-on and connectivity receivers are registered once on the application context, guarded by
 * a persisted flag, and each of them triggers the same refresh as the refresh button.
 */
package com.calralor.app_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class DoorControlAppWidget extends AppWidgetProvider {

    private static final String TAG = "DoorControlAppWidget";
    /**
     * Kept static so the cached user and device outlive a single broadcast, since each broadcast
     * may reach a new provider instance; sendDoorCommand reads device without fetching it again.
     */
    private static User user;
    private static Device device;
    /**
     * Action of the broadcasts that carry an incoming MQTT message; the remaining constants are
     * the actions bound to the refresh and door buttons.
     */
    public static final String ACTION_COMMAND_RECEIVE = "command_rec";
    public static final String ACTION_DOOR_STATUS_REFRESH = "command_9";
    public static final String ACTION_DOOR_1 = "command_1";
    public static final String ACTION_DOOR_2 = "command_2";
    public static final String ACTION_DOOR_3 = "command_3";
    private MqttAndroidClient client;
    /**
     * Per-door state decoded from the last status payload, indexed 0 to 2 for doors one to three;
     * stays null until a status has been drawn, so door taps before that only show the spinner.
     */
    private static boolean[] doorStatus;
    /**
     * One shared handler, so showLoadingDialog can cancel the spinner timeout scheduled by an
     * earlier call before it schedules a new one.
     */
    private static Handler handler = new Handler();

    /**
     * Static so that onDeleted can unregister the same instance that onUpdate or onEnabled
     * registered.
     */
    static BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen on sends a refresh broadcast to this provider, so the door states
            // are requested again; screen off is only logged.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                try {
                    Intent intentDoor9 = new Intent(context, DoorControlAppWidget.class);
                    intentDoor9.setAction(ACTION_DOOR_STATUS_REFRESH);
                    context.sendBroadcast(intentDoor9);
                } catch (Exception e) {
                    Utils.appendLog(context, TAG, "Widget Screen ON called Widget Broadcast catch=>" + e.toString(), AppConstant.COLOR_RED);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Utils.appendLog(context, TAG, "Widget Screen OFF called...", AppConstant.COLOR_RED);
            }
        }
    };

    /**
     * Fires on any connectivity change; only a change that leaves the device connected asks for a
     * refresh.
     */
    static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utility.isConnected(context)) {
                Utils.appendLog(context, TAG, "Widget Internet ON", AppConstant.COLOR_RED);
                try {
                    Intent intentDoor9 = new Intent(context, DoorControlAppWidget.class);
                    intentDoor9.setAction(ACTION_DOOR_STATUS_REFRESH);
                    context.sendBroadcast(intentDoor9);
                } catch (Exception e) {
                    Utils.appendLog(context, TAG, "Widget Screen ON called Widget Broadcast catchhhhhhhhh", AppConstant.COLOR_RED);
                }
            } else {
                Utils.appendLog(context, TAG, "Widget Internet OFF", AppConstant.COLOR_RED);
            }
        }
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e(TAG, "2 onUpdate");

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.door_control_app_widget);

            // for widget refresh status
            Intent intent9 = new Intent(context, DoorControlAppWidget.class);
            intent9.setAction(ACTION_DOOR_STATUS_REFRESH);
            // Request codes 0 to 3 together with distinct actions keep the four PendingIntents
            // apart; refreshClickEvents rebuilds them with the same codes and actions.
            PendingIntent pending9 = PendingIntent.getBroadcast(context, 0, intent9, 0);
            views.setOnClickPendingIntent(R.id.idIvRefreshWidget, pending9);

            user = Utils.getLoginUser();

            if (user != null) {
                device = Utils.getWidgetDevice(context);
                if (device != null) {
                    // Capitalises only the first character, e.g. "garage" becomes "Garage".
                    views.setTextViewText(R.id.idTvDeviceName, device.getDevice_name().substring(0, 1).toUpperCase() + device.getDevice_name().substring(1));
                    // The stored device status string goes through the same decoding as a live
                    // status payload, so the doors are drawn before any MQTT reply arrives.
                    showDoorBasedOnDoorNumberAndStatus(context, device, views, device.getStatus());
                    Intent intent1 = new Intent(context, DoorControlAppWidget.class);
                    intent1.setAction(ACTION_DOOR_1);
                    PendingIntent pending1 = PendingIntent.getBroadcast(context, 1, intent1, 0);
                    views.setOnClickPendingIntent(R.id.idIvDoorOne, pending1);
                    Intent intent2 = new Intent(context, DoorControlAppWidget.class);
                    intent2.setAction(ACTION_DOOR_2);
                    PendingIntent pending2 = PendingIntent.getBroadcast(context, 2, intent2, 0);
                    views.setOnClickPendingIntent(R.id.idIvDoorTwo, pending2);
                    Intent intent3 = new Intent(context, DoorControlAppWidget.class);
                    intent3.setAction(ACTION_DOOR_3);
                    PendingIntent pending3 = PendingIntent.getBroadcast(context, 3, intent3, 0);
                    views.setOnClickPendingIntent(R.id.idIvDoorThreee, pending3);

                    // The persisted flag stops repeated onUpdate calls from registering the
                    // receivers again; onDeleted clears it.
                    if (!SessionManagement.getBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", false)) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                        context.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
                        IntentFilter intentFilterNetwork = new IntentFilter();
                        intentFilterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        context.getApplicationContext().registerReceiver(connectivityReceiver, intentFilterNetwork);
                        SessionManagement.setBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", true);
                    }

                } else {
                    views.setTextViewText(R.id.idTvDeviceName, context.getString(R.string.not_found));
                    views.setTextViewText(R.id.idTvWarningMessage, context.getString(R.string.device_not_found));
                }
            } else {
                views.setTextViewText(R.id.idTvDeviceName, context.getString(R.string.not_found));
                views.setTextViewText(R.id.idTvWarningMessage, context.getString(R.string.require_login));
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched again on every broadcast because client is an instance field and the provider
        // instance may not be reused.
        client = SingletonMQTTObject.getInstance(context.getApplicationContext()).client;

        Log.e(TAG, "1 onReceive ===>" + intent.getAction());

        // These two checks only log; the action branches below fetch the user and device again
        // themselves.
        if (Utils.getLoginUser() == null) Log.e(TAG, "Require login first !!");
        if (Utils.getWidgetDevice(context) == null) Log.e(TAG, "Device not found !!");

        if (ACTION_COMMAND_RECEIVE.equalsIgnoreCase(intent.getAction())) {// received message
            device = Utils.getWidgetDevice(context);
            if (device == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String topic = extras.getString("topic");
                String payload = extras.getString("payload");
                // A status topic with any payload other than "0" is answered by requesting the
                // door states; a payload of "0" falls through to the else branch and only hides
                // the spinner.
                if (topic.equalsIgnoreCase(context.getString(R.string.device_status, device.getId())) && !payload.equalsIgnoreCase("0")) {
                    Utils.publish(context, context.getString(R.string.device_command, device.getId()), AppConstant.COMMND_DOORS_STATUS);
                    return;
                } else if (topic.equalsIgnoreCase(context.getString(R.string.device_status_initial, device.getId()))) {
                    showLoadingDialog(false, context);
                    setDeviceOnlineOfflineStatus(context, 2);
                    showDoorBasedOnDoorNumberAndStatus(context, device, null, payload);
                    return;
                } else {
                    // Any other topic just ends the wait; control then falls through the action
                    // checks below, none of which match this action.
                    showLoadingDialog(false, context);
                }
            }
        }

        if (ACTION_DOOR_STATUS_REFRESH.equalsIgnoreCase(intent.getAction())) {
            // Without a connection nothing is published and the widget is left unchanged apart
            // from the toast.
            if (!Utility.isConnected(context)) {
                Toast.makeText(context, "Internet connection issue !!", Toast.LENGTH_SHORT).show();
                return;
            }

            user = Utils.getLoginUser();
            if (user != null) {
                device = Utils.getWidgetDevice(context);
                if (device == null) {
                    showMessageInWidget(false, context, context.getString(R.string.device_not_found));
                } else {
                    // Gray background plus spinner mark the wait; the spinner clears itself after
                    // 5 seconds if no status reply arrives.
                    setDeviceOnlineOfflineStatus(context, 0);
                    showLoadingDialog(true, context);

                    if (client != null) {
                        if (client.isConnected()) {
                            // Publishes only when the client is already connected; otherwise this
                            // tap only starts a connection and sends no command.
                            Utils.publish(context, context.getString(R.string.device_command, device.getId()), AppConstant.COMMND_DOORS_STATUS);
                        } else {
                            try {
                                SingletonMQTTObject.getInstance(context.getApplicationContext()).connectMQTT(user);
                            } catch (Exception e) {
                                // If connecting with the cached user throws, the attempt is
                                // repeated with the user from getLoginUserV2; a toast appears only
                                // when that user is null as well.
                                if (Utils.getLoginUserV2() != null) {
                                    SingletonMQTTObject.getInstance(context.getApplicationContext()).connectMQTT(Utils.getLoginUserV2());
                                } else {
                                    Toast.makeText(context, "Something went wrong. Please open your app and try again !!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        // A null client only triggers getInstance; nothing is published for this
                        // tap.
                        SingletonMQTTObject.getInstance(context.getApplicationContext());
                    }
                }
            } else {
                // With no logged-in user the background turns white and the door list is swapped
                // for the login message.
                setDeviceOnlineOfflineStatus(context, -1);
                showMessageInWidget(false, context, context.getString(R.string.require_login));
            }
        }

        // Door taps send the current state of that door, so each press asks for the opposite of
        // what the widget last drew.
        if (ACTION_DOOR_1.equalsIgnoreCase(intent.getAction())) {
            showLoadingDialog(true, context);
            if (doorStatus != null && doorStatus.length > 0) {
                sendDoorCommand(context, doorStatus[0], 1);
            }
        }

        if (ACTION_DOOR_2.equalsIgnoreCase(intent.getAction())) {
            showLoadingDialog(true, context);
            if (doorStatus != null && doorStatus.length > 0) {
                sendDoorCommand(context, doorStatus[1], 2);
            }
        }

        if (ACTION_DOOR_3.equalsIgnoreCase(intent.getAction())) {
            showLoadingDialog(true, context);
            if (doorStatus != null && doorStatus.length > 0) {
                // doors are addressed as bits: 1, 2, 4
                sendDoorCommand(context, doorStatus[2], 4);
            }
        }
        // Lets AppWidgetProvider dispatch the standard widget broadcasts to onUpdate, onEnabled
        // and onDeleted; the custom actions above are not among them.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Uses the same registration and flag as onUpdate. Here the flag is set to true whether or
        // not registration ran, and any exception is only logged.
        super.onEnabled(context);
        Utils.appendLog(context, TAG, "Widget onEnabled", AppConstant.COLOR_RED);
        try {
            if (!SessionManagement.getBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", false)) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                context.getApplicationContext().registerReceiver(screenReceiver, intentFilter);

                IntentFilter intentFilterNetwork = new IntentFilter();
                intentFilterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.getApplicationContext().registerReceiver(connectivityReceiver, intentFilterNetwork);
            }
            SessionManagement.setBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", true);
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "Widget onEnabled catch=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Utils.appendLog(context, TAG, "Widget onDeleted", AppConstant.COLOR_RED);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered in this process; the catch logs that and still clears the flag so a later
            // update registers again.
            context.getApplicationContext().unregisterReceiver(screenReceiver);
            context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            SessionManagement.setBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", false);
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "Widget onDeleted catch=>" + e.toString(), AppConstant.COLOR_RED);
            SessionManagement.setBoolean(context.getApplicationContext(), "is_widget_broadcast_registered", false);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Every door starts hidden so the garage count alone decides which ones
     * showDoorBasedOnDoorNumberAndStatus makes visible.
     */
    private void hideAllDoor(RemoteViews views) {
        views.setViewVisibility(R.id.idIvDoorOne, View.GONE);
        views.setViewVisibility(R.id.idIvDoorTwo, View.GONE);
        views.setViewVisibility(R.id.idIvDoorThreee, View.GONE);
    }

    /**
     * Builds a fresh RemoteViews of the whole layout and pushes it to every instance of this
     * widget through the ComponentName. Because updateAppWidget replaces the views, the click
     * handlers are attached again before each push. Showing the spinner schedules a 5000 ms
     * timeout that hides it again. Hiding the spinner cancels that timeout.
     */
    private void showLoadingDialog(boolean visible, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.door_control_app_widget);
        if (visible) {
            views.setViewVisibility(R.id.idPbLoading, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.idPbLoading, View.GONE);
        }
        // Cancels any earlier timeout, so only the most recent call can hide the spinner later; a
        // hide call therefore also stops a pending timeout.
        handler.removeCallbacksAndMessages(null);
        if (visible) {
            // The lambda captures the same views object that is pushed right away, sets the
            // spinner to GONE on it, and pushes it again.
            handler.postDelayed(() -> {
                refreshClickEvents(views, context);
                views.setViewVisibility(R.id.idPbLoading, View.GONE);
                ComponentName widget =
                        new ComponentName(context,
                                DoorControlAppWidget.class);
                AppWidgetManager.getInstance(context)
                        .updateAppWidget(widget, views);

            }, 5000);
        }
        refreshClickEvents(views, context);
        ComponentName widget =
                new ComponentName(context,
                        DoorControlAppWidget.class);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widget, views);
    }

    /**
     * With visible false the door list is hidden and msg is shown in the warning text; with
     * visible true the list is shown again and msg is ignored. In both cases the name line shows
     * the not-found string.
     */
    private void showMessageInWidget(boolean visible, Context context, String msg) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.door_control_app_widget);

        if (visible) {
            views.setViewVisibility(R.id.idLLDoorList, View.VISIBLE);
            views.setViewVisibility(R.id.idTvWarningMessage, View.GONE);
        } else {
            views.setViewVisibility(R.id.idLLDoorList, View.GONE);
            views.setViewVisibility(R.id.idTvWarningMessage, View.VISIBLE);
            views.setTextViewText(R.id.idTvWarningMessage, msg);
        }
        views.setTextViewText(R.id.idTvDeviceName, context.getString(R.string.not_found));
        refreshClickEvents(views, context);
        ComponentName widget =
                new ComponentName(context,
                        DoorControlAppWidget.class);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widget, views);
    }

    /**
     * Passing null for views makes the method build its own views and push them; onUpdate passes
     * its own views, which then also get this push to every instance.
     */
    private void showDoorBasedOnDoorNumberAndStatus(Context context, Device device, RemoteViews views, String doorStatusPayload) {
        if (views == null) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.door_control_app_widget);
        }
        hideAllDoor(views);
        // Only counts of 1, 2 or 3 make doors visible; any other count leaves all three hidden.
        if (device.getGarage_count() == 1) {
            views.setViewVisibility(R.id.idIvDoorOne, View.VISIBLE);
        } else if (device.getGarage_count() == 2) {
            views.setViewVisibility(R.id.idIvDoorOne, View.VISIBLE);
            views.setViewVisibility(R.id.idIvDoorTwo, View.VISIBLE);
        } else if (device.getGarage_count() == 3) {
            views.setViewVisibility(R.id.idIvDoorOne, View.VISIBLE);
            views.setViewVisibility(R.id.idIvDoorTwo, View.VISIBLE);
            views.setViewVisibility(R.id.idIvDoorThreee, View.VISIBLE);
        }
        views.setInt(R.id.idLLWidget, "setBackgroundResource", R.drawable.btn_bg_google_green_leftright_radius);
        if (device != null) {
            views.setTextViewText(R.id.idTvDeviceName, device.getDevice_name().substring(0, 1).toUpperCase() + device.getDevice_name().substring(1));
        } else views.setTextViewText(R.id.idTvDeviceName, context.getString(R.string.not_found));
        // Integer.parseInt throws NumberFormatException for a non-numeric payload. The decoded
        // array is stored statically so that later door taps can read it.
        doorStatus = Utils.getDoorStatusFrom0To7(Integer.parseInt(doorStatusPayload), device.getGarage_count());
        // Maps array index i to the i-th door view; the loop runs over the decoded array, whose
        // length comes from the garage count passed to the decoder.
        int[] doorImageResArray = new int[]{R.id.idIvDoorOne, R.id.idIvDoorTwo, R.id.idIvDoorThreee};
        for (int i = 0; i < doorStatus.length; i++) {
            // A true entry gets the garage_10040 image and makes a tap on that door send a negated
            // door number; a false entry gets garage_10001.
            if (doorStatus[i]) {
                views.setImageViewResource(doorImageResArray[i], R.drawable.garage_10040);
            } else {
                views.setImageViewResource(doorImageResArray[i], R.drawable.garage_10001);
            }
        }
        views.setViewVisibility(R.id.idLLDoorList, View.VISIBLE);
        views.setViewVisibility(R.id.idTvWarningMessage, View.GONE);
        refreshClickEvents(views, context);
        ComponentName widget =
                new ComponentName(context,
                        DoorControlAppWidget.class);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widget, views);
    }

    /**
     * Maps -1, 0, 1 and 2 to the white, gray, yellow and green backgrounds; any other value pushes
     * the layout with its default background.
     */
    private void setDeviceOnlineOfflineStatus(Context context, int status) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.door_control_app_widget);
        if (status == -1) {
            views.setInt(R.id.idLLWidget, "setBackgroundResource", R.drawable.btn_bg_white_leftright_radius);
        } else if (status == 0) {
            views.setInt(R.id.idLLWidget, "setBackgroundResource", R.drawable.btn_bg_google_gray_leftright_radius);
        } else if (status == 1) {
            views.setInt(R.id.idLLWidget, "setBackgroundResource", R.drawable.btn_bg_google_yellow_leftright_radius);
        } else if (status == 2) {
            views.setInt(R.id.idLLWidget, "setBackgroundResource", R.drawable.btn_bg_google_green_leftright_radius);
        }
        refreshClickEvents(views, context);
        ComponentName widget =
                new ComponentName(context,
                        DoorControlAppWidget.class);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widget, views);
    }

    /**
     * Re-attaches all four click handlers with the same request codes and actions as onUpdate;
     * every method that pushes a fresh RemoteViews calls this first.
     */
    private void refreshClickEvents(RemoteViews views, Context context) {
        // for widget refresh status
        Intent intent9 = new Intent(context, DoorControlAppWidget.class);
        intent9.setAction(ACTION_DOOR_STATUS_REFRESH);
        PendingIntent pending9 = PendingIntent.getBroadcast(context, 0, intent9, 0);
        views.setOnClickPendingIntent(R.id.idIvRefreshWidget, pending9);
        Intent intent1 = new Intent(context, DoorControlAppWidget.class);
        intent1.setAction(ACTION_DOOR_1);
        PendingIntent pending1 = PendingIntent.getBroadcast(context, 1, intent1, 0);
        views.setOnClickPendingIntent(R.id.idIvDoorOne, pending1);
        Intent intent2 = new Intent(context, DoorControlAppWidget.class);
        intent2.setAction(ACTION_DOOR_2);
        PendingIntent pending2 = PendingIntent.getBroadcast(context, 2, intent2, 0);
        views.setOnClickPendingIntent(R.id.idIvDoorTwo, pending2);
        Intent intent3 = new Intent(context, DoorControlAppWidget.class);
        intent3.setAction(ACTION_DOOR_3);
        PendingIntent pending3 = PendingIntent.getBroadcast(context, 3, intent3, 0);
        views.setOnClickPendingIntent(R.id.idIvDoorThreee, pending3);
    }

    /**
     * Publishes "<door>*<userId>" to the device's command topic. The door is 1, 2 or 4, negated
     * when the current state is true. For example, door two with state true and user id 57 sends
     * "-2*57", and with state false it sends "2*57".
     */
    private void sendDoorCommand(Context context, boolean isOpen, int doorNumber) {
        try {
            if (isOpen) {
                doorNumber = -doorNumber;
            }
            // Falls back to the login user when no broadcast has cached one yet.
            if (user == null) user = Utils.getLoginUser();
            Utils.publish(context, context.getString(R.string.device_command, device.getId()), doorNumber + "*" + user.getId());
        } catch (Exception e) {
            Toast.makeText(context, "Widget issue catch =>" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
