package com.calralor.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.DeviceDetailSettingActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.fragment.new_process.*;
import com.calralor.utility.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moves the set-up tests share: the phone's radios, the step on top of a host, the mailed code,
 * a walk to learn the garage's location, and a controller waiting for Wi-Fi settings over BluFi.
 */
final class SetupSteps {
    static final String HOME_WIFI = "HomeNet";

    /** Wi-Fi on and joined to HOME_WIFI, Bluetooth and location on, the steps' permissions granted. */
    static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_WIFI);
        shadowOf(info).setRssi(-45);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** The step shown last in the host's step container. */
    static Fragment top(FragmentActivity host) {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (fragments.get(i).getId() == R.id.idLlFragmentContainer)
                return fragments.get(i);
        return null;
    }

    /** Waits until the step on top is of the given class and returns it. */
    static <T extends Fragment> T await(FragmentActivity host, Class<T> step) throws Exception {
        AppHost.waitFor(() -> step.isInstance(top(host)) && top(host).getView() != null);
        // Each step is added over the earlier ones: it must hide them and take their touches.
        View root = top(host).requireView();
        assertTrue(root.isClickable() && root.getBackground().getOpacity() == PixelFormat.OPAQUE);
        return step.cast(top(host));
    }

    /** Taps a view of the step on top (steps are stacked, so the ids repeat beneath it). */
    static void tap(FragmentActivity host, int id) {
        top(host).requireView().findViewById(id).performClick();
        AppHost.idle();
    }

    static void type(FragmentActivity host, int id, String text) {
        ((EditText) top(host).requireView().findViewById(id)).setText(text);
    }

    /** From the Wi-Fi signal step (3_1) on to the BluFi scan (7), resetting the controller. */
    static void toBlufiScan(FragmentActivity host) throws Exception {
        await(host, SStep3_1CheckPhoneWiFiSignalStrengthFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep4PoweredUpDeviceFragment.class);
        tap(host, R.id.idBtnNext);
        AppHost.waitFor(() -> top(host) instanceof SStep4_1IsDeviceBlinkYelloFragment || top(host) instanceof SStep5ResetDeviceFragment);
        if (top(host) instanceof SStep4_1IsDeviceBlinkYelloFragment)
            tap(host, R.id.idBtnNo);
        await(host, SStep5ResetDeviceFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep6IsDeviceResetFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep7ConnectnigViaBlufiFragment.class);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Moves the clock on until the condition holds: the BluFi scan runs on its own thread, which
     * checks the (shadow) clock once a real second.
     */
    static void clockUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 200)
                throw new AssertionError("timed out waiting");
            idleFor(2000);
            Thread.sleep(100);
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Builds the activity that the given one started last; the starter goes to the background. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    /** Opens the settings of the first device in the hub's list. */
    static DeviceDetailSettingActivity openDeviceSettings(Activity hub) throws Exception {
        AppHost.waitFor(() -> hub.findViewById(R.id.idIvDeviceSetting) != null);
        hub.findViewById(R.id.idIvDeviceSetting).performClick();
        return follow(hub, DeviceDetailSettingActivity.class);
    }

    /** The message of the newest message dialog still showing. */
    static String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            android.widget.TextView message = dialogs.get(i).findViewById(R.id.idTvMessage);
            if (dialogs.get(i).isShowing() && message != null)
                return message.getText().toString();
        }
        return "";
    }

    /** Nothing ends a test's activities, and a hub left running would take the next test's bus events. */
    static void closeActivities() {
        for (Stage stage : Stage.values())
            if (stage != Stage.DESTROYED)
                for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)))
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    /** The last code the cloud mailed to the address. */
    static String mailedCode(String email) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.mail"))), StandardCharsets.UTF_8);
        String code = null;
        for (String mail : log.split("\n----\n")) {
            Matcher m = Pattern.compile("verification code .* is (\\d+)\\.").matcher(mail);
            if (mail.contains("To: " + email + "\n") && m.find())
                code = m.group(1);
        }
        if (code == null)
            throw new AssertionError("no code mailed to " + email);
        return code;
    }

    /** GPS fixes one second apart, each (latitude, longitude, accuracy in metres). */
    static void walk(double[]... fixes) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (double[] fix : fixes) {
            idleFor(1000);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setAccuracy((float) fix[2]);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        AppHost.idle();
    }

    /**
     * A controller in set-up mode: it advertises its BluFi name when scanned, takes the frames the
     * app writes, and answers the request to join Wi-Fi with the station state it is given.
     */
    static class BlufiController {
        private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
        final BluetoothDevice device;
        final List<byte[]> frames = new ArrayList<>();
        private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        private BluetoothGatt gatt;
        /** Whether the controller manages to join the network it is given. */
        boolean joins;

        BlufiController(String mac, boolean joins) {
            this.joins = joins;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase());
            shadowOf(device).setName("BLUFI_" + mac.substring(12).replace(":", ""));
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    frames.add(value);
                    // The control frame "connect to the AP" (subtype 3, type 0) ends the settings.
                    if (value[0] == 0x0c)
                        new android.os.Handler(Looper.getMainLooper()).post(() -> report(BlufiController.this.joins ? 0 : 1));
                    return super.setValue(value);
                }
            });
            service.addCharacteristic(notify);
            shadowOf(device).setGattConnectionInterceptor(newGatt -> {
                gatt = newGatt;
                shadowOf(newGatt).addDiscoverableService(service);
                newGatt.connect();
            });
        }

        /** Shows the controller to every running BLE scan. */
        void advertise(int rssi) {
            ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        /** The Wi-Fi state report: op mode station, then the station state (0 joined, 1 failed). */
        private void report(int staState) {
            notify.setValue(new byte[]{0x3d, 0, 0, 3, 1, (byte) staState, 0});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }

        /** The text of the data frame with the given subtype (2 SSID, 3 password). */
        String sent(int subtype) {
            for (byte[] frame : frames)
                if (frame[0] == (subtype << 2 | 1))
                    return new String(frame, 4, frame[3], StandardCharsets.UTF_8);
            return null;
        }
    }

    /**
     * Step 16_2: the controller reports its firmware over MQTT ("-3"); an old one is ordered to
     * update ("8") and "try again" checks anew, until the success step follows.
     */
    static void passForceOtaCheck(FragmentActivity host) throws Exception {
        await(host, SStep16_2CheckForceOTANeededFragment.class);
        for (int i = 0; i < 100 && !(top(host) instanceof SStep17SoftwareSetupSuccessFragment); i++) {
            idleFor(500);
            android.view.View tryAgain = top(host).requireView().findViewById(R.id.idBtnTryAgain);
            if (tryAgain != null && tryAgain.getVisibility() == android.view.View.VISIBLE)
                tryAgain.performClick();
            Thread.sleep(100);
        }
        await(host, SStep17SoftwareSetupSuccessFragment.class);
    }
}
