/*
 * Robolectric tests that drive a signed-in user's set-up flows end to end: linking a second
 * controller, changing its Wi-Fi over BluFi, relearning its address, and changing the account
 * e-mail. Each test starts the app host, registers a fresh account with one controller, signs in,
 * then moves through a host activity's stacked step fragments with the shared await, tap and type
 * helpers. The radios are set with phoneReady before any step that checks the phone. Results are
 * read from dialog text, Realm devices, the frames the fake controller received, or stored session
 * values.
 */
package com.calralor.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.DeviceDetailSettingActivity;
import com.calralor.activities.new_process.ChangeEmailProcessActivity;
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.fragment.new_process.*;
import com.calralor.model.Device;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import static com.calralor.setup.SetupSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set-up jobs of a signed-in user: another controller, new Wi-Fi, a new address, a new e-mail. */
@RunWith(HostRunner.class)
public class DeviceSetupTest {
    /**
     * JUnit runs this after every test, even a failed one, so each test starts with no activities
     * left over.
     */
    @After
    public void closeActivities() {
        SetupSteps.closeActivities();
    }

    @Test
    public void linkAnotherControllerToTheAccount() throws Exception {
        AppHost.start();
        phoneReady();
        // Two fresh MACs: owned is registered with the account, and mac is the controller still to
        // be linked.
        String email = AppHost.newEmail(), owned = AppHost.newDeviceMac(), mac = AppHost.newDeviceMac();
        AppHost.register(email, "secret12", owned, 1);
        Activity hub = AppHost.signIn(email, "secret12");
        shadowOf(hub).clickMenuItem(R.string.menu_link_device);
        // follow pauses and stops the hub, checks that it started the link activity, and builds
        // that activity as the new foreground.
        FragmentActivity host = follow(hub, NewLinkDeviceRegistrationProcessActivity.class);
        await(host, SStep2LetGetStartedSoftwareSetUpFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep0CheckDeviceFirmwareVersion.class);
        // A controller already in the account is offered a Wi-Fi change instead.
        type(host, R.id.idEtManualDeviceId, owned);
        // Connecting the controller already in the account shows the same-device warning and does
        // not advance the steps.
        tap(host, R.id.idBtnConnect);
        assertEquals(string(R.string.warning_same_device_add_wifi_config), dialogText());
        type(host, R.id.idEtManualDeviceId, mac);
        tap(host, R.id.idBtnConnect);
        await(host, SStep3CheckPhoneSettingToConfigureDeviceFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep3_1CheckPhoneWiFiSignalStrengthFragment.class);
        // Wi-Fi off: the phone check holds the user back.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Wi-Fi is switched off only for the next tap, then back on before retrying.
        wifi.setWifiEnabled(false);
        tap(host, R.id.idBtnYes);
        assertEquals(string(R.string.please_check_bl_location_wifi), dialogText());
        // The Wi-Fi signal step must still be on top, because a failed check leaves the stack as
        // it was.
        assertTrue(top(host) instanceof SStep3_1CheckPhoneWiFiSignalStrengthFragment);
        wifi.setWifiEnabled(true);
        tap(host, R.id.idBtnYes);
        await(host, SStep4PoweredUpDeviceFragment.class);
        tap(host, R.id.idBtnNext);
        // Blinking yellow: it is on Wi-Fi already, so naming comes next.
        await(host, SStep4_1IsDeviceBlinkYelloFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep10AddDeviceNameAndDoorFragment.class);
        type(host, R.id.idEtDeviceName, "Workshop");
        tap(host, R.id.idNumberOfDoor);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        tap(host, R.id.idBtnNext);
        await(host, SStep11LearnDeviceLocationFragment.class);
        tap(host, R.id.idBtnNext);
        // One fix at 41.5, -72.5 with 9 m accuracy, then ten seconds of clock time so the location
        // step finishes its window with a fix.
        walk(new double[]{41.5, -72.5, 9});
        idleFor(10000);
        tap(host, R.id.idBtnNext);
        await(host, SStep11_1DeviceAddressFragment.class);
        type(host, R.id.idEtDeviceAddress, "7 Mill Road, Riverton");
        tap(host, R.id.idBtnNext);
        // Step 16 links the id from step 0 at once (web service 5), then checks its firmware.
        passForceOtaCheck(host);
        // The new device is found by the name typed earlier. If none matches, linked stays null
        // and the count check below throws.
        Device linked = null;
        for (Device device : Realm.getDefaultInstance().where(Device.class).findAll())
            if ("Workshop".equals(device.getDevice_name()))
                linked = device;
        assertEquals(3, linked.getGarage_count());
        assertEquals("7 Mill Road, Riverton", linked.getAddress());
        assertEquals(41.5, linked.getLatitude(), 1e-9);
        // Two devices: the one registered with the account plus the one just linked.
        assertEquals(2, Realm.getDefaultInstance().where(Device.class).findAll().size());
    }

