/*
 * Walks the hub's options menu items after a normal sign-in: app settings, profile editing,
 * voice-assistant integrations, error reports, help and what's new. The menu helper clicks an item
 * through the activity shadow and drains the looper so the chosen screen is ready. Results are
 * read from views, preferences, the logged-in user, Realm meta rows, report files on disk, or a
 * cloud login. Hub.closeAll stops the opened screens after each test.
 */
package com.calralor.hub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AddIntegrationActivity;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class SettingsTest {

    @After
    public void closeScreens() {
        Hub.closeAll();
    }

    @Test
    public void appSettingsSetTheWidgetDeviceAndShowThePinAfterThePassword() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        menu(hub, R.string.menu_app_settings);
        TextView widget = hub.hub.findViewById(R.id.idTvSetDeviceForWidget);
        widget.performClick();
        ListView devices = ((android.app.AlertDialog) Hub.dialog()).getListView();
        // performItemClick needs a row view, so the adapter builds the first one for it.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertEquals("Home", widget.getText().toString());
        assertEquals(hub.deviceId, SessionManagement.getStringValue(hub.hub, "widget_device_id", null));

        TextView pin = hub.hub.findViewById(R.id.idTvShowAuthPIN);
        pin.performClick();
        Dialog password = Hub.dialogWith(R.id.idEtGarageDoorName);
        EditText field = password.findViewById(R.id.idEtGarageDoorName);
        field.setText("wrong12");
        password.findViewById(R.id.idBtnYes).performClick();
        // A wrong password sets an error on the field; the same dialog then takes the right one.
        assertNotNull(field.getError());
        field.setText("secret12");
        password.findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> pin.getText().toString().matches("\\d{6}"));
        // Running the clock on by 60 seconds hides the PIN again.
        Hub.later(60_000);
        assertEquals(hub.hub.getString(R.string.show_pin), pin.getText().toString());
    }

    @Test
    public void editProfileChangesTheNameAndThePassword() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        menu(hub, R.string.menu_edit_profile);
        EditText name = hub.hub.findViewById(R.id.idEtUserFullName);
        name.setText("Al");
        hub.hub.findViewById(R.id.idBtnUpdateUserInfo).performClick();
        assertNotNull(name.getError());
        name.setText("Alice Smith");
        hub.hub.findViewById(R.id.idBtnUpdateUserInfo).performClick();
        assertEquals("Profile updated successfully.", Hub.message(true));
        assertEquals("Alice Smith", Utils.getLoginUser().getUser_full_name());

        EditText current = hub.hub.findViewById(R.id.idEtCurrentPassword);
        EditText password = hub.hub.findViewById(R.id.idEtPassword);
        EditText confirm = hub.hub.findViewById(R.id.idEtConfirmPassword);
        current.setText("secret12");
        password.setText("newpass34");
        confirm.setText("newpass35");
        hub.hub.findViewById(R.id.idBtnUpdatePassword).performClick();
        assertEquals("Confirm Password entered do not match", Hub.message(true));
        current.setText("wrong12");
        confirm.setText("newpass34");
        hub.hub.findViewById(R.id.idBtnUpdatePassword).performClick();
        assertEquals("Your current password is not correct.", Hub.message(true));
        current.setText("secret12");
        hub.hub.findViewById(R.id.idBtnUpdatePassword).performClick();
        assertEquals("Password updated successfully.", Hub.message(true));
        assertEquals("", current.getText().toString());
        assertEquals(Utils.md5("newpass34"), Utils.getLoginUser().getPassword());
        // A cloud login with the MD5 of the new password returns status 1.
        assertEquals(1, hub.cloud("app_login", "{\"email_id\":\"" + hub.email + "\",\"password\":\"" + Utils.md5("newpass34") + "\"}")
                .get("status").getAsInt());
    }

    @Test
    public void integrationsAreAddedMappedToADeviceGivenAPinAndDeleted() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        hub.cloud("app_add_integration", "{\"role\":6,\"email_id\":\"" + hub.email + "\",\"user_full_name\":\"Google Home\",\"password\":\"x\"}");
        // Nothing in the app starts the add screen; it is opened as Android would.
        Activity add = Hub.open(AddIntegrationActivity.class, null);
        add.findViewById(R.id.idEtUserFullName).performClick();
        ListView choices = ((AlertDialog) Hub.dialog()).getListView();
        // The picker's first choice is the assistant added on this screen and the one that is
        // selected.
        assertEquals("Alexa", choices.getAdapter().getItem(0).toString());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ((EditText) add.findViewById(R.id.idEtUserName)).setText("echo.owner@mail.example");
        add.findViewById(R.id.idBtnSaveAlexa).performClick();
        AppHost.waitFor(add::isFinishing);
        assertEquals("Voice assistant added successfully.", ShadowToast.getTextOfLatestToast());

        menu(hub, R.string.menu_integrations);
        ListView list = hub.hub.findViewById(R.id.deviceListView);
        // Waits for both integrations; rows are then found by name, not by a fixed order.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // The row's User id keys its Meta rows in Realm.
        int alexaId = ((User) list.getAdapter().getItem(position(list, "Alexa"))).getId();
        View alexa = list.getAdapter().getView(position(list, "Alexa"), null, list);
        // The PIN button is hidden on the row of the integration added through the cloud.
        assertEquals(View.GONE, list.getAdapter().getView(position(list, "Google Home"), null, list)
                .findViewById(R.id.btnAlexaSetPIN).getVisibility());

        alexa.findViewById(R.id.btnAlexaSetDevice).performClick();
        RadioGroup garages = hub.hub.findViewById(R.id.bottomsheet_garagelist);
        // Picking the first garage saves the mapping, stored as va_mapping_deviceid meta holding
        // the device id.
        garages.getChildAt(0).performClick();
        assertEquals("User settings saved successfully !!", Hub.message(true));
        assertTrue(((RadioButton) garages.getChildAt(0)).isChecked());
        assertEquals(hub.deviceId, meta(alexaId, "va_mapping_deviceid"));

        alexa.findViewById(R.id.btnAlexaSetPIN).performClick();
        AppHost.idle();
        AlertDialog pinDialog = (AlertDialog) Hub.dialog();
        ((EditText) pinDialog.findViewById(R.id.pin_view)).setText("12");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(pinDialog.isShowing());
        ((EditText) pinDialog.findViewById(R.id.pin_view)).setText("1234");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !pinDialog.isShowing());
        assertEquals("1234", meta(alexaId, "va_mapping_deviceid_pincode"));

        alexa.findViewById(R.id.idIvDelete).performClick();
        Hub.dialogWith(R.id.idBtnYes).findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        // After the delete, the remaining integration moves to position 0.
        assertEquals(0, position(list, "Google Home"));
    }

    @Test
    public void errorReportUploadsTheLogWithTheDescription() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        menu(hub, R.string.menu_send_error_report);
        EditText details = hub.hub.findViewById(R.id.idEtOtherDetails);
        details.setText("Too short");
        hub.hub.findViewById(R.id.idBtnSendErrorReport).performClick();
        assertEquals(hub.hub.getString(R.string.add_valid_description), Hub.message(true));

        String description = "Door did not open at " + System.nanoTime();
        details.setText(description);
        hub.hub.findViewById(R.id.idBtnSendErrorReport).performClick();
        assertEquals(hub.hub.getString(R.string.send_error_report_message), Hub.message(true));
        assertEquals("", details.getText().toString());
        File[] reports = new File(System.getProperty("standin.dir"), "reports").listFiles();
        boolean found = false;
        for (File report : reports) {
            String text = new String(Files.readAllBytes(report.toPath()));
            // Results are OR-ed across files, so a single report holding all three parts is
            // enough.
            found |= text.contains(description) && text.contains("device_id: " + hub.deviceId) && text.contains("Publishing to topic");
        }
        assertTrue(found);
    }

    @Test
    public void helpOpensThePhoneMakersPageAndWhatsNewThisVersionsNotes() throws Exception {
        Hub hub = Hub.account(1);
        hub.online();
        ShadowBuild.setManufacturer("Xiaomi");
        menu(hub, R.string.menu_help);
        WebView help = hub.hub.findViewById(R.id.webview);
        // The help page loads asynchronously, so this waits for a URL before checking its prefix.
        AppHost.waitFor(() -> Shadows.shadowOf(help).getLastLoadedUrl() != null);
        assertTrue(Shadows.shadowOf(help).getLastLoadedUrl().startsWith(
                "https://connect.garage-vendor.example/garage_app_ws/app_instruction/Xiaomi.html?sec"));

        menu(hub, R.string.menu_whats_new);
        WebView notes = hub.hub.findViewById(R.id.wv_agreement_text);
        assertEquals("https://connect.example/garage_app_ws/app_instruction/version_details/"
                + Utility.appVersionCode(hub.hub) + ".html", Shadows.shadowOf(notes).getLastLoadedUrl());
    }

    private static void menu(Hub hub, int item) {
        // Clicks the item as if chosen from the options menu, then drains the looper so the screen
        // it opens has been drawn.
        Shadows.shadowOf(hub.hub).clickMenuItem(item);
        AppHost.idle();
    }

    /**
     * Index of the first integration whose full name matches, or -1 when none does.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((User) list.getAdapter().getItem(i)).getUser_full_name().equals(name))
                return i;
        return -1;
    }

    /**
     * Value of the user's meta row under the key, or null when there is none.
     */
    private static String meta(int userId, String key) {
        Meta meta = Realm.getDefaultInstance().where(Meta.class).equalTo("user_id", userId).equalTo("meta_key", key).findFirst();
        return meta == null ? null : meta.getMeta_value();
    }
}
