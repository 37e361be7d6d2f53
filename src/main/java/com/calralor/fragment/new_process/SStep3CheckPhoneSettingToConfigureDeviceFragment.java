/*
 * Checks that Wi-Fi, Bluetooth and location are ready before the setup flow moves on to the Wi-Fi
 * signal-strength step. Each check tints one icon green or gray. checkPhoneSetting combines them
 * into a single pass or fail that gates the Yes button. checkPermission runs first, both on
 * creation and on Recheck. It requests location permission when location is on, or offers the
 * location settings screen when it is off. While started, the fragment listens on the shared event
 * bus and reruns the check whenever a Bluetooth on/off event arrives.
 */
package com.calralor.fragment.new_process;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.utility.Utils;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SStep3CheckPhoneSettingToConfigureDeviceFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SStep3CheckPhoneSettingToConfigureDeviceFragment";
    /**
     * These views are bound in onCreateView and read by checkPhoneSetting, so that method needs
     * the view inflated before it runs.
     */
    ImageView wifiIcon,bluetoothIcon,locationIcon;
    Button recheckButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_check_phone_setting_fragement, container, false);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.check_your_phone_setting));




            wifiIcon = view.findViewById(R.id.idWsEnableWifi);
            bluetoothIcon = view.findViewById(R.id.idWsEnableBlueTooth);
            locationIcon = view.findViewById(R.id.idWsEnableLocation);
            recheckButton = view.findViewById(R.id.idBtnRecheck);

            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnYes).setOnClickListener(this);
            recheckButton.setOnClickListener(this);
            final ImageView ivDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            ivDoneProcess.setOnClickListener(this);
            ivDoneProcess.setImageResource(R.drawable.ic_cross);
            ivDoneProcess.setVisibility(View.VISIBLE);
            // The permission flow starts before the first settings pass. The pass on the next line
            // paints the initial icon colors whatever the dialog later returns.
            checkPermission();
            checkPhoneSetting();
            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The branch depends on the location service. When it is on, location permission is requested.
     * When it is off, no request is made and the user is sent toward system settings instead.
     */
    private void checkPermission() {
        if(Utils.isLocationEnabled(getContext()))
        {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            Utils.checkDeviceRequestedPermission(getActivity(), permissions, getString(R.string.permisison_needed_location), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                        // When the permission helper reports success, the icons are recolored to
                        // reflect the new state.
                        checkPhoneSetting();
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    // Cancelling re-enters checkPermission, so the request is presented again
                    // rather than letting the user skip it.
                    checkPermission();
                }
            });
        }
        else {
            Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.enable_location), getString(R.string.open_setting), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    // The popup is dismissed before the settings screen opens. Coming back does
                    // not rerun the check here; the Recheck button does that.
                    if (dialog.isShowing()) dialog.dismiss();
                    Intent intentOpenLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intentOpenLocationSettings);
                }

                @Override
                public void onCancelClick(Dialog dialog) {

                }

            });
        }
    }

    /**
     * Returns true only when all three settings pass. The flag is set true only by the Wi-Fi block
     * and is cleared by a failing Bluetooth or location block, so the Wi-Fi block must come first.
     * Example: Wi-Fi connected with an SSID, Bluetooth off, location on gives true, then false, so
     * the result is false; the Wi-Fi and location icons turn green and Bluetooth stays gray.
     */
    private boolean checkPhoneSetting() {
        boolean isSettingFullFill = false;
        // Wi-Fi counts as ready only when it is enabled and Utils.getConnectionSSID returns a
        // non-empty name. Being enabled but not connected leaves it gray.
        if(Utils.isWiFiEnabled(getActivity()) && !checkWiFiSetting().equalsIgnoreCase(""))
        {


            // Tinting the wrapped drawable recolors the icon in place. Green marks a passing
            // setting.
            DrawableCompat.setTint(DrawableCompat.wrap(wifiIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.google_green));
            isSettingFullFill = true;
        }
        else
        {
            DrawableCompat.setTint(DrawableCompat.wrap(wifiIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.gray));
        }
        if(Utils.isBluetoothEnabled())
        {


            DrawableCompat.setTint(DrawableCompat.wrap(bluetoothIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.google_green));
        }
        else
        {
            DrawableCompat.setTint(DrawableCompat.wrap(bluetoothIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.gray));
            // A Bluetooth failure overrides a passing Wi-Fi result.
            isSettingFullFill = false;

        }
        if(Utils.isLocationEnabled(getActivity()))
        {


            DrawableCompat.setTint(DrawableCompat.wrap(locationIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.google_green));
        }
        else
        {
            DrawableCompat.setTint(DrawableCompat.wrap(locationIcon.getDrawable()),
                    ContextCompat.getColor(getActivity(), R.color.gray));
            // A location failure also overrides the result, so any single gray icon makes the
            // method return false.
            isSettingFullFill = false;
        }
        return isSettingFullFill;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                // Here it is NewEditDeviceWiFiConfigurationActivity that finishes on back, unlike
                // the software-setup step, where NewLinkDeviceRegistrationProcessActivity does.
                // Every other host pops one fragment.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    getActivity().finish();
                }else
                    getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:

                // The check runs again on each tap, so settings changed since the screen opened
                // are taken into account before the user advances.
                if(checkPhoneSetting()) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.idLlFragmentContainer, new SStep3_1CheckPhoneWiFiSignalStrengthFragment())
                            .addToBackStack(SStep3_1CheckPhoneWiFiSignalStrengthFragment.class.getName())
                            .commit();
                }else {
                    // On failure, the only path is this popup, whose button just closes it; the
                    // user stays on this step.
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.please_check_bl_location_wifi), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog.isShowing()) dialog.dismiss();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }

                    });
                }
                break;
            case R.id.idIvDoneProcess:
                // Three host types are recognised. Any other activity gets no response to the
                // cross.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;
            case R.id.idBtnRecheck:
                // Recheck repeats the same two calls in the same order as onCreateView.
                checkPermission();
                checkPhoneSetting();
                break;
        }

    }

    class PermissionGrantHandler extends PermissionHandler {
        SStep3CheckPhoneSettingToConfigureDeviceFragment fragment;

        @Override
        public void onGranted() {
            fragment.checkPhoneSetting();
        }


        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {

        }


    }
    /**
     * An empty result from Utils.getConnectionSSID makes the Wi-Fi part of checkPhoneSetting fail.
     */
    private String checkWiFiSetting() {
        return Utils.getConnectionSSID(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop. The subscriber therefore receives bus events
        // only while the fragment is started and does not stay registered after it stops.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    /**
     * Otto delivers Events.BluetoothOnOff here. The event payload is not read, and the boolean
     * result is discarded; only the icon colors update.
     */
    @Subscribe
    public void BluetoothOnOff(Events.BluetoothOnOff ocmData) {
        checkPhoneSetting();
    }





}