    @Test
    public void editWifiHandsTheControllerNewSettingsOverBlufi() throws Exception {
        AppHost.start();
        phoneReady();
        String email = AppHost.newEmail(), mac = AppHost.newDeviceMac();
        AppHost.register(email, "secret12", mac, 1);
        // openDeviceSettings waits for the hub's first device row to show its settings icon before
        // tapping it.
        DeviceDetailSettingActivity settings = openDeviceSettings(AppHost.signIn(email, "secret12"));
        settings.findViewById(R.id.idBtnEditWifiSetting).performClick();
        FragmentActivity host = follow(settings, NewEditDeviceWiFiConfigurationActivity.class);
        await(host, SStep3CheckPhoneSettingToConfigureDeviceFragment.class);
        // Bluetooth off: the phone check holds the user back.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(host, R.id.idBtnYes);
        assertEquals(string(R.string.please_check_bl_location_wifi), dialogText());
        assertTrue(top(host) instanceof SStep3CheckPhoneSettingToConfigureDeviceFragment);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap(host, R.id.idBtnYes);
        // Walks from the signal step to the BluFi scan step, answering No at the blinking step if
        // it shows.
        toBlufiScan(host);
        // Stacked steps stay in the fragment manager, so a blinking step shown at any point would
        // still be listed here.
        for (Fragment step : host.getSupportFragmentManager().getFragments())
            assertFalse(step instanceof SStep4_1IsDeviceBlinkYelloFragment);

        // The controller first fails to join, so the first attempt exercises the error path.
        BlufiController controller = new BlufiController(mac, false);
        controller.advertise(-70);
        // The scan runs on its own thread, so the shadow clock is pushed forward until the
        // password step is on top.
        clockUntil(() -> top(host) instanceof SStep8ConfigureWifiPasswordFragment);
        await(host, SStep8ConfigureWifiPasswordFragment.class);
        type(host, R.id.idEtWifiSSID, "Garage-AP");
        type(host, R.id.idEtPassword, "new-secret");
        // Sends the SSID and password frames, then the connect frame, which makes the controller
        // report station state 1 (failed).
        tap(host, R.id.idBtnNext);
        AppHost.waitFor(() -> dialogText().contains("could not join Garage-AP"));
        assertFalse(host.isFinishing());
        // With joins set, the retry's connect frame gets state 0 and the host finishes.
        controller.joins = true;
        tap(host, R.id.idBtnNext);
        AppHost.waitFor(host::isFinishing);
        // sent(2) looks for a first byte of 2<<2|1 = 9, and sent(3) for 13. Each string is decoded
        // from the byte count in frame[3], starting at byte 4.
        assertEquals("Garage-AP", controller.sent(2));
        assertEquals("new-secret", controller.sent(3));
    }

