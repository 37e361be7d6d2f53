/*
 * Exercises the signed-in device list: opening a controller, refreshing and dragging rows into a
 * new order, going offline and being found on the LAN, the firmware update label, the chain of
 * dialogs and settings screens on first start, and the admin alert and new-version banner. Each
 * test builds a fresh account through Hub and drives views with Robolectric. Results are read from
 * Realm, from preferences through SessionManagement, from the intents the hub started, or from the
 * cloud queried as the other phone. Hub.closeAll stops the opened screens after each test.
 */
package com.calralor.hub;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class HubTest {
    /**
     * Application context used for system services and preference reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        Hub.closeAll();
    }

    @Test
    public void listShowsTheControllerOnlineAndOpensIt() throws Exception {
        Hub hub = Hub.account(2);
        hub.online();
        assertTrue(Hub.device(hub.deviceId).is_device_online());
        assertEquals("Home", hub.name(0));
        hub.row(0).performClick();
        assertEquals(MainActivity.class.getName(), Hub.started(hub.hub).getComponent().getClassName());
        assertEquals(hub.deviceId, SessionManagement.getStringValue(app, "device_id", null));
    }

    @Test
    public void refreshShowsANewDeviceAndADraggedOrderStays() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        String barn = hub.cloud("app_link_device", "{\"device_id\":\"" + AppHost.newDeviceMac() + "\",\"device_name\":\"Barn\"}")
                .getAsJsonArray("devices").get(1).getAsJsonObject().get("id").getAsString();
        hub.refresh();
        // Waits until a second row is bound and Barn's stored field reads done.
        AppHost.waitFor(() -> hub.row(1) != null && "done".equals(Hub.device(barn).getIsTestdata()));
        assertEquals("Barn", hub.name(1));

        // The second row's handle is dragged above the first.
        RecyclerView list = hub.hub.findViewById(R.id.deviceListView);
        View row = hub.row(1), handle = row.findViewById(R.id.idIvDoorStatus);
        // The touch point is the handle's centre in list coordinates: its horizontal centre, and
        // the row top plus the handle's offset and half its height.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Moves up by one and a quarter row heights, far enough for the second row to pass the
        // first.
        float to = y - row.getHeight() * 1.25f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        // During the drag, pull-to-refresh is disabled so the move is not taken as a swipe.
        assertFalse(hub.hub.findViewById(R.id.swiperefresh).isEnabled());
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, to, 0));
        // On release the stored position indexes swap: Barn becomes 0 and Home 1.
        assertEquals(0, Hub.device(barn).getPositionIndex());
        assertEquals(1, Hub.device(hub.deviceId).getPositionIndex());

        // The server's list replaces the stored one; the user's order survives it.
        hub.refresh();
        AppHost.waitFor(() -> hub.row(1) != null && "done".equals(Hub.device(barn).getIsTestdata()));
        assertEquals("Barn", hub.name(0));
        assertEquals("Home", hub.name(1));
    }

    @Test
    public void aControllerOffTheBrokerIsOfflineUntilFoundOnTheLan() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        // Disconnects the controller's MQTT client and waits until the disconnect completes.
        Hub.cutFromBroker(hub.deviceId);
        hub.refresh();
        Hub.later(5000);
        assertEquals("offline", Hub.device(hub.deviceId).getIsTestdata());

        // The phone joins the home Wi-Fi, where mDNS finds the controller.
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).build());
        // mDNSList maps the device id to the controller's LAN host, as a discovery on the home
        // network would.
        MyApplication.mDNSList.put(hub.deviceId, StandIns.lanHost(hub.deviceId));
        hub.refresh();
        AppHost.waitFor(() -> "done".equals(Hub.device(hub.deviceId).getIsTestdata()));
        Hub.later(5000);
        assertTrue(Hub.device(hub.deviceId).is_device_online());
    }

    @Test
    public void updateLabelStartsTheFirmwareUpdate() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        hub.row(0).findViewById(R.id.idBtnUpdateLabel).performClick();
        assertEquals("The firmware update has started.", Hub.message(true));
        assertEquals(View.GONE, hub.row(0).findViewById(R.id.idBtnUpdateLabel).getVisibility());
        // The controller took command 8: the cloud now reports the first version offered.
        hub.refresh();
        AppHost.waitFor(() -> "9.05".equals(Hub.device(hub.deviceId).getFirmwareVersion()));
    }

    @Test
    public void firstStartWalksPrivacyWhatsNewPermissionsBatteryAndDataSaver() throws Exception {
        Hub hub = Hub.account(1);
        hub.cloud("app_crud_beacon_config", "{\"device_id\":\"" + hub.deviceId + "\",\"action\":\"add\",\"garage_id\":\""
                + hub.deviceId + "1\",\"distance_to_open\":\"50\",\"distance_to_close\":\"100\"}");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        hub.signIn();
        Hub.dialogWith(R.id.btn_agreement_accept).findViewById(R.id.btn_agreement_accept).performClick();
        Dialog whatsNew = Hub.dialogWith(R.id.idTvTitle);
        assertEquals(app.getString(R.string.whats_new), ((TextView) whatsNew.findViewById(R.id.idTvTitle)).getText().toString());
        whatsNew.findViewById(R.id.idBtnDismiss).performClick();
        // Once what's new is dismissed, the permissions notice is already the top dialog, with no
        // wait needed.
        Dialog permissions = Hub.dialog();
        assertEquals(app.getString(R.string.attention), ((TextView) permissions.findViewById(R.id.idTvTitle)).getText().toString());
        // Permissions are granted before the notice's Dismiss is clicked; the next screen the hub
        // starts is the battery optimisation request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.ACTIVITY_RECOGNITION");
        permissions.findViewById(R.id.idBtnDismiss).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Hub.started(hub.hub).getAction());
        // Then a dialog with a configure button leads to the background data restriction settings.
        Hub.dialogWith(R.id.idBtnTapConfigure).findViewById(R.id.idBtnTapConfigure).performClick();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Hub.started(hub.hub).getAction());
        // Both notes count as read for this version.
        assertTrue(SessionManagement.getBoolean(app, "privacy_policy" + Utility.appVersionCode(app), false));
        assertTrue(SessionManagement.getBoolean(app, "whats_new_" + Utility.appVersionCode(app), false));
    }

    @Test
    public void adminAlertAndNewVersionBannerOpenTheirLinks() throws Exception {
        Hub hub = Hub.account(1);
        hub.cloud("app_add_user_meta", "{\"meta_key\":\"android_app_version\",\"meta_value\":\"2.0\"}");
        hub.cloud("app_add_user_meta", "{\"meta_key\":\"admin_alert\",\"meta_value\":" + alert(1, 86400000L) + "}");
        // seen() marks the privacy and what's new notes as read, so neither of those popups
        // appears before the alert.
        hub.seen().signIn();
        Dialog alert = Hub.dialogWith(R.id.wvAdminAlert);
        assertEquals("Read", ((TextView) alert.findViewById(R.id.idBtnYes)).getText().toString());
        alert.findViewById(R.id.idBtnYes).performClick();
        assertEquals("https://vendor.example/news", Hub.started(hub.hub).getDataString());
        View banner = hub.hub.findViewById(R.id.idTvNewVersionAvailable);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("market://details?id=com.calralor", Hub.started(hub.hub).getDataString());

        // An expired alert is not shown.
        hub.cloud("app_add_user_meta", "{\"meta_key\":\"admin_alert\",\"meta_value\":" + alert(2, -1000L) + "}");
        hub.refresh();
        assertNull(Hub.dialog());
    }

    /** An admin alert's meta value (a JSON string) expiring the given time from now. */
    private static String alert(int id, long expiresIn) {
        // JsonPrimitive.toString quotes and escapes the object, so the meta value is JSON text
        // inside JSON; the expiry is now plus expiresIn, so 86400000 ms lies one day ahead and
        // -1000 one second in the past.
        return new JsonPrimitive("{\"android\":{\"id\":\"" + id + "\",\"expiryMillis\":" + (System.currentTimeMillis() + expiresIn)
                + ",\"webURL\":\"alerts/" + id + ".html\",\"alertButton\":[{\"text\":\"Read\",\"actionURL\":\"https://vendor.example/news\"}]}}").toString();
    }
}
