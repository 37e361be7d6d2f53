/*
 * Shows the name of the phone's current Wi-Fi network and a signal-strength rating, refreshing
 * both every 3 seconds, and lets the user go on to the power-up step only once the Wi-Fi and
 * location checks pass. onCreateView wires the buttons, then starts the refresh loop through
 * initView and setData, and only after that asks for location services and location permissions
 * through checkPermission. The loop is a Runnable that reposts itself on the shared handler. It
 * stops when the handler's callbacks are removed, either on advancing to
 * SStep4PoweredUpDeviceFragment or in onDetach. While started, the fragment is registered on the
 * global bus so that Bluetooth on/off events re-run the settings check.
 */
package com.calralor.fragment.new_process;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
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

public class SStep3_1CheckPhoneWiFiSignalStrengthFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SStep3_1CheckPhoneWiFiSignalStrengthFragment.class.getSimpleName();
    private TextView idTvWiFiSSID, idTvWiFiStrengthStatus;
    private ImageView idIvWiFiStrengthAnimation;
    /**
     * Shared by the refresh loop, the Yes handler and onDetach; removeCallbacksAndMessages(null)
     * clears every Runnable this handler has pending.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during inflation or view lookup is shown as a toast, and null is returned,
        // so the fragment then has no view.
        try {
            View view = inflater.inflate(R.layout.new_wifi_signal_strength_status_fragement, container, false);
            TextView idTvTitle =  view.findViewById(R.id.txt_title);
            idTvTitle.setText(getString(R.string.title_connect_tailwind_wifi));
            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnYes).setOnClickListener(this);
            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            // The top-right icon becomes a visible cross whose click asks the host activity to
            // confirm leaving the flow.
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);
            // initView runs before checkPermission, so the refresh loop is scheduled whatever the
            // permission dialogs later do.
            initView(view);
            checkPermission();
            checkPhoneSetting();

            return view;

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The three fields must be assigned before setData, because the Runnable it posts reads them
     * on every tick.
     */
    private void initView(View view) {
        idTvWiFiStrengthStatus = view.findViewById(R.id.idTvWiFiStrengthStatus);
        idIvWiFiStrengthAnimation = view.findViewById(R.id.idIvWiFiStrengthAnimation);
        idTvWiFiSSID = view.findViewById(R.id.idTvWiFiSSID);
        setData();
    }

    private void setData() {
        Glide.with(getActivity()).asGif().load(R.drawable.wifi_strength_status_animation).into(idIvWiFiStrengthAnimation);
        // The first run comes after 3000 ms, and each run reposts itself with the same delay, so
        // the labels refresh every 3 seconds until the handler's callbacks are removed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                idTvWiFiSSID.setText(Utils.getConnectionSSID(getActivity()));
                String result = Utils.getWiFiStrengthStatus(getActivity());
                idTvWiFiStrengthStatus.setText(Utils.getWiFiStrengthStatus(getActivity()));

                // The rating is matched case-insensitively to pick the colour: for example "Good"
                // gives blue and "fair" gives yellow. LOW and any other value both give red.
                if (result.equalsIgnoreCase("EXCELLENT")) {
                    idTvWiFiStrengthStatus.setTextColor(getResources().getColor(R.color.google_green));
                } else if (result.equalsIgnoreCase("GOOD")) {
                    idTvWiFiStrengthStatus.setTextColor(getResources().getColor(R.color.google_blue));
                } else if (result.equalsIgnoreCase("FAIR")) {
                    idTvWiFiStrengthStatus.setTextColor(getResources().getColor(R.color.google_yellow));
                } else if (result.equalsIgnoreCase("LOW")) {
                    idTvWiFiStrengthStatus.setTextColor(getResources().getColor(R.color.google_red));
                } else {
                    idTvWiFiStrengthStatus.setTextColor(getResources().getColor(R.color.google_red));
                }

                // Reposting this same Runnable keeps the loop alive. It reads getActivity() and
                // getResources() on every tick, so it needs the fragment to stay attached.
                handler.postDelayed(this, 3000);
            }
        }, 3000);


    }

    /**
     * If location services are off, a single-button popup opens the system location settings.
     * Otherwise fine and coarse location are requested, where OK re-runs checkPhoneSetting and
     * cancel calls checkPermission again, so the request is shown again each time it is cancelled.
     */
    private void checkPermission() {
        if(!Utils.isLocationEnabled(getContext())){
            Utils.showSingleButtonPopupWindowWithClick(getActivity(),getString(R.string.enable_location),getString(R.string.open_setting), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                @Override
                public void onCancelClick(Dialog dialog) {

                }
            });
        }
        else {
            // Holds only the two location permissions.
            String[] PERMISSIONS_BLUETOOTH = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            Utils.checkDeviceRequestedPermission(getActivity(), PERMISSIONS_BLUETOOTH, getString(R.string.permisison_needed_location), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    checkPhoneSetting();
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    checkPermission();
                }
            });
        }
    }

    /**
     * Returns true only when location and Wi-Fi are enabled. With Wi-Fi off getConnectionSSID
     * returns an empty string, so the result is false.
     */
    private boolean checkPhoneSetting() {
        // Starts true, and only the Wi-Fi and location checks below can clear it. Worked cases:
        // Wi-Fi on with location on gives true; Wi-Fi reported off with an empty SSID gives false;
        // location off gives false whatever the Wi-Fi state.
        boolean isTrue = true;
        if(!Utils.isWiFiEnabled(getActivity())){
            // When Wi-Fi is reported disabled, a non-empty SSID from getConnectionSSID still
            // counts as a pass.
            if(!checkWiFiSetting().equalsIgnoreCase("")){
                isTrue = true;
            }
            else
                isTrue = false;
        }

        // The location check runs last, so it overrides any pass from the Wi-Fi branch.
        if (!Utils.isLocationEnabled(getActivity())) {
            isTrue = false;
        }
        return isTrue;

    }

    private String checkWiFiSetting(){
        String result = Utils.getConnectionSSID(getContext());
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:
                if (checkPhoneSetting()) {
                    // Callbacks are removed before the next step is added. The add keeps this
                    // fragment and its view in the container, so without this the loop would keep
                    // updating behind the new step.
                    if(handler != null)
                        handler.removeCallbacksAndMessages(null);
                    // The new step is added on top inside idLlFragmentContainer, under a
                    // back-stack entry named after its class, so Back pops it and shows this step
                    // again.
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep4PoweredUpDeviceFragment()).addToBackStack(SStep4PoweredUpDeviceFragment.class.getName()).commit();
                } else {
                    // The popup only dismisses itself; the user has to fix the settings and tap
                    // Yes again.
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.please_check_bl_location_wifi), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                break;

            case R.id.idBtnRecheck:
                checkPhoneSetting();
                break;
            case R.id.idIvDoneProcess:
                // The host activity is matched by its simple class name, ignoring case. Each of
                // the three known hosts gets exitConfirmation(true), and any other host gets no
                // action.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity)getActivity()).exitConfirmation(true);
                break;

            default:
                break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means bus events reach this fragment only
        // between onStart and onStop.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void BluetoothOnOff(Events.BluetoothOnOff event) {
        checkPhoneSetting();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the self-reposting Runnable so that it cannot run after detach, when
        // getActivity() would no longer return the host.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    // Location permission callbacks: re-run the permission check when granted, leave this step when denied.
    static class LocationPermissionHandler extends PermissionHandler {

        /**
         * Both callbacks dereference this field, so it must be assigned before either one runs.
         */
        SStep3_1CheckPhoneWiFiSignalStrengthFragment fragment;

        @Override
        public void onGranted() {
            fragment.checkPermission();
            Log.e(TAG,"aaaaaaaaa: OnGranted Called");
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
            Log.e(TAG,"aaaaaaaaa: OnDenied Called");
            // On denial, the top back-stack entry is popped.
            fragment.getFragmentManager().popBackStack();
        }
    }
}
