/*
 * Runs three end-to-end sign-up journeys under HostRunner, against the app and the backend that
 * AppHost starts, using the SetupSteps helpers imported statically (phoneReady, tap, type, await,
 * top, follow, idleFor, clockUntil, walk). Each test starts the host, readies the phone and
 * reaches the device-id step through toDeviceIdStep. From there the tests take separate routes: a
 * full BluFi sign-up that ends on the hub, id validation plus the QR scan, and the soft-AP
 * fallback when no controller answers a scan. showQrCode feeds the QR reader a synthetic camera
 * frame, and the @After hook hands cleanup to SetupSteps.
 */
package com.calralor.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.*;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.QRCodeDecoderActivity;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.activities.new_process.HardwareSetUpProcessActivityActivity;
import com.calralor.fragment.new_process.*;
import com.calralor.model.Device;
import com.calralor.utility.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import io.realm.Realm;

import static com.calralor.setup.SetupSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SignUpTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so a test that stops half way
     * still has its activities closed by SetupSteps.
     */
    @After
    public void closeActivities() {
        SetupSteps.closeActivities();
    }

    @Test
    public void newUserSetsUpTheControllerRegistersAndReachesTheHub() throws Exception {
        AppHost.start();
        phoneReady();
        // mac is fresh, so the free-controller check passes. taken is a second address, registered
        // just below with a different controller, so the email step can be seen refusing it later.
        String mac = AppHost.newDeviceMac(), email = AppHost.newEmail(), taken = AppHost.newEmail();
        AppHost.register(taken, "secret12", AppHost.newDeviceMac(), 1);
        FragmentActivity host = toDeviceIdStep();
        // The steps draw their own title bar; the hub keeps the action bar for its menu.
        assertNull(((AppCompatActivity) host).getSupportActionBar());
        type(host, R.id.idEtManualDeviceId, mac);
        tap(host, R.id.idBtnConnect);
        // Web service 43 finds the controller free.
        await(host, SStep3CheckPhoneSettingToConfigureDeviceFragment.class);
        tap(host, R.id.idBtnYes);
        Fragment signal = await(host, SStep3_1CheckPhoneWiFiSignalStrengthFragment.class);
        // Three seconds of clock let the signal screen fill in its SSID and strength labels before
        // they are read.
        idleFor(3000);
        assertEquals(HOME_WIFI, ((TextView) signal.requireView().findViewById(R.id.idTvWiFiSSID)).getText().toString());
        assertEquals("EXCELLENT", ((TextView) signal.requireView().findViewById(R.id.idTvWiFiStrengthStatus)).getText().toString());
        toBlufiScan(host);
        // BluFi: the strongest controller found is given the phone's Wi-Fi.
        BlufiController controller = new BlufiController(mac, true);
        controller.advertise(-60);
        // clockUntil keeps advancing time through the scan's timers until the password step is on
        // top; await then returns that step.
        clockUntil(() -> top(host) instanceof SStep8ConfigureWifiPasswordFragment);
        await(host, SStep8ConfigureWifiPasswordFragment.class);
        type(host, R.id.idEtPassword, "wifi-secret");
        tap(host, R.id.idBtnNext);
        await(host, SStep9IsDeviceBlinkYelloFragment.class);
        // The SSID is expected at record 2 and the password at record 3 of what the controller
        // received.
        assertEquals(HOME_WIFI, controller.sent(2));
        assertEquals("wifi-secret", controller.sent(3));
        tap(host, R.id.idBtnYes);

        await(host, SStep10AddDeviceNameAndDoorFragment.class);
        // The door count is left as it is shown: one door.
        type(host, R.id.idEtDeviceName, "Side gate");
        tap(host, R.id.idBtnNext);

        // Walking: the most accurate fix of the ten seconds is kept.
        await(host, SStep11LearnDeviceLocationFragment.class);
        tap(host, R.id.idBtnNext);
        // Each fix is latitude, longitude and accuracy. The smallest accuracy figure wins: of 25,
        // 6 and 14 the second fix is kept, which the Realm checks at the end expect as 40.102,
        // -75.202.
        walk(new double[]{40.101, -75.201, 25}, new double[]{40.102, -75.202, 6}, new double[]{40.103, -75.203, 14});
        // Idling the whole ten seconds lets the sampling window close before Next is tapped.
        idleFor(10000);
        tap(host, R.id.idBtnNext);
        await(host, SStep11_1DeviceAddressFragment.class);
        type(host, R.id.idEtDeviceAddress, "12 Elm Street, Springfield");
        tap(host, R.id.idBtnNext);

        await(host, SStep12FirstNameLastNameFragment.class);
        type(host, R.id.idEtFirstName, "Ada");
        type(host, R.id.idEtLastName, "Lovelace");
        tap(host, R.id.idBtnNext);
        // Web service 25 refuses an address already in use, then mails a code to a new one.
        await(host, SStep13EmailFragment.class);
        type(host, R.id.idEtEmailAddress, taken);
        tap(host, R.id.idBtnNext);
        AppHost.waitFor(() -> dialogText().contains("already registered"));
        type(host, R.id.idEtEmailAddress, email);
        tap(host, R.id.idBtnNext);
        await(host, SStep14VerifyEmailAddressFragment.class);
        String code = mailedCode(email);
        // The wrong code is chosen so that it can never equal the mailed one: 2222 if 1111 was
        // mailed, otherwise 1111.
        type(host, R.id.pin_view, code.equals("1111") ? "2222" : "1111");
        assertEquals(string(R.string.wrong_code), dialogText());
        type(host, R.id.pin_view, code);
        // The right code brings up an agreement dialog, and its accept button leads to the
        // password step.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreement_accept).performClick();
        await(host, SStep15PasswordFragment.class);
        type(host, R.id.idEtPassword, "garage99");
        type(host, R.id.idEtConfirmPassword, "garage99");
        tap(host, R.id.idBtnNext);

        // Step 16 takes the id typed in step 0 and registers (web service 2); the controller's
        // old firmware is updated before the success step.
        passForceOtaCheck(host);
        tap(host, R.id.idBtnNext);
        FragmentActivity guide = follow(host, HardwareSetUpProcessActivityActivity.class);
        // Walks the hardware guide. The wire-position step needs its "found" button and every
        // other step needs Next. After each tap the loop waits for the top fragment to change, so
        // no second tap lands on the same step.
        while (!(top(guide) instanceof HStep10HardwareSetupSuccessFragment)) {
            Fragment step = top(guide);
            tap(guide, step instanceof HStep6CheckWirePositionFragment ? R.id.idBtnIFound : R.id.idBtnNext);
            AppHost.waitFor(() -> top(guide) != step);
        }
        tap(guide, R.id.idBtnNext);
        // Finishing the guide starts the hub; follow switches the test to it.
        Activity hub = follow(guide, UserSpecificFuctionsActivity.class);
        AppHost.waitFor(() -> AppHost.screenText(hub).contains("Side gate"));
        // Unlike the setup steps checked at the start, the hub has a support action bar.
        assertNotNull(((AppCompatActivity) hub).getSupportActionBar());

        assertEquals(email, Utils.getLoginUser().getEmail());
        assertEquals("Ada Lovelace", Utils.getLoginUser().getUser_full_name());
        // The account owns a single controller, so the first Device row is the one just
        // registered.
        Device device = Realm.getDefaultInstance().where(Device.class).findFirst();
        assertEquals("12 Elm Street, Springfield", device.getAddress());
        assertEquals(40.102, device.getLatitude(), 1e-9);
        assertEquals(-75.202, device.getLongitude(), 1e-9);
        // One garage, the door count left as shown in step 10.
        assertEquals(1, device.getGarage_count());
        // Once the guide has handed over to the hub, it is finishing.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void deviceIdIsTypedOrScannedAndMustBeFree() throws Exception {
        AppHost.start();
        phoneReady();
        // taken belongs to another account; mac is unregistered.
        String taken = AppHost.newDeviceMac(), mac = AppHost.newDeviceMac();
        AppHost.register(AppHost.newEmail(), "secret12", taken, 1);
        FragmentActivity host = toDeviceIdStep();
        // One device-id field: the one Next reads.
        ArrayList<View> fields = new ArrayList<>();
        // addFocusables collects every focusable view of the step; keeping only EditTexts counts
        // the input fields, which must be exactly one.
        top(host).requireView().addFocusables(fields, View.FOCUS_FORWARD);
        fields.removeIf(field -> !(field instanceof EditText));
        assertEquals(1, fields.size());
        // A partial id is rejected, and the error is shown on the field's TextInputLayout rather
        // than in a dialog.
        type(host, R.id.idEtManualDeviceId, "24:0a:c4:12");
        tap(host, R.id.idBtnConnect);
        TextInputLayout label = top(host).requireView().findViewById(R.id.idEtManualDeviceIdLabel);
        assertEquals(string(R.string.enter_valid_deviceid), String.valueOf(label.getError()));
        type(host, R.id.idEtManualDeviceId, taken);
        tap(host, R.id.idBtnConnect);
        AppHost.waitFor(() -> dialogText().contains("already registered with another account"));
        // After the refusal the user stays on the device-id step.
        assertTrue(top(host) instanceof SStep0CheckDeviceFirmwareVersion);

        // The QR route: the camera sees the code printed on the controller (request 104).
        tap(host, R.id.idBtnScan);
        // Robolectric records the activity start without running it, so the reader is built here
        // from the recorded intent.
        ShadowActivity.IntentForResult scan = shadowOf(host).getNextStartedActivityForResult();
        QRCodeDecoderActivity reader = Robolectric.buildActivity(QRCodeDecoderActivity.class, scan.intent).setup().get();
        // The code holds the id in upper case, padded with spaces; the check below expects those
        // spaces gone by the time it reaches the field.
        showQrCode(reader, " " + mac.toUpperCase() + " ");
        AppHost.waitFor(reader::isFinishing);
        // Passes the reader's result back to the host as the result of the recorded start.
        shadowOf(host).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        AppHost.idle();
        assertEquals(mac.toUpperCase(), ((EditText) top(host).requireView().findViewById(R.id.idEtManualDeviceId)).getText().toString());
        tap(host, R.id.idBtnConnect);
        await(host, SStep3CheckPhoneSettingToConfigureDeviceFragment.class);
    }

    @Test
    public void withNoControllerInRangeTheSoftApRouteTakesOver() throws Exception {
        AppHost.start();
        phoneReady();
        FragmentActivity host = toDeviceIdStep();
        type(host, R.id.idEtManualDeviceId, AppHost.newDeviceMac());
        tap(host, R.id.idBtnConnect);
        await(host, SStep3CheckPhoneSettingToConfigureDeviceFragment.class);
        tap(host, R.id.idBtnYes);
        toBlufiScan(host);
        // Three empty scans, then the offer of the soft-AP route.
        clockUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.idBtnTapOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnTapOk).performClick();
        await(host, SStep8_1InstructionConfigureAPWifiFragment.class);
        tap(host, R.id.idBtnNext);
        Fragment page = await(host, SStep8_2InstructionConfigureAPWifiFragment.class);
        WebView web = page.requireView().findViewById(R.id.idWvWifiManager);
        View done = page.requireView().findViewById(R.id.idIvDoneProcess);
        String base = "http://connectivitycheck.gstatic.com";
        // The soft-AP page starts by loading the base URL.
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        // The controller's page does not answer within ten seconds: offer to try again.
        idleFor(10000);
        // Cast to the androidx AlertDialog so its positive button can be reached.
        androidx.appcompat.app.AlertDialog problem = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(problem.isShowing());
        // Now its pages load; the user sends the Wi-Fi settings and the controller connects.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The navigations are fed straight to the WebViewClient. The settings page leaves the done
        // icon hidden, and only the connecting page reveals it.
        client.shouldOverrideUrlLoading(web, base + "/wifi.tpl");
        AppHost.idle();
        assertEquals(View.INVISIBLE, done.getVisibility());
        client.shouldOverrideUrlLoading(web, base + "/connecting.html");
        AppHost.idle();
        assertEquals(View.VISIBLE, done.getVisibility());
        tap(host, R.id.idIvDoneProcess);
        await(host, SStep9IsDeviceBlinkYelloFragment.class);
    }

    /**
     * Launches the app and chooses New user, then Yes, which leaves the host on the device-id step
     * for the caller.
     */
    private static FragmentActivity toDeviceIdStep() throws Exception {
        FragmentActivity host = (FragmentActivity) AppHost.launch();
        tap(host, R.id.idBtnNewUser);
        await(host, NewUserFragment.class);
        tap(host, R.id.idBtnYes);
        await(host, SStep0CheckDeviceFirmwareVersion.class);
        return host;
    }

    /** Shows the reader's camera one preview frame (NV21) holding the QR code of the text. */
    private static void showQrCode(QRCodeDecoderActivity reader, String text) throws Exception {
        // The reader opens its camera only when its preview surface is created. If no camera
        // exists yet, surfaceCreated is fired by hand on a copy of the callback list, so a
        // callback that changes the list cannot disturb the loop.
        if (ReflectionHelpers.getField(reader, "mCamera") == null) {
            SurfaceHolder holder = shadowOf((SurfaceView) reader.findViewById(R.id.idSvCameraPreview)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()))
                callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(reader, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is encoded at the preview's own size, so each module maps onto one pixel
        // of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luma plane of width*height bytes followed by a chroma plane half that
        // size. A 640x480 preview gives 460800 bytes, of which the first 307200 are luma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
