/*
 * Opens DeviceSettingsFragment without arguments on first creation. Menu taps swap screens in
 * idLlFragmentContainer, start the link-device activity, or start logout. Screens are swapped
 * without a fragment back stack, so onBackPressed decides itself whether to go back to the device
 * list or leave. Logout sends the device UUID to the server, and any reply then clears the local
 * session and starts the registration activity in a new, cleared task.
 */
package com.calralor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.fragment.AppSettingFragment;
import com.calralor.fragment.DeviceSettingsFragment;
import com.calralor.fragment.EditProfileFragment;
import com.calralor.fragment.HelpWebViewFragment;
import com.calralor.fragment.IntegrationFragment;
import com.calralor.fragment.SendErrorReport;
import com.calralor.fragment.WhatsNewFragment;
import com.calralor.model.Attributes;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.ws.WebserviceWrapper;

/**
 * The signed-in user's home: the device list, and an options menu for the account screens, linking
 * another device and logging out. Each screen replaces the previous one in idLlFragmentContainer.
 */
public class UserSpecificFuctionsActivity extends AppCompatActivity implements WebserviceWrapper.WebserviceResponse {

    /**
     * The menu entries. Each item's id is its title's string id.
     */
    private static final int[] MENU_ITEMS = {R.string.menu_devices, R.string.menu_app_settings,
            R.string.menu_edit_profile, R.string.menu_integrations, R.string.menu_link_device,
            R.string.menu_send_error_report, R.string.menu_help, R.string.menu_whats_new,
            R.string.menu_logout};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_specific_fuctions);
        // Without arguments the device list opens the last visited device straight away.
        if (savedInstanceState == null) {
            showScreen(new DeviceSettingsFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            // The item order is the array index, so the menu shows entries in MENU_ITEMS order.
            // The title is loaded from the same string resource that serves as the item id.
            menu.add(Menu.NONE, MENU_ITEMS[i], i, MENU_ITEMS[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.menu_devices:
                showDeviceList();
                return true;
            case R.string.menu_app_settings:
                showScreen(new AppSettingFragment());
                return true;
            case R.string.menu_edit_profile:
                showScreen(new EditProfileFragment());
                return true;
            case R.string.menu_integrations:
                showScreen(new IntegrationFragment());
                return true;
            case R.string.menu_link_device:
                // Linking a device runs as its own activity on top of this one, not as a fragment
                // here.
                startActivity(new Intent(this, NewLinkDeviceRegistrationProcessActivity.class));
                return true;
            case R.string.menu_send_error_report:
                showScreen(new SendErrorReport());
                return true;
            case R.string.menu_help:
                showScreen(new HelpWebViewFragment());
                return true;
            case R.string.menu_whats_new:
                showScreen(new WhatsNewFragment());
                return true;
            case R.string.menu_logout:
                callApiLogout();
                return true;
        }
        // Ids that are not listed, such as the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from any other screen returns to the device list; back from the list leaves.
     */
    @Override
    public void onBackPressed() {
        // Checks the fragment currently shown in the container, whether or not it was opened with
        // arguments.
        if (getSupportFragmentManager().findFragmentById(R.id.idLlFragmentContainer) instanceof DeviceSettingsFragment) {
            super.onBackPressed();
        } else {
            showDeviceList();
        }
    }

    /**
     * The device list as chosen by the user, which stays on the list.
     */
    private void showDeviceList() {
        Fragment deviceList = new DeviceSettingsFragment();
        Bundle args = new Bundle();
        // The argument the device list reads to tell a menu choice apart from the first start in
        // onCreate.
        args.putString("is_menu_pressed", "yes");
        deviceList.setArguments(args);
        showScreen(deviceList);
    }

    private void showScreen(Fragment fragment) {
        // Each screen replaces the one before without addToBackStack, so back navigation depends
        // on onBackPressed. The tag is the fragment's class name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.idLlFragmentContainer, fragment, fragment.getClass().getName())
                .commit();
    }

    /**
     * Tells the server this phone logs out (WS 17); the reply, or its failure, ends the session here.
     */
    public void callApiLogout() {
        Utility.setProgressDialog(this, getString(R.string.logging_out), false);
        Attributes attributes = new Attributes();
        // Identifies this install to the server, using the UUID created in MyApplication.onCreate.
        attributes.setDeviceUUID(MyApplication.deviceUUID);
        WebserviceWrapper webserviceWrapper = new WebserviceWrapper(this, attributes, this, true);
        webserviceWrapper.new WebserviceCaller().execute(17);
    }

    @Override
    public void onResponse(int apiCode, Object response, Exception e) {
        // Runs for any apiCode and ignores e, so the local logout happens whether the request
        // succeeded or failed.
        Utility.dismissProgressDialog();
        SessionManagement.logOut(this);
        Intent landing = new Intent(this, NewRegistrationProcessActivityActivity.class);
        // Clearing the task means back cannot return to the signed-in screens.
        landing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(landing);
    }
}
