/*
 * onCreateView reads the target device from the arguments and fills in the phone's current SSID.
 * Next runs configureWifi, which checks the input, opens a new BlufiClient to the device and sends
 * the SSID and password. Its callback dismisses the progress dialog, then moves on or shows the
 * failure message. The blufiClient field is shared by configureWifi and onDestroy, so at most one
 * client stays open and it is closed with the screen.
 */
package com.calralor.fragment.new_process;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewProcessHostActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.google.android.material.textfield.TextInputLayout;

import libs.espressif.ble.BlufiClient;

/**
 * Asks for the home Wi-Fi name and password and hands them to the device found by step 7
 * ("key_ble_device") over BluFi. Once the device reports it joined the network, the edit-Wi-Fi
 * flow ends; the other flows go on to step 9, as the soft-AP route does.
 */
public class SStep8ConfigureWifiPasswordFragment extends Fragment implements View.OnClickListener {

    private TextInputLayout ssidLabel;
    private EditText ssidText, passwordText;
    private BluetoothDevice device;
    private BlufiClient blufiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_configure_wifi_password_fragment, container, false);
        // This is null when there are no arguments or no "key_ble_device" entry, and configureWifi
        // then refuses to go on.
        device = getArguments() == null ? null : getArguments().getParcelable("key_ble_device");

        view.findViewById(R.id.img_back).setOnClickListener(this);
        view.findViewById(R.id.idBtnNext).setOnClickListener(this);
        TextView title = view.findViewById(R.id.txt_title);
        title.setText(getString(R.string.choose_home_wifi));
        ImageView doneProcess = view.findViewById(R.id.idIvDoneProcess);
        doneProcess.setOnClickListener(this);
        doneProcess.setImageResource(R.drawable.ic_cross);
        doneProcess.setVisibility(View.VISIBLE);

        ssidLabel = view.findViewById(R.id.idEtWifiSSIDLabel);
        ssidText = view.findViewById(R.id.idEtWifiSSID);
        passwordText = view.findViewById(R.id.idEtPassword);
        // The phone's own network is the likely choice.
        ssidText.setText(Utils.getConnectionSSID(getActivity()));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnNext:
                configureWifi();
                break;
            // The cross asks the host to confirm leaving the flow. The cast requires the host to
            // be a NewProcessHostActivity.
            case R.id.idIvDoneProcess:
                ((NewProcessHostActivity) getActivity()).exitConfirmation(true);
                break;
        }
    }

    private void configureWifi() {
        // The name is trimmed, so a name of only spaces counts as empty. The password is not
        // trimmed and is sent exactly as typed.
        String ssid = ssidText.getText().toString().trim();
        if (ssid.isEmpty()) {
            ssidLabel.setError(getString(R.string.enter_wifi_ssid));
            return;
        }
        // Clears an error left by an earlier empty attempt once the name is valid.
        ssidLabel.setError(null);
        if (device == null) {
            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.blufi_no_device));
            return;
        }
        // Hides the keyboard before the wait dialog covers the screen.
        Utils.hideSoftKeyboard(getActivity());
        Utility.setProgressDialog(getActivity(), getString(R.string.please_wait), false);
        // A client left from an earlier attempt is closed before the new one opens, so repeated
        // taps don't leave connections to the device open.
        if (blufiClient != null)
            blufiClient.close();
        blufiClient = new BlufiClient(getActivity(), device);
        // An open network is sent with an empty password.
        blufiClient.configure(ssid, passwordText.getText().toString(), (success, message) -> {
            // The dialog is dismissed before the isAdded check, so it does not stay up when the
            // fragment has already gone.
            Utility.dismissProgressDialog();
            // The callback can arrive after the fragment has left its activity. Without this
            // check, getActivity would be null in the calls below.
            if (!isAdded())
                return;
            if (success)
                moveOn();
            else
                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.blufi_failed, message));
        });
    }

    /**
     * The host is identified by comparing simple class names, ignoring case. In the other flows
     * this step is popped before step 9 is added, so back from step 9 skips this screen.
     */
    private void moveOn() {
        if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
            getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep9IsDeviceBlinkYelloFragment())
                    .addToBackStack(SStep9IsDeviceBlinkYelloFragment.class.getName()).commit();
        }
    }

    /**
     * The client is closed here so the BluFi connection does not outlive the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blufiClient != null)
            blufiClient.close();
    }
}