    @Test
    public void addressChangeLearnsTheSpotAndReturnsItToDeviceSettings() throws Exception {
        AppHost.start();
        phoneReady();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        DeviceDetailSettingActivity settings = openDeviceSettings(AppHost.signIn(email, "secret12"));
        settings.findViewById(R.id.idEtHomeAddress).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        // The address activity was started for a result, so it is built from the captured intent
        // rather than through follow.
        FragmentActivity host = Robolectric.buildActivity(NewDeviceAddressConfigurationActivity.class, request.intent).setup().get();
        await(host, SStep11LearnDeviceLocationFragment.class);
        // No fix within the ten seconds: the walk has to be taken again.
        tap(host, R.id.idBtnNext);
        // Ten seconds pass with no fix, so the next button turns into the retake-steps button.
        idleFor(10000);
        assertEquals(string(R.string.retake_steps), ((TextView) top(host).requireView().findViewById(R.id.idBtnNext)).getText().toString());
        tap(host, R.id.idBtnNext);
        // Two fixes, at 12 m and 40 m accuracy. The stored coordinates match the first one.
        walk(new double[]{39.95, -75.16, 12}, new double[]{39.96, -75.17, 40});
        idleFor(10000);
        tap(host, R.id.idBtnNext);
        await(host, SStep11_1DeviceAddressFragment.class);
        type(host, R.id.idEtDeviceAddress, "1600 Market Street, Philadelphia");
        tap(host, R.id.idBtnNext);
        assertTrue(host.isFinishing());
        // Hands the host's result intent back to the settings screen as RESULT_OK, as the
        // framework would on return.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(host).getResultIntent());
        assertEquals("1600 Market Street, Philadelphia", ((TextView) settings.findViewById(R.id.idEtHomeAddress)).getText().toString());
        assertEquals("39.95", SessionManagement.getStringValue(settings, "home_lati", null));
        assertEquals("-75.16", SessionManagement.getStringValue(settings, "home_longi", null));
    }

    @Test
    public void changeEmailVerifiesTheOldAndTheNewAddress() throws Exception {
        // No phoneReady here: changing the e-mail needs no radio.
        AppHost.start();
        String email = AppHost.newEmail(), newEmail = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        Activity hub = AppHost.signIn(email, "secret12");
        shadowOf(hub).clickMenuItem(R.string.menu_edit_profile);
        AppHost.idle();
        hub.findViewById(R.id.idLLChangeEmail).performClick();
        // The change-e-mail activity is built from the intent the profile screen started for a
        // result.
        FragmentActivity change = Robolectric.buildActivity(ChangeEmailProcessActivity.class,
                shadowOf(hub).getNextStartedActivityForResult().intent).setup().get();
        // Web service 38 mails a code to the current address.
        change.findViewById(R.id.idBtnNext).performClick();
        AppHost.waitFor(() -> dialogText().contains("sent to " + email));
        // mailedCode reads the mail log file named by a system property and returns the last code
        // sent to that address. The wrong code typed next is 1111, or 2222 when the mailed code is
        // 1111, so it never matches.
        String code = mailedCode(email);
        ((EditText) change.findViewById(R.id.idPinCurrentEmail)).setText(code.equals("1111") ? "2222" : "1111");
        assertEquals(string(R.string.wrong_code), dialogText());
        ((EditText) change.findViewById(R.id.idPinCurrentEmail)).setText(code);
        // Setting the right code submits it, and idling lets that verification finish before the
        // new address is typed.
        AppHost.idle();
        // Then to the new one, and web service 40 makes it the account's address.
        ((EditText) change.findViewById(R.id.idEtNewEmailAddress)).setText(newEmail);
        change.findViewById(R.id.idBtnNext).performClick();
        AppHost.waitFor(() -> dialogText().contains("sent to " + newEmail));
        // The new-address code section is shown only once that code has been mailed.
        assertEquals(View.VISIBLE, change.findViewById(R.id.idLLNewEmailAddressVerify).getVisibility());
        // An address typed after the code went out is not the one that code verifies.
        ((EditText) change.findViewById(R.id.idEtNewEmailAddress)).setText(AppHost.newEmail());
        ((EditText) change.findViewById(R.id.idPinNewEmail)).setText(mailedCode(newEmail));
        AppHost.waitFor(() -> dialogText().contains("changed to " + newEmail));
        // Dismissing the success dialog is what ends the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnDismiss).performClick();
        assertTrue(change.isFinishing());
        assertEquals(newEmail, Utils.getLoginUser().getEmail());
        // Signing in again with the new address and the old password shows the change was stored,
        // not only held locally.
        AppHost.signIn(newEmail, "secret12");
        assertEquals(newEmail, Utils.getLoginUser().getEmail());
    }
}
