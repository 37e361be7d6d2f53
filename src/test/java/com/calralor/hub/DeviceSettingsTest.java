/*
 * Drives the device settings screen and the driveway map with Robolectric, starting from an
 * account built by Hub and reached by tapping a row's settings icon in the signed-in device list.
 * Each test acts on the screen, then checks the outcome in the local Realm store, in the cloud web
 * service queried from the account's other phone, or in the broker messages that Heard collects
 * from the event bus. Heard records only what is posted after it registers, so each test creates
 * it before the action it watches. After every test, Hub.closeAll stops all the screens the test
 * opened.
 */
package com.calralor.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calralor.AppConstant;
import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.DeviceAddressOnMapsActivity;
import com.calralor.activities.DeviceDetailSettingActivity;
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.fragment.new_process.SStep3CheckPhoneSettingToConfigureDeviceFragment;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class DeviceSettingsTest {

    @After
    public void closeScreens() {
        Hub.closeAll();
    }

    @Test
    public void settingsShowLiveDetailsAndSaveNameAddressAndDoors() throws Exception {
        Hub hub = Hub.account(2);
        hub.cloud("app_link_device", "{\"device_id\":\"" + AppHost.newDeviceMac() + "\",\"device_name\":\"Barn\",\"garage_count\":1}");
        hub.online();
        DeviceDetailSettingActivity settings = open(hub, hub.deviceId);
        // Runs the main looper's clock on by one second so the screen's delayed steps run before
        // the MAC label is read.
        Hub.later(1000);
        TextView mac = settings.findViewById(R.id.idTvMac);
        // The label fills asynchronously, so this polls until it holds text; it must then equal
        // the controller's MAC in upper case.
        AppHost.waitFor(() -> mac.getText().length() > 0);
        assertEquals(hub.mac.toUpperCase(), mac.getText().toString());
        // The whole screen text must show the MAC label followed by the value on the next line,
        // which checks the layout pairing and not only the field.
        assertTrue(AppHost.screenText(settings).contains(settings.getString(R.string.label_mac_address) + "\n" + hub.mac.toUpperCase()));
        assertEquals("GDC-2/9.01", ((TextView) settings.findViewById(R.id.idTvModelFwVersion)).getText().toString());
        // The setup code must read as three, two and three digits joined by hyphens, for example
        // 123-45-678.
        assertTrue(((TextView) settings.findViewById(R.id.idTvSetupCodeValue)).getText().toString().matches("\\d{3}-\\d{2}-\\d{3}"));

        settings.findViewById(R.id.idEtHomeAddress).performClick();
        // The address field does not edit in place: tapping it starts the address picker, whose
        // intent is taken here.
        Intent picker = Hub.started(settings);
        assertEquals(NewDeviceAddressConfigurationActivity.class.getName(), picker.getComponent().getClassName());
        // Returns the picker's result straight to settings; latitude and longitude travel as
        // strings, yet the saved device must later read 41.5 as a number.
        Shadows.shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("home_address", "12 Oak Lane, Springfield").putExtra("home_lati", "41.5").putExtra("home_longi", "-72.5"));
        EditText name = settings.findViewById(R.id.idEtDeviceName);
        // The name barn is refused with the invalid-name popup, which message(true) dismisses
        // before the next attempt.
        name.setText("barn");
        settings.findViewById(R.id.idBtnLogin).performClick();
        assertEquals(settings.getString(R.string.PLEASE_ENTER_VALID_DEVICE_NAME), Hub.message(true));

        name.setText("Garden shed");
        // The hub's drag order puts this device second; the Update's replace keeps it.
        Realm.getDefaultInstance().executeTransaction(r -> Hub.device(hub.deviceId).setPositionIndex(1));
        ((Spinner) settings.findViewById(R.id.idSpGarageCount)).setSelection(2);
        settings.findViewById(R.id.idBtnLogin).performClick();
        // Success arrives as a popup; by the time it shows, the Realm copy of the device already
        // holds the new name, address, coordinates and doors.
        assertEquals(settings.getString(R.string.edit_device_successfully), Hub.message(true));
        Device device = Hub.device(hub.deviceId);
        assertEquals("Garden shed", device.getDevice_name());
        assertEquals("12 Oak Lane, Springfield", device.getAddress());
        assertEquals(41.5, device.getLatitude(), 1e-9);
        assertEquals(3, device.getGarage_count());
        assertEquals(3, device.getGarages().size());
        assertEquals(1, device.getPositionIndex());
    }

    @Test
    public void mapSavesAndResetsTheDrivewayRectangle() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        DeviceAddressOnMapsActivity map = map(open(hub, hub.deviceId));
        assertEquals(new LatLng(40.0, -75.0), map.googleMap.getMarkers().get(0).getPosition());
        map.findViewById(R.id.idBtnSave).performClick();
        assertEquals(map.getString(R.string.warning_set_ractangle_area), ShadowToast.getTextOfLatestToast());

        // A long press near the marker draws the driveway rectangle as one polygon of four points,
        // kept to compare with the map when it is opened again.
        map.googleMap.performLongClick(new LatLng(40.0001, -75.0001));
        List<LatLng> drawn = map.googleMap.getPolygons().get(0).getPoints();
        assertEquals(4, drawn.size());
        map.findViewById(R.id.idBtnSave).performClick();
        // metaId turns positive once the cloud has stored the rectangle as user meta under the
        // driveway key followed by the device id.
        AppHost.waitFor(() -> map.metaId > 0);
        String key = AppConstant.META_KEY_DRIVE_WAY_POLYGON + hub.deviceId;
        assertTrue(hub.cloud("app_get_user_meta", "{}").toString().contains(key));

        // Opened again, the map draws the stored rectangle.
        DeviceAddressOnMapsActivity again = map(open(hub, hub.deviceId));
        // Exact point equality shows the stored rectangle comes back unchanged.
        assertEquals(drawn, again.googleMap.getPolygons().get(0).getPoints());
        again.findViewById(R.id.idBtnReset).performClick();
        // Reset sets metaId back to 0, removes the polygon from the map and deletes the key from
        // the cloud's meta.
        AppHost.waitFor(() -> again.metaId == 0);
        assertTrue(again.googleMap.getPolygons().isEmpty());
        assertFalse(hub.cloud("app_get_user_meta", "{}").toString().contains(key));
    }

    @Test
    public void editWifiOpensTheSetUpAndRestartWaitsForTheController() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        DeviceDetailSettingActivity settings = open(hub, hub.deviceId);
        settings.findViewById(R.id.idBtnEditWifiSetting).performClick();
        Intent wifi = Hub.started(settings);
        assertEquals(NewEditDeviceWiFiConfigurationActivity.class.getName(), wifi.getComponent().getClassName());
        // Opening the started intent shows that the configuration screen's container begins on the
        // step that checks phone settings.
        assertTrue(Hub.open(NewEditDeviceWiFiConfigurationActivity.class, wifi).getSupportFragmentManager()
                .findFragmentById(R.id.idLlFragmentContainer) instanceof SStep3CheckPhoneSettingToConfigureDeviceFragment);

        settings.findViewById(R.id.idBtnRestartDevice).performClick();
        Hub.dialogWith(R.id.idBtnYes).findViewById(R.id.idBtnYes).performClick();
        // message(false) leaves the popup showing, because its Dismiss button is needed next.
        assertEquals(settings.getString(R.string.device_restart_info), Hub.message(false));
        Hub.dialog().findViewById(R.id.idBtnDismiss).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deleteRemovesTheOwnersDeviceEverywhere() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        // Created before the delete so both the restart echo and the deletion notice are recorded.
        Heard heard = new Heard();
        DeviceDetailSettingActivity settings = open(hub, hub.deviceId);
        // On this screen, tapping this icon opens the delete confirmation.
        settings.findViewById(R.id.idIvDoneProcess).performClick();
        Dialog confirm = Hub.dialogWith(R.id.idBtnYes);
        assertEquals(settings.getString(R.string.DELETE_CONFIRMATION), ((TextView) confirm.findViewById(R.id.idTvMessage)).getText().toString());
        confirm.findViewById(R.id.idBtnYes).performClick();
        // The controller restarts first; its echo does not end the delete.
        AppHost.waitFor(() -> heard.saw(hub.deviceId + "status -9"));
        // Lets five seconds of the app's delayed steps run so the delete completes after the
        // restart.
        Hub.later(5000);
        assertEquals("Device deleted successfully.", Hub.message(false));
        Hub.dialog().findViewById(R.id.idBtnDismiss).performClick();
        assertTrue(settings.isFinishing());
        // The notice must start with the device's topic and a JSON body naming it as
        // deleted_device, followed by a guest_user_id field.
        AppHost.waitFor(() -> heard.saw(hub.deviceId + "m2m {\"deleted_device\":\"" + hub.deviceId + "\",\"guest_user_id\":"));
        assertNull(Hub.device(hub.deviceId));
        // The device's Garage rows are removed along with it.
        assertNull(Realm.getDefaultInstance().where(Garage.class).equalTo("device_id", hub.deviceId).findFirst());
        // The account held only this controller, so the cloud now reports no device at all.
        assertEquals("No device found for you.", hub.cloud("web_get_user_and_device_details", "{}").get("message").getAsString());
    }

    @Test
    public void aGuestRevokesASharedDeviceAndTheOwnerKeepsIt() throws Exception {
        Hub owner = Hub.account(1);
        // Links the owner's controller under the name Shared barn so the guest can find its row by
        // name.
        owner.cloud("app_link_device", "{\"device_id\":\"" + owner.deviceId + "\",\"device_name\":\"Shared barn\"}");
        // The guest account has its own controller too, so once shared its list holds two rows.
        Hub guest = Hub.account(1);
        owner.cloud("app_add_share_device", "{\"email_id\":\"" + guest.email + "\",\"device_id\":\"" + owner.deviceId + "\"}");
        guest.online();
        AppHost.waitFor(() -> guest.row(1) != null);
        // Row order is not assumed, so the shared row is picked by its name.
        int shared = guest.name(0).equals("Shared barn") ? 0 : 1;
        assertEquals(View.VISIBLE, guest.row(shared).findViewById(R.id.idIvIdDeviceShared).getVisibility());
        assertEquals(View.GONE, guest.row(shared).findViewById(R.id.idBtnUpdateLabel).getVisibility());

        Heard heard = new Heard();
        DeviceDetailSettingActivity settings = open(guest, owner.deviceId);
        assertEquals(View.GONE, settings.findViewById(R.id.idBtnRestartDevice).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.idBtnEditWifiSetting).getVisibility());
        settings.findViewById(R.id.idIvDoneProcess).performClick();
        Dialog confirm = Hub.dialogWith(R.id.idBtnYes);
        assertEquals(settings.getString(R.string.SHARE_DEVICE_DELETE_CONFIRMATION), ((TextView) confirm.findViewById(R.id.idTvMessage)).getText().toString());
        confirm.findViewById(R.id.idBtnYes).performClick();
        Hub.later(5000);
        // message(true) closes the popup; unlike the owner's delete there is no Dismiss step.
        assertEquals("The device has been removed from your account.", Hub.message(true));
        AppHost.waitFor(() -> heard.saw(owner.deviceId + "m2m {\"revoke_device\":\"" + owner.deviceId + "\",\"guest_user_id\":"));
        // A restart would be echoed by the controller a moment later.
        Thread.sleep(1000);
        // Drains pending main-thread work so any echo sent during the second of sleep would
        // already have reached Heard.
        AppHost.idle();
        // No restart echo was heard, so revoking did not restart the owner's controller.
        assertFalse(heard.saw(owner.deviceId + "status -9"));
        assertNull(Hub.device(owner.deviceId));
        assertFalse(guest.cloud("web_get_user_and_device_details", "{}").toString().contains(owner.deviceId));
        // The owner's cloud details still list the device.
        assertTrue(owner.cloud("web_get_user_and_device_details", "{}").toString().contains(owner.deviceId));
    }

    /** Opens the settings of a device from its row's settings icon in the hub. */
    private static DeviceDetailSettingActivity open(Hub hub, String deviceId) throws Exception {
        // Reads the stored name first; every row whose name matches gets its settings icon
        // clicked, so with duplicate names more than one row would be clicked.
        String name = Hub.device(deviceId).getDevice_name();
        // The loop ends at the first position without a bound row, so only rows already laid out
        // are searched.
        for (int i = 0; hub.row(i) != null; i++)
            if (hub.name(i).equals(name))
                hub.row(i).findViewById(R.id.idIvDeviceSetting).performClick();
        Intent intent = Hub.started(hub.hub);
        // Pauses and stops the hub as a covering screen would, before the settings screen is set
        // up.
        hub.leave();
        return Hub.open(DeviceDetailSettingActivity.class, intent);
    }

    /** Opens the map from the settings' link and waits until it is drawn. */
    private static DeviceAddressOnMapsActivity map(DeviceDetailSettingActivity settings) throws Exception {
        settings.findViewById(R.id.idlbl_showlocation_onmap).performClick();
        DeviceAddressOnMapsActivity map = Hub.open(DeviceAddressOnMapsActivity.class, Hub.started(settings));
        // googleMap stays null until the map is ready, so callers can read markers and polygons
        // only after this wait.
        AppHost.waitFor(() -> map.googleMap != null);
        return map;
    }

    /** What the app hears from the broker, as its screens do. */
    public static class Heard {
        /**
         * A copy-on-write list lets saw iterate while new messages are being added.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        Heard() {
            // Registering in the constructor means only messages posted after construction are
            // recorded.
            GlobalBus.getBus().register(this);
        }

        @Subscribe
        public void on(Events.MessageReceived message) {
            // Stored as topic, a space, then payload, so a prefix such as the device id followed
            // by status -9 matches both the topic and the start of the payload.
            seen.add(message.getTopic() + " " + message.getMessage());
        }

        /**
         * True as soon as any recorded message starts with the prefix; false when nothing matches
         * or nothing has been recorded.
         */
        boolean saw(String prefix) {
            for (String message : seen)
                if (message.startsWith(prefix))
                    return true;
            return false;
        }
    }
}
