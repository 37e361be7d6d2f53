/*
 * Captures a home location by sampling GPS fixes during a ten-second walk, keeping the most
 * accurate one, reverse-geocoding it and handing it back to the calling screen. onResume connects
 * the GoogleApiClient through startGPSLocation, onConnected then asks for one-second high-accuracy
 * updates, and onLocationChanged stores each fix while tracking is true. The start and retake
 * buttons run countDownForTenSec, which clears the samples and raises tracking; when the timer
 * finishes it sorts the samples by accuracy, geocodes the best one, saves it to SessionManagement
 * and reveals Done. Done returns the address and coordinates as RESULT_OK extras.
 */
package com.calralor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.LocalLocation;
import com.calralor.service.NotificationService;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own button click handler, Play services connection callback and fused location
 * listener, so every event flows through this one instance.
 */
public class SelectDeviceAddressFromFootStepActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private TextView idlbl_lat, idlbl_long, idlbl_counter, idlbl_accuracy;
    private ImageView img_back,idIvHelp,idIvAddressPickupStatus;
    /**
     * Samples of the current walk. The list is cleared when each countdown starts and sorted in
     * onFinish so that index 0 has the smallest accuracy radius.
     */
    private ArrayList<LocalLocation> storeLocationWhileWalk=new ArrayList<>();
    /**
     * Stays empty until a walk's best fix geocodes to an address; an empty string marks a failed
     * lookup.
     */
    String homeAddress = "";
    private static final String TAG = SelectDeviceAddressFromFootStepActivity.class.getName();;
    private EditText idEtAddress;

    private AppCompatButton idbtn_start, idbtn_stop, idbtn_done,idbtn_retake;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final int	   PERMISSION_LOCATION_REQUEST_CODE                               	= 102;

    private GoogleApiClient    googleApiClient;
    /**
     * True only between countDownForTenSec and the timer's onFinish; onLocationChanged stores
     * fixes only while it is set.
     */
    boolean tracking=false;
    private CountDownTimer countDownTimer;

    //Activity Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getdevice_adderess_footstep);
        // The client is only built here; it is connected later in onResume through
        // startGPSLocation.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        img_back = findViewById(R.id.img_back);
        idIvAddressPickupStatus = findViewById(R.id.idIvAddressPickupStatus);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(SelectDeviceAddressFromFootStepActivity.this);
                onBackPressed();
            }
        });
        initView();
    }

    private void initView() {
        idlbl_counter =  findViewById(R.id.idlbl_counter);

        idbtn_start =  findViewById(R.id.idbtn_start);
        idbtn_stop =  findViewById(R.id.idbtn_stop);
        idbtn_retake =  findViewById(R.id.idbtn_retake);
        idbtn_done =  findViewById(R.id.idbtn_done);
        idlbl_lat =  findViewById(R.id.idlbl_lat);
        idlbl_long =  findViewById(R.id.idlbl_long);
        idlbl_accuracy =  findViewById(R.id.idlbl_accuracy);
        idbtn_start.setOnClickListener(this);
        idbtn_retake.setOnClickListener(this);
        idbtn_stop.setOnClickListener(this);
        idbtn_done.setOnClickListener(this);
        idIvHelp=findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // idbtn_done is shown only in onFinish, when the list is non-empty and the address is
            // non-empty, and retake hides it again. So get(0) reads that walk's best fix. The
            // coordinates are turned into strings by concatenation.
            case R.id.idbtn_done:
                Intent intent1 = new Intent();
                intent1.putExtra("home_address", homeAddress);
                intent1.putExtra("home_lati", storeLocationWhileWalk.get(0).getLat() + "");
                intent1.putExtra("home_longi", storeLocationWhileWalk.get(0).getLog() + "");
                setResult(RESULT_OK, intent1);
                finish();
                break;

            // Works like start, but also resets the status image to the learning drawable,
            // clearing the success or failure image of the last walk.
            case R.id.idbtn_retake:
                // If location services are off, only a popup appears and the buttons and timer
                // stay as they were.
                if (Utils.isLocationEnabled(this))
                {
                    idbtn_start.setVisibility(View.GONE);
                    idbtn_done.setVisibility(View.GONE);
                    idbtn_retake.setVisibility(View.GONE);
                    idbtn_stop.setVisibility(View.VISIBLE);
                    idIvAddressPickupStatus.setImageDrawable( getResources().getDrawable(R.drawable.footstep_learn));
                    countDownForTenSec();
                } else
                {
                Utils.showSingleButtonPopupWindow(this, "Location service seems disabled. Please enable it. Then try again");
                }
                break;

            case R.id.idbtn_start:
                if (Utils.isLocationEnabled(this))
                {
                idbtn_start.setVisibility(View.GONE);
                idbtn_retake.setVisibility(View.GONE);
                idbtn_stop.setVisibility(View.VISIBLE);
                countDownForTenSec();
                } else
                {
                Utils.showSingleButtonPopupWindow(this, "Location service seems disabled. Please enable it. Then try again");
                }
                break;
        }
    }


    @SuppressLint("MissingPermission")
    public void startGPSLocation() {
        try {
            // Both fine and coarse permission must be granted before connecting. The connected and
            // connecting checks stop a second connect, because onResume calls this method on every
            // resume.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
               if( googleApiClient !=null && !googleApiClient.isConnected() && !googleApiClient.isConnecting() )
               googleApiClient.connect();
            }
            else {
                Utils.appendLog(getApplicationContext(), TAG, "Location permission denied ondestroy", AppConstant.COLOR_RED);
                NotificationService.showNotificationOnly(getActivity(), "Permission Issue", "Please enable location service for location access");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down 10 000 ms in 1000 ms ticks. The label starts at "10 sec", and onTick shows whole
     * seconds by integer division, so 8 700 ms remaining shows "8 sec".
     */
    public void countDownForTenSec()
    {
        tracking=true;
        storeLocationWhileWalk.clear();
        idlbl_counter.setText("10 sec");
        countDownTimer = new CountDownTimer(10*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                idlbl_counter.setText(millisUntilFinished / 1000+ " sec");
            }

            public void onFinish() {
                tracking=false;
                idbtn_start.setVisibility(View.GONE);
                idbtn_stop.setVisibility(View.GONE);
                idbtn_retake.setVisibility(View.VISIBLE);
                idlbl_counter.setText("Done Tracking");
                // Location accuracy is an estimated radius in meters, where smaller is better. An
                // ascending sort therefore puts the tightest fix first.
                Collections.sort(storeLocationWhileWalk, new Comparator<LocalLocation>() {

                    @Override
                    public int compare(LocalLocation object1, LocalLocation object2) {
                        return Double.compare(object1.getAccuracy(), object2.getAccuracy());
                    }
                });
                if (storeLocationWhileWalk.size() > 0) {
                    idlbl_lat.setText("Lat :- " + storeLocationWhileWalk.get(0).getLat());
                    idlbl_long.setText("Long :- " + storeLocationWhileWalk.get(0).getLog());
                    // Meters are converted to feet with the factor 3.28 and shown to two decimals;
                    // for example 4.5 m gives 14.76, shown as "14.76 ft".
                    idlbl_accuracy.setText(getString(R.string.accuracy, String.format("%.02f", storeLocationWhileWalk.get(0).getAccuracy() * 3.28)+ " ft"));
                    homeAddress = getAddressFromLatLong(storeLocationWhileWalk.get(0).getLat(), storeLocationWhileWalk.get(0).getLog());
                    // The fix is saved to the session only when geocoding gave a non-empty
                    // address. Otherwise Done stays hidden and retake, made visible above, stays
                    // available.
                    if (!homeAddress.equalsIgnoreCase("")) {
                        SessionManagement.setStringValue(SelectDeviceAddressFromFootStepActivity.this, "home_lati", storeLocationWhileWalk.get(0).getLat() + "");
                        SessionManagement.setStringValue(SelectDeviceAddressFromFootStepActivity.this, "home_longi", storeLocationWhileWalk.get(0).getLog() + "");
                        SessionManagement.setStringValue(SelectDeviceAddressFromFootStepActivity.this, "home_address", homeAddress);
                        idIvAddressPickupStatus.setImageDrawable( getResources().getDrawable(R.drawable.footstep_suuccess));
                        idbtn_done.setVisibility(View.VISIBLE);
                        idbtn_retake.setVisibility(View.GONE);
                    } else {
                        idbtn_done.setVisibility(View.GONE);
                        idIvAddressPickupStatus.setImageDrawable(getResources().getDrawable(R.drawable.footstep_failure));
                    }

                } else {
                    // No fix arrived during the ten seconds, so failure is shown and only retake
                    // remains visible.
                    idIvAddressPickupStatus.setImageDrawable(getResources().getDrawable(R.drawable.footstep_failure));
                }

            }
        }.start();
    }

    /**
     * Asks the Geocoder for at most one result and joins its address line, locality, admin area,
     * country and postal code with commas. Any exception, including an empty result list at
     * get(0), gives "". String concatenation turns a null field into the text "null".
     */
    public String getAddressFromLatLong(double dlat, double dlng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(dlat, dlng, 1);
            return addresses.get(0).getAddressLine(0) + ","
                    + addresses.get(0).getLocality() + ","
                    + addresses.get(0).getAdminArea() + ","
                    + addresses.get(0).getCountryName() + ","
                    + addresses.get(0).getPostalCode();
        }catch (Exception e){
            return "";
        }

    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes that arrive before start or after onFinish are dropped because tracking is false
        // then; null locations are ignored too.
        if ((location != null) && tracking) {
            storeLocationWhileWalk.add(new LocalLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        }
        // During a walk, index 0 is still the first fix received, not the best one, because
        // sorting happens only at finish. After finish it is the best fix.
        if (storeLocationWhileWalk.size() > 0) {
            idlbl_accuracy.setText(getString(R.string.accuracy, String.format("%.02f", storeLocationWhileWalk.get(0).getAccuracy() * 3.28)+ " ft"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the connection is attempted again after the user grants
        // permission or comes back to the screen.
        startGPSLocation();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A walk still counting down is abandoned, so nothing is geocoded or saved after leaving.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Updates are removed and the client disconnected only when it is connected; a client that
        // never connected is left alone.
        if( googleApiClient !=null && googleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {


        // Asks for a high-accuracy fix every second, both as the normal and the fastest interval,
        // so a ten-second walk gathers several samples to choose from.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        // Request location updates
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This branch runs only when both fine and coarse permission are denied; if either one
            // is granted, updates are requested.
            Toast.makeText(getActivity(), "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            Utils.appendLog(getApplicationContext(), TAG, "Location permission denied ondestroy", AppConstant.COLOR_RED);
        }else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }


    }

    ///Other Methods
    public Activity getActivity() {
        // Returns this activity as the Context for the permission checks and notifications above.
        return this;
    }

}
