/*
 * Learns where the device sits by sampling fused location fixes for ten seconds, then saves the
 * most accurate fix and its looked-up address to the TmpRegistration record and moves on to the
 * address step. The next button is driven by locationStatus: 0 means idle or failed, 1 means
 * sampling, and 2 means saved and ready to go on. startGPSLocation checks permissions and the
 * location setting and connects the GoogleApiClient. onConnected then asks for updates every
 * second, and onLocationChanged buffers them while sampling and shows signal quality. When the
 * countdown ends it picks the best sample. onDestroy cancels the timer, stops updates, disconnects
 * and closes Realm.
 */
package com.calralor.fragment.new_process;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.LocalLocation;
import com.calralor.model.TmpRegistration;
import com.calralor.utility.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;

public class SStep11LearnDeviceLocationFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "SStep11LearnDeviceLocationFragment";
    Realm realm;
    private TextView idAccuracy, idTvCountDownSecond;
    private ImageView idIvLearnLocation;
    /**
     * 0 means next starts learning, 1 means fixes are being collected, and 2 means next moves to
     * the address step.
     */
    private int locationStatus = 0;
    /**
     * Fixes gathered while locationStatus is 1. The timer's onFinish sorts this list and reads the
     * first entry.
     */
    private ArrayList<LocalLocation> storeLocationWhileWalk = new ArrayList<>();
    private CountDownTimer countDownTimer;
    private GoogleApiClient googleApiClient;
    private Button idBtnNext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_learn_device_location_fragement, container, false);


            // Closed in onDestroy rather than onDestroyView.
            realm = Realm.getDefaultInstance();

            // Built without connecting. startGPSLocation connects it once permissions and the
            // location setting allow.
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            //find id
            view.findViewById(R.id.img_back).setOnClickListener(this);
            idBtnNext = view.findViewById(R.id.idBtnNext);
            idIvLearnLocation = view.findViewById(R.id.idIvLearnLocation);
            idAccuracy = view.findViewById(R.id.idAccuracy);
            idTvCountDownSecond = view.findViewById(R.id.idTvCountDownSecond);
            idBtnNext.setOnClickListener(this);
            TextView txtTitle = view.findViewById(R.id.txt_title);
            txtTitle.setText(getString(R.string.device_location_setup));

            ImageView doneProcess = view.findViewById(R.id.idIvDoneProcess);
            doneProcess.setOnClickListener(this);
            doneProcess.setImageResource(R.drawable.ic_cross);
            doneProcess.setVisibility(View.VISIBLE);

            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when both location permissions are granted and location is on. In that
     * case it connects the client unless it is already connected or connecting, so repeat calls
     * from onResume and next do not reconnect. With location off it offers a settings popup and
     * returns false. Without permission it asks through Utils and returns false. Exceptions are
     * printed and give false.
     */
    private boolean startGPSLocation() {
        try {
            // Both fine and coarse permission must be granted to go on.
            if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (!Utils.isLocationEnabled(getActivity())) {
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.enable_location), getString(R.string.open_setting), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog mDialog) {
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onCancelClick(Dialog mDialog) {

                        }
                    });
                    return false;
                }
                if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
                return true;
            }
            Utils.checkLocationPermissionV2(getActivity());

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startLocationUpdates() {
        // Asks for high-accuracy fixes about once a second. The fastest interval is also one
        // second, so updates are not delivered more often.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        // On Android M and above, returns without requesting updates only when both permissions
        // are missing. Updates go to this fragment's onLocationChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }


    /**
     * timerSeconds is passed to CountDownTimer as milliseconds, so the call with 10000 runs ten
     * seconds and ticks once a second.
     */
    private void showTimer(int timerSeconds) {

        // Cancels an earlier countdown so two timers cannot both finish and write the record.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Next is disabled while sampling, so the user cannot leave or restart partway through.
        idBtnNext.setEnabled(false);

        countDownTimer = new CountDownTimer(timerSeconds, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down. For example, 7400 ms shows "7 Sec".
                idTvCountDownSecond.setText((millisUntilFinished / 1000) + " Sec");
            }

            public void onFinish() {
                // Sorts ascending by reported accuracy, the radius in meters, so the tightest fix
                // comes first. For samples 12.0, 4.5 and 8.0, the 4.5 fix is the one saved.
                Collections.sort(storeLocationWhileWalk, (x, y) -> Double.compare(x.getAccuracy(), y.getAccuracy()));

                if (storeLocationWhileWalk.size() > 0) {

                    Double finalCurrentLat = storeLocationWhileWalk.get(0).getLat();
                    Double finalCurrentLog = storeLocationWhileWalk.get(0).getLog();
                    Double finalGps = storeLocationWhileWalk.get(0).getAccuracy();
                    Utils.appendLog(getActivity(), TAG, "Learn garage location finished =>" + finalGps + "(" + finalCurrentLat + "," + finalCurrentLog + ")", AppConstant.COLOR_RED);

                    String address = Utils.getAddressFromLatLong(getActivity(), storeLocationWhileWalk.get(0).getLat(), storeLocationWhileWalk.get(0).getLog());

                    // Same upsert as the name step, so the device name and garage count saved
                    // there stay in this record.
                    TmpRegistration tmpRegistration = realm.where(TmpRegistration.class).findFirst();
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();
                    }
                    if (tmpRegistration == null) {
                        tmpRegistration = new TmpRegistration();
                        tmpRegistration.setId("id");
                    }
                    tmpRegistration.setLatitude(String.valueOf(finalCurrentLat));
                    tmpRegistration.setLongitude(String.valueOf(finalCurrentLog));

                    // The looked-up address is stored, and an empty lookup stores an empty string.
                    if (!address.equalsIgnoreCase("")) {
                        tmpRegistration.setAddress(address);
                    } else {
                        tmpRegistration.setAddress("");
                    }

                    realm.copyToRealmOrUpdate(tmpRegistration);
                    realm.commitTransaction();

                    //skip the UI update if the activity is already gone
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }

                    idIvLearnLocation.setImageDrawable(getResources().getDrawable(R.drawable.footstep_suuccess));
                    // Status 2 makes the next press go to the address step.
                    locationStatus = 2;
                    idBtnNext.setText(getString(R.string.done));
                    idBtnNext.setEnabled(true);
                } else {
                    //skip the UI update if the activity is already gone
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }

                    idIvLearnLocation.setImageDrawable(getResources().getDrawable(R.drawable.footstep_failure));
                    // No fixes arrived during the countdown, so status goes back to 0 and next
                    // offers a retake.
                    locationStatus = 0;
                    idBtnNext.setText(getString(R.string.retake_steps));
                    idBtnNext.setEnabled(true);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                // Stops the countdown so it cannot finish and write after this screen is left.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Under the address-configuration host, back closes the activity. Under other
                // hosts it pops this step.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewDeviceAddressConfigurationActivity.class.getSimpleName())) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.idIvDoneProcess:
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewDeviceAddressConfigurationActivity.class.getSimpleName())) {
                    ((NewDeviceAddressConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;

            case R.id.idBtnNext:
                // The location setting is checked again on every press. When it is off, the popup
                // shows and nothing else happens.
                if (!Utils.isLocationEnabled(getActivity())) {
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.enable_location), getString(R.string.open_setting), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog mDialog) {
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onCancelClick(Dialog mDialog) {

                        }
                    });
                    return;
                }
                // A successful start sets status 1, so the status-2 branch below cannot also run
                // in the same press. Presses during status 1 do nothing.
                if (locationStatus == 0) {
                    if (startGPSLocation()) {
                        idIvLearnLocation.setImageDrawable(getResources().getDrawable(R.drawable.footstep_learn));
                        idBtnNext.setText(getString(R.string.finding_accurate_location));
                        locationStatus = 1;
                        // 10000 ms, so sampling lasts ten seconds.
                        showTimer(10000);
                    }
                }
                if (locationStatus == 2) {
                    // Pops this step's entry before adding the address step. Under other hosts it
                    // goes on only if a TmpRegistration record exists.
                    if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewDeviceAddressConfigurationActivity.class.getSimpleName())) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep11_1DeviceAddressFragment()).addToBackStack(SStep11_1DeviceAddressFragment.class.getName()).commit();
                    } else {
                        TmpRegistration tmpRegistration = realm.where(TmpRegistration.class).findFirst();
                        if (tmpRegistration != null) {
                            getFragmentManager().popBackStack();
                            getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep11_1DeviceAddressFragment()).addToBackStack(SStep11_1DeviceAddressFragment.class.getName()).commit();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Failure is ignored. With no updates, the countdown ends with no samples and shows the retake
     * state.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Updates are requested only once the client is connected, since FusedLocationApi needs a
     * connected client.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are buffered only while sampling, but the accuracy label below updates in every
        // state.
        if (location != null) {
            if (locationStatus == 1) {
                storeLocationWhileWalk.add(new LocalLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
                Utils.appendLog(getActivity(), TAG, "Learn garage location =>" + location.getAccuracy() + "(" + location.getLatitude() + "," + location.getLongitude() + ")", AppConstant.COLOR_BLUE);
            }
        }
        // Utils turns the accuracy into a label. "GOOD SIGNAL" shows green GOOD, "FAIR SIGNAL"
        // shows yellow FAIR, and anything else shows red LOW.
        String strength = Utils.getAccuracyStrengthStatus(location.getAccuracy());
        if (strength.equalsIgnoreCase("GOOD SIGNAL")) {
            idAccuracy.setTextColor(getResources().getColor(R.color.google_green));
            idAccuracy.setText(getString(R.string.accuracy, "GOOD"));
        } else if (strength.equalsIgnoreCase("FAIR SIGNAL")) {
            idAccuracy.setTextColor(getResources().getColor(R.color.google_yellow));
            idAccuracy.setText(getString(R.string.accuracy, "FAIR"));
        } else {
            idAccuracy.setTextColor(getResources().getColor(R.color.google_red));
            idAccuracy.setText(getString(R.string.accuracy, "LOW"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the permission, setting and connection checks again on every resume, for example
        // after coming back from the location settings screen.
        startGPSLocation();
    }

    @Override
    public void onDestroy() {
        // Cleans up in order: cancel the countdown, remove updates only while connected,
        // disconnect the client, then close Realm.
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
