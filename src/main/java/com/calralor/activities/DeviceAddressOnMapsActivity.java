/*
 * Lets the user mark a small rectangle on a Google map around a garage location for one device,
 * save it to the server as a meta entry, and reset it. The device id and garage coordinates come
 * from the intent. When the map is ready it shows the garage marker plus any rectangle already
 * cached in Realm under a key built from the device id. A long press replaces the rectangle, Save
 * posts its four corners, and Reset removes the saved entry by its id. Server replies refresh the
 * Realm cache, and the map is then redrawn from that cache.
 */
package com.calralor.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.JsonObject;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.Meta;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class DeviceAddressOnMapsActivity extends AppCompatActivity implements View.OnClickListener, GoogleMap.OnMapLongClickListener, OnMapReadyCallback, WebserviceWrapper.WebserviceResponse {
    private static final String TAG = "com.calralor.activities.DeviceAddressOnMapsActivity";
    
    /**
     * Device id and garage latitude/longitude strings taken from the intent; LAT and LONG must
     * parse as doubles, or onCreate throws when it builds garageLatLong.
     */
    public String DEVICE_ID;
    public String LAT;
    public String LONG;
    public Button idBtnReset;
    public Button idBtnSave;
    public GoogleMap googleMap;
    /**
     * Corners shared by drawing, saving and resetting: createRectangle sets them on a long press,
     * drawExistingRectangle sets them from the cache or clears them to null, and Save reads them,
     * so a null leftBottom means there is nothing to save.
     */
    public LatLng garageLatLong;
    public LatLng leftBottom, topLeft, topRight, rightBottom;
    public Realm realm;
    /**
     * Id of the cached meta entry holding this device's rectangle; 0 means none is cached, which
     * makes Reset do nothing and makes onMapReady centre on the garage instead of the rectangle.
     */
    public int metaId = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_location_on_maps);
        // Held for the activity's lifetime and closed in onDestroy; both drawExistingRectangle and
        // the response handlers use it.
        realm = Realm.getDefaultInstance();
        LAT = getIntent().getStringExtra("home_lati");
        LONG = getIntent().getStringExtra("home_longi");
        DEVICE_ID = getIntent().getStringExtra("device_id");
        ImageView imgBack = findViewById(R.id.img_back);
        idBtnReset = findViewById(R.id.idBtnReset);
        idBtnSave = findViewById(R.id.idBtnSave);
        
        imgBack.setOnClickListener(this);
        idBtnReset.setOnClickListener(this);
        idBtnSave.setOnClickListener(this);
        
        // On a fresh start the same extras are read again from the bundle, and the activity is
        // finished when there are none.
        if (savedInstanceState == null) {
            // Get the intent extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                DEVICE_ID = extras.getString("device_id");
                LAT = extras.getString("home_lati");
                LONG = extras.getString("home_longi");
            } else {
                finish();
            }
        }
        
        // Built before the map is requested, so onMapReady and every later redraw can place the
        // garage marker.
        garageLatLong = new LatLng(Double.parseDouble(LAT), Double.parseDouble(LONG));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady; googleMap stays null until then, so no
        // drawing method may run before that callback.
        mapFragment.getMapAsync(this);
    }
    
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapLongClickListener(this);
        // The marker is drawn first, then the cached rectangle; drawExistingRectangle sets metaId
        // and leftBottom, which the branch below reads to choose the camera centre.
        showGarageLocation(garageLatLong);
        drawExistingRectangle();
        if (metaId > 0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(leftBottom));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(garageLatLong));
        }
        // Zoom 18 is applied after centring, so the small rectangle is shown close up.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(18));
    }
    
    /**
     * Garage Marker on Garage lat & long
     */
    public void showGarageLocation(LatLng garageLatLong) {
        // Adds a marker without clearing the map, so callers clear first or the marker is
        // duplicated.
        MarkerOptions options = new MarkerOptions();
        options.position(garageLatLong).title("TailWind Garage");
        googleMap.addMarker(options);
    }
    
    /**
     * @param latLng long-clicked point on the map, used as the rectangle's center
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        // Clearing removes the old rectangle and the marker together, so the marker is added back
        // before the new rectangle is drawn.
        googleMap.clear();
        showGarageLocation(garageLatLong);
        // The rectangle is centred on the pressed point, 0.00015 degrees of latitude and 0.0002 of
        // longitude each way; createRectangle also stores the corners that Save will send.
        googleMap.addPolygon(new PolygonOptions()
                .addAll(createRectangle(latLng, 0.00015, 0.0002))
                .fillColor(Color.parseColor("#30ff0000"))
                .strokeColor(ContextCompat.getColor(this, R.color.red)));
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }
    
    /**
     * Draw the saved driveway rectangle, if any, or reset the map to the garage marker
     */
    public void drawExistingRectangle() {
        
        // Looks up the cached entry keyed by the driveway polygon prefix plus DEVICE_ID; findFirst
        // yields null when there is none.
        Meta entityDrivewayArea = realm
                .where(Meta.class)
                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DRIVE_WAY_POLYGON + DEVICE_ID)
                .findFirst();
        
        if (entityDrivewayArea != null) {
            try {
                // metaId is set before parsing, so it stays positive even if the value below fails
                // to parse.
                metaId = entityDrivewayArea.getMeta_id();
                //Draw polygon
                JSONObject drivewayPolygon = new JSONObject(entityDrivewayArea.getMeta_value());
                String lb = drivewayPolygon.get(AppConstant.LeftBottom).toString();   //String
                String latLngLB[] = lb.split(",");
                String lt = drivewayPolygon.get(AppConstant.LeftTop).toString();   //String
                String latLngLT[] = lt.split(",");
                String rb = drivewayPolygon.get(AppConstant.RightBottom).toString();   //String
                String latLngRB[] = rb.split(",");
                String rt = drivewayPolygon.get(AppConstant.RightTop).toString();   //String
                String latLngRT[] = rt.split(",");
        
                // Index 0 is latitude and index 1 is longitude; a value without a comma throws
                // here and is caught below.
                leftBottom = new LatLng(Double.parseDouble(latLngLB[0]), Double.parseDouble(latLngLB[1]));
                topLeft = new LatLng(Double.parseDouble(latLngLT[0]), Double.parseDouble(latLngLT[1]));
                topRight = new LatLng(Double.parseDouble(latLngRT[0]), Double.parseDouble(latLngRT[1]));
                rightBottom = new LatLng(Double.parseDouble(latLngRB[0]), Double.parseDouble(latLngRB[1]));
        
        
                // Redrawn from scratch, so only the cached rectangle and the marker remain.
                googleMap.clear();
                showGarageLocation(garageLatLong);
                googleMap.addPolygon(new PolygonOptions()
                        .addAll(Arrays.asList(leftBottom, topLeft, topRight, rightBottom))
                        .fillColor(Color.parseColor("#30ff0000"))
                        .strokeColor(ContextCompat.getColor(this, R.color.red)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(leftBottom));
            } catch (Exception e) {
                // Parse errors are only logged; if the failure comes before the clear, the map
                // keeps what it showed.
                Log.e(TAG, "onMapReady: catch" + e.toString());
            }
            
        } else {
            // With no cached entry the state is reset, so Save shows a warning, Reset does nothing
            // and only the marker is shown; this branch also runs after a successful removal.
            metaId = 0;
            leftBottom = null;
            topLeft = null;
            topRight = null;
            rightBottom = null;
            googleMap.clear();
            showGarageLocation(garageLatLong);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(garageLatLong));
        }
    }
    
    /**
     * @param center     center of the rectangle
     * @param halfWidth  offset applied to the latitude in both directions
     * @param halfHeight offset applied to the longitude in both directions
     * @return List<LatLng> the four vertices of the rectangle
     */
    private List<LatLng> createRectangle(LatLng center, double halfWidth, double halfHeight) {
        
        // The corner fields are overwritten as a side effect. For centre (10.0, 20.0) with offsets
        // 0.00015 and 0.0002 they become leftBottom (9.99985, 19.9998), topLeft (9.99985,
        // 20.0002), topRight (10.00015, 20.0002) and rightBottom (10.00015, 19.9998).
        leftBottom = new LatLng(center.latitude - halfWidth, center.longitude - halfHeight);
        topLeft = new LatLng(center.latitude - halfWidth, center.longitude + halfHeight);
        topRight = new LatLng(center.latitude + halfWidth, center.longitude + halfHeight);
        rightBottom = new LatLng(center.latitude + halfWidth, center.longitude - halfHeight);
        
        Log.e(TAG, "createRectangle: leftBottom " + leftBottom + ", topLeft " + topLeft + ", topRight " + topRight + ", rightBottom "
                + rightBottom);
        
        // The list order walks around the perimeter, so the polygon's edges do not cross.
        return Arrays.asList(leftBottom, topLeft, topRight, rightBottom
        );
    }
    
    /**
     * @param v clicked view (save, reset or back)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnSave:
                //call the API to save the drawn rectangle
                if (leftBottom != null && !DEVICE_ID.equalsIgnoreCase("")) {
                    // Each corner is written as "latitude,longitude", so drawExistingRectangle can
                    // split it back into two doubles.
                    JsonObject jObjHomeArea = new JsonObject();
                    jObjHomeArea.addProperty(AppConstant.LeftBottom, leftBottom.latitude + "," + leftBottom.longitude);
                    jObjHomeArea.addProperty(AppConstant.LeftTop, topLeft.latitude + "," + topLeft.longitude);
                    jObjHomeArea.addProperty(AppConstant.RightTop, topRight.latitude + "," + topRight.longitude);
                    jObjHomeArea.addProperty(AppConstant.RightBottom, rightBottom.latitude + "," + rightBottom.longitude);
                    
                    Attributes metaRequestParams = new Attributes();
                    // The key matches the Realm lookup in drawExistingRectangle; the reply comes
                    // back as request code 20.
                    metaRequestParams.setMeta_key(AppConstant.META_KEY_DRIVE_WAY_POLYGON + DEVICE_ID);
                    metaRequestParams.setMeta_value(jObjHomeArea.toString());
                    
                    callApiChangeUserMeta(metaRequestParams);
                    
                } else {
                    // Shown when no rectangle has been drawn or loaded, or when the device id is
                    // empty.
                    Toast.makeText(getActivity(), getString(R.string.warning_set_ractangle_area), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.idBtnReset:
                //call the API
                if (metaId > 0) {
                    // Removal is by the cached entry's id, not its key, and uses request code 21.
                    Attributes resetRequestParams = new Attributes();
                    resetRequestParams.setMeta_id(metaId);
                    callApiRemoveUserMeta(resetRequestParams);
                }
                break;
            case R.id.img_back:
                Utils.hideSoftKeyboard(this);
                onBackPressed();
                break;
            default:
                break;
        }
    }
    
    public void callApiChangeUserMeta(Attributes attributes) {
        // When offline only a popup is shown; no request is sent and no progress dialog is opened.
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        } else {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.changing_user_setting));
                // Request code 20 sends the reply through onResponse to onResponseMeta, which
                // dismisses the dialog opened above.
                WebserviceWrapper wWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                wWrapper.new WebserviceCaller().execute(20);
            } catch (Exception e) {
                // If starting the request throws, no reply will arrive, so the dialog is closed
                // here.
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * @param attributes request params
     */
    public void callApiRemoveUserMeta(Attributes attributes) {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        } else {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.reset_map_drawing));
                WebserviceWrapper wWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // Code 21 routes the reply to onResponseRemoveMeta.
                wWrapper.new WebserviceCaller().execute(21);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
    
    @Override
    public void onResponse(int requestCode, Object response, Exception ex) {
        
        // Codes 19 and 20 share the meta handler; any other code is ignored.
        switch (requestCode) {
            case 19:
            case 20:
                try {
                    onResponseMeta(response, ex);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
            
            case 21:
                try {
                    onResponseRemoveMeta(response, ex);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
        }
    }
    
    
    /**
     * @param response response object (meta api response) if success
     * @param exception exception in case failure
     */
    private void onResponseMeta(Object response, Exception exception) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        Utility.dismissProgressDialog();
        try {
            
            if (response != null) {
                
                ResponseHandler responseHandler = (ResponseHandler) response;
                // Status 0 carries a server message, which is shown unless it is "No record
                // found".
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    //Status "0" with message "No record found" is not shown to the user
                    if (!responseHandler.getResponseMessage().equalsIgnoreCase("No record found")) {
                        Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    }
                }
                
                // On status 1 every cached Meta row, whatever its key, is replaced by the server's
                // list in one transaction. The rectangle is then redrawn from the refreshed cache.
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    Log.e(TAG, "onResponseMeta: " + responseHandler.getMeta().toString());
                    realm.beginTransaction();
                    realm.delete(Meta.class);
                    realm.copyToRealmOrUpdate(responseHandler.getMeta());
                    realm.commitTransaction();
                    
                    drawExistingRectangle();
                }
                
            } else if (exception != null) {
                
                if (exception instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exception.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (exception instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // A reply with neither a response nor an exception is treated as a network failure.
            if (exception == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
            
        } catch (Exception e) {
            // Any exception raised while handling the reply, such as a failed cast, ends here with
            // this popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }
    
    /**
     * @param response response object (meta api response) if success
     * @param exception exception in case failure
     */
    private void onResponseRemoveMeta(Object response, Exception exception) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        Utility.dismissProgressDialog();
        try {
            
            if (response != null) {
                
                ResponseHandler responseHandler = (ResponseHandler) response;
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    if (!responseHandler.getResponseMessage().equalsIgnoreCase("No record found")) {
                        Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    }
                }
                
                // On success only this device's polygon entry is deleted locally;
                // drawExistingRectangle then finds nothing and resets metaId, the corners and the
                // map.
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    Meta entityDrivewayArea = realm
                            .where(Meta.class)
                            .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DRIVE_WAY_POLYGON + DEVICE_ID)
                            .findFirst();
                    if (entityDrivewayArea!=null){
                        realm.beginTransaction();
                        entityDrivewayArea.deleteFromRealm();
                        realm.commitTransaction();
                    }

                    drawExistingRectangle();
                }
                
            } else if (exception != null) {
                
                if (exception instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exception.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (exception instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (exception == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
            
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Releases the Realm instance opened in onCreate.
        realm.close();
        super.onDestroy();
    }
    
    /**
     * Returns the activity itself, which the helpers use as their context.
     */
    public Activity getActivity() {
        return this;
    }
}
