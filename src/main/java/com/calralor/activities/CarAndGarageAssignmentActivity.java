/*
 * Assigns a Bluetooth car sensor to one of a device's garage doors, with optional auto-open and
 * auto-close distances, and sends the assignment to the web service. onCreate reads the garage,
 * device, beacon and UUID extras from the intent and binds MokoService. It then loads the device's
 * garages from Realm into a spinner and, when a beaconId is passed, fills the form from the stored
 * BeaconConfig through setData. Tapping the Bluetooth field runs checkPermission, then
 * showBLEListing, then startScanning: bonded classic devices are listed at once, and matching
 * beacons are added in onStopScan after a three-second scan. Adding and deleting both set the
 * action field and go through callApiUpdateGarage. onResponseModeChanged then replaces every
 * stored BeaconConfig and either finishes or opens diagnostics.
 */
package com.calralor.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.new_process.NewSensorSettingUpdateActivity;
import com.calralor.adapter.GarageDoorAdapter;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Bluetooth_Pojo;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.model.mokobeacon_model.BeaconInfo;
import com.calralor.service.MokoService;
import com.calralor.utility.BeaconInfoParseableImpl;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.moko.support.MokoSupport;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.DeviceInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements WebserviceResponse so onResponse receives the garage update result, and
 * MokoScanDeviceCallback so the beacon service reports scan start, each found device and scan end.
 */
public class CarAndGarageAssignmentActivity extends AppCompatActivity implements WebserviceWrapper.WebserviceResponse, MokoScanDeviceCallback {

    private static final String TAG = CarAndGarageAssignmentActivity.class.getName();
    private TextView txt_title;
    private ImageView img_back;
    private TextView idSpBluetooth;
    private Spinner idSpGarage;
    private EditText idEtCarName;
    private Switch idSwitchOpenDoor;
    private Switch idSwitchCloseDoor;
    private LinearLayout idLlDistanceContainer;
    private LinearLayout idLlCloseDistanceContainer;
    private Button idBtnAddCar;
    private EditText idEtDistance;
    private EditText idEtCloseDistance;
    private Button idBtnDeleteAssigment;
    private Button idBtnSensorDiagno;
    private Button idBtnSensorUpdate;
    /**
     * Coordinates of the device row; when both are 0.0, saving with an open or close distance is
     * refused.
     */
    Double latitude;
    Double longitude;
    /**
     * Sensor key taken from the "UUID" extra and rebuilt on save. A value containing ':' is
     * treated as a classic Bluetooth address, as bonded devices report; otherwise it has the form
     * uuid*major*minor.
     */
    String GlobalUUID;
    private Realm realm;
    private RealmResults<Garage> garageDoors;
    /**
     * Detached copy of the selected garage, made with copyFromRealm, so its setters need no write
     * transaction and leave the stored row unchanged.
     */
    private Garage garageDoor;
    private GarageDoorAdapter garageDoorAdapter;
    private String device_id;
    /**
     * beaconId comes from the intent and is sent with every update; action is "add" or "delete"
     * and picks the branch taken after a successful reply.
     */
    private String beaconId, action;
    private String garage_id;

    private Dialog dialog;
    private ProgressDialog pDialog;
    User currentUser;
    Meta beaconUuidMeta;
    /**
     * Sensor whose address, major and minor are saved and checked for duplicates; it is set by a
     * list pick or by setData.
     */
    Bluetooth_Pojo selectedDevice = new Bluetooth_Pojo();
    /**
     * Backing list of bleAdapter. It is cleared when the chooser opens, on retry and on cancel, so
     * each scan starts from an empty list.
     */
    ArrayList<Bluetooth_Pojo> bleDevices = new ArrayList<>();
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;
    ArrayAdapter bleAdapter;

    /**
     * Stays null until onServiceConnected runs; startScanning calls it without a null check.
     */
    private MokoService mBeaconService;
    private boolean mIsConnAndSyncData;
    private ArrayList<BeaconInfo> mBeaconInfos;
    /**
     * Keyed by MAC, so repeated advertisements of one beacon collapse into a single entry until
     * onStopScan clears the map.
     */
    private HashMap<String, BeaconInfo> beaconMap;
    private ArrayList<BeaconInfo> mBeaconInfosTemp;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.car_garage_assignment);

        // Bluetooth lookup is wrapped in a try; if it fails, the adapter and scanner fields stay
        // null.
        try {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            //noinspection ConstantConditions
            bluetoothAdapter = bluetoothManager.getAdapter();
            // getBluetoothLeScanner only exists from API 21 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBeaconInfos = new ArrayList<>();
        mBeaconInfosTemp = new ArrayList<>();
        beaconMap = new HashMap<>();

        // A non-null beaconId puts the screen in edit mode for an existing assignment; without it
        // the screen creates a new one.
        garage_id = getIntent().getStringExtra("garage_id");
        device_id = getIntent().getStringExtra("device_id");
        beaconId = getIntent().getStringExtra("beaconId");
        GlobalUUID = getIntent().getStringExtra("UUID");

        realm = Realm.getDefaultInstance();
        currentUser = getCurrentUser();
        // Stored BEACON_UUID setting; onStopScan only lists beacons whose UUID equals its value.
        beaconUuidMeta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, "BEACON_UUID").findFirst();
        Intent serviceIntent = new Intent(this, MokoService.class);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
        // mServiceConnection, so mBeaconService may still be null right after this call.
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Device device = realm.where(Device.class).equalTo("id", device_id).findFirst();
        // finish() only schedules the close and onCreate keeps running, so the coordinate read
        // below is in a try. If the device is missing or unreadable, both coordinates fall back to
        // 0.0.
        if (device == null) {
            finish();
        }
        try {
            latitude = device.getLatitude();
            longitude = device.getLongitude();
        } catch (Exception e) {
            latitude = 0.0;
            longitude = 0.0;
        }


        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(view -> finish());
        idSpBluetooth = findViewById(R.id.idSpBluetooth);
        idSpGarage = findViewById(R.id.idSpGarage);
        idEtCarName = findViewById(R.id.idEtCarName);
        idSwitchOpenDoor = findViewById(R.id.idSwitchOpenDoor);
        idSwitchCloseDoor = findViewById(R.id.idSwitchCloseDoor);
        idLlDistanceContainer = findViewById(R.id.idLlDistanceContainer);
        idLlCloseDistanceContainer = findViewById(R.id.idLlCloseDistanceContainer);
        idEtCloseDistance = findViewById(R.id.idEtCloseDistance);
        idEtDistance = findViewById(R.id.idEtDistance);
        idBtnDeleteAssigment = findViewById(R.id.idBtnDeleteAssigment);
        idBtnSensorDiagno = findViewById(R.id.idBtnSensorDiagno);
        idBtnSensorUpdate = findViewById(R.id.idBtnSensorUpdate);
        idBtnAddCar = findViewById(R.id.idBtnAddCar);


        txt_title = findViewById(R.id.txt_title);
        // Opens the chooser flow only when no chooser dialog is already on screen, so repeated
        // taps do not stack dialogs.
        idSpBluetooth.setOnClickListener(view -> {
            try {
                if (dialog == null || !dialog.isShowing()) {
                    checkPermission();
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick: catch =>" + e.toString());
            }

        });
        // The distance input is visible only while its switch is on; setData toggles these
        // switches too, which fires this listener.
        idSwitchOpenDoor.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                idLlDistanceContainer.setVisibility(View.VISIBLE);
            } else {
                idLlDistanceContainer.setVisibility(View.GONE);
            }
        });

        idSwitchCloseDoor.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                idLlCloseDistanceContainer.setVisibility(View.VISIBLE);
            } else {
                idLlCloseDistanceContainer.setVisibility(View.GONE);
            }
        });


        txt_title.setText(getString(R.string.assign_vehicle_to_garage));
        // Live results of the garages that belong to this device. With none there is nothing to
        // assign, so the screen closes.
        garageDoors = getRealmGarageDoors();
        if (garageDoors != null && garageDoors.size() > 0) {
            garageDoorAdapter = new GarageDoorAdapter(garageDoors, this);
            idSpGarage.setAdapter(garageDoorAdapter);
            idSpGarage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each spinner change replaces garageDoor with a fresh detached copy, which
                    // drops any edits made on the previous copy.
                    garageDoor = realm.copyFromRealm(garageDoorAdapter.getItem(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            finish();
        }

        // Edit mode: fill the form and show the delete, diagnostics and update buttons.
        if (beaconId != null) {
            setData(beaconId);
            // Diagnostics and firmware update apply only to beacon sensors, so they are hidden
            // when the key is a classic address containing ':'.
            if (GlobalUUID.contains(":")) {
                idBtnSensorDiagno.setVisibility(View.GONE);
                idBtnSensorUpdate.setVisibility(View.GONE);
            } else {
                idBtnSensorDiagno.setVisibility(View.VISIBLE);
                idBtnSensorUpdate.setVisibility(View.VISIBLE);
            }


            idBtnDeleteAssigment.setVisibility(View.VISIBLE);

            idBtnSensorDiagno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty message from the check means Bluetooth and location are both on.
                    // The shared BLE connection is dropped before the diagnostics screen opens its
                    // own.
                    String myMsg = Utils.checkBlutoothAndLocationIsEnable(getActivity());
                    if (myMsg.equalsIgnoreCase("")) {
                        MokoSupport.getInstance().disConnectBle();
                        Intent i = new Intent(getActivity(), SensorDiagnosticActivity.class);
                        i.putExtra("UUID", GlobalUUID);
                        startActivity(i);
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.enable_bluetooth_and_location));
                    }
                }
            });
            idBtnSensorUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops any BLE connection first, then requests storage permission before
                    // opening the update screen.
                    MokoSupport.getInstance().disConnectBle();
                    checkReadWritePermission();

                }
            });
            idBtnDeleteAssigment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete request is only sent after the user confirms in this popup.
                    showDoubleButtonPopupWindow(CarAndGarageAssignmentActivity.this, getString(R.string.r_u_sure_to_delete_this_vehicle_assignment));
                }
            });
        }

        idEtDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Live check while typing: an open distance outside 50–750 gets an inline error. A
                // valid value under 100 shows the GPS warning, e.g. 30 gives the error and 80
                // gives the warning. parseInt cannot fail there because the range check has
                // already passed.
                if (idSwitchOpenDoor.isChecked() && !checkValidInteger(idEtDistance, 50, 750)) {
                    idEtDistance.setError(getString(R.string.error_auto_open));
                    return;
                } else if (idSwitchOpenDoor.isChecked() && Integer.parseInt(idEtDistance.getText().toString()) < 100) {
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.GPS_WARNING_OPEN), getString(R.string.I_UNDERSTAND), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }
                    });
                    return;
                }
            }
        });

        idEtCloseDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same live check for the close distance, against the range 250–750 with its own
                // error text.
                if (idSwitchCloseDoor.isChecked() && !checkValidInteger(idEtCloseDistance, 250, 750)) {
                    idEtCloseDistance.setError(getString(R.string.error_auto_closeopen));
                    return;
                } else if (idSwitchCloseDoor.isChecked() && Integer.parseInt(idEtCloseDistance.getText().toString()) < 250) {
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.GPS_WARNING_CLOSE), getString(R.string.I_UNDERSTAND), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }
                    });
                    return;
                }
            }
        });

        idBtnAddCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(CarAndGarageAssignmentActivity.this, v);
                // The action is set before validation so that callApiUpdateGarage and the reply
                // handler both see "add".
                action = "add";
                if (isValidate()) {
                    // With both switches off, the assignment is saved disabled, with both
                    // distances 0, and no home coordinates are needed.
                    if (!idSwitchOpenDoor.isChecked() && !idSwitchCloseDoor.isChecked()) {
                        //create without activate
                        garageDoor.setDistanceToOpen(0);
                        garageDoor.setDistanceToClose(0);
                        garageDoor.setIs_enabled(false);
                        garageDoor.setCarName(idEtCarName.getText().toString());
                        garageDoor.setBlueToothName(selectedDevice.getDevice_name());
                        garageDoor.setBlueToothAddress(selectedDevice.getDevice_address());
                        garageDoor.setBle_major(selectedDevice.getDevice_major());
                        garageDoor.setBle_minor(selectedDevice.getDevice_minor());
                        garageDoor.setAutoOpen(idSwitchOpenDoor.isChecked());
                        garageDoor.setIs_allocated(true);
                        garageDoor.setAutoClose(idSwitchCloseDoor.isChecked());
                        // Builds the sensor key used after the reply. A beacon with major 3 and
                        // minor 7 gives address*3*7, while a classic address is kept as it is.
                        if (!selectedDevice.getDevice_address().contains(":")) {
                            GlobalUUID = selectedDevice.getDevice_address() + "*" + selectedDevice.getDevice_major() + "*" + selectedDevice.getDevice_minor();
                        } else {
                            GlobalUUID = selectedDevice.getDevice_address();
                        }
                        callApiUpdateGarage(garageDoor);
                    } else {
                        //create with open / close or open close
                        try {
                            // A blank field parses as 0. A switched-on field has already passed
                            // isValidate's range check, so blank only reaches here for a switch
                            // that is off.
                            int openDistance = Integer.parseInt((idEtDistance.getText().toString().equalsIgnoreCase("")) ? "0" : idEtDistance.getText().toString());
                            int closeDistance = Integer.parseInt((idEtCloseDistance.getText().toString().equalsIgnoreCase("")) ? "0" : idEtCloseDistance.getText().toString());
                            try {
                                // Automatic open or close needs home coordinates; with 0.0 the
                                // request is not sent and a toast asks for an address.
                                if (latitude != 0.0 && longitude != 0.0) {
                                    if (idSwitchOpenDoor.isChecked()) {
                                        garageDoor.setDistanceToOpen(openDistance);
                                    } else {
                                        garageDoor.setDistanceToOpen(0);
                                    }
                                    if (idSwitchCloseDoor.isChecked()) {
                                        garageDoor.setDistanceToClose(closeDistance);
                                    } else {
                                        garageDoor.setDistanceToClose(0);
                                    }
                                    garageDoor.setIs_enabled(true);
                                    garageDoor.setCarName(idEtCarName.getText().toString());
                                    garageDoor.setBlueToothName(selectedDevice.getDevice_name());
                                    garageDoor.setBlueToothAddress(selectedDevice.getDevice_address());
                                    garageDoor.setBle_major(selectedDevice.getDevice_major());
                                    garageDoor.setBle_minor(selectedDevice.getDevice_minor());
                                    garageDoor.setAutoOpen(idSwitchOpenDoor.isChecked());
                                    garageDoor.setIs_allocated(true);
                                    garageDoor.setAutoClose(idSwitchCloseDoor.isChecked());
                                    if (!selectedDevice.getDevice_address().contains(":")) {
                                        GlobalUUID = selectedDevice.getDevice_address() + "*" + selectedDevice.getDevice_major() + "*" + selectedDevice.getDevice_minor();
                                    } else {
                                        GlobalUUID = selectedDevice.getDevice_address();
                                    }
                                    callApiUpdateGarage(garageDoor);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please enter valid home address first.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests storage permissions through Utils. On OK it opens NewSensorSettingUpdateActivity
     * with GlobalUUID if Bluetooth and location are on, and shows a popup if not. Cancel asks
     * again by calling itself.
     */
    public void checkReadWritePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        Utils.checkDeviceRequestedPermission(getActivity(), permissions, getString(R.string.permisison_needed_storage), new OnDoubleButtonDialogClickListener() {
            @Override
            public void onOkClick(Dialog dialog) {
                String myMsg = Utils.checkBlutoothAndLocationIsEnable(getActivity());
                if (myMsg.equalsIgnoreCase("")) {
                    Intent i = new Intent(getActivity(), NewSensorSettingUpdateActivity.class);
                    i.putExtra("UUID", GlobalUUID);
                    startActivity(i);
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.enable_bluetooth_and_location));
                }
            }

            @Override
            public void onCancelClick(Dialog dialog) {
                checkReadWritePermission();
            }
        });
    }


    /**
     * Stores the bound MokoService instance once the binder arrives; disconnection leaves the old
     * reference in place.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBeaconService = ((MokoService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Stops the beacon service if it was bound, unbinds, then closes Realm. After the close,
     * garageDoors and other managed objects can no longer be read.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeaconService != null) {
            mBeaconService.stopSelf();
        }
        unbindService(mServiceConnection);
        realm.close();
    }

    @Override
    public void onBackPressed() {
        Utils.hideSoftKeyboard(this);
        super.onBackPressed();
    }

    /**
     * When location is off, offers the system location settings. Otherwise, if Utils reports the
     * needed radios enabled, it requests fine and coarse location and opens the device chooser on
     * grant. Cancel prompts again.
     */
    private void checkPermission() {
        if (!Utils.isLocationEnabled(getActivity())) {
            Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.enable_location), getString(R.string.open_setting),
                    new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settingIntent);
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }
                    }
            );

        } else {
            if (Utils.isLocationBLWiFiEnabled(getActivity(), true, true, false)) {
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION};
                } else {
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                Utils.checkDeviceRequestedPermission(getActivity(), permissions, getString(R.string.permisison_needed_location), new OnDoubleButtonDialogClickListener() {
                    @Override
                    public void onOkClick(Dialog dialog) {
                        showBLEListing();
                    }

                    @Override
                    public void onCancelClick(Dialog dialog) {
                        checkPermission();
                    }
                });
            }
        }

    }

    /**
     * Builds a full-screen chooser dialog over bleDevices, empties the list and starts a scan. A
     * picked row becomes selectedDevice and its name is shown in the Bluetooth field.
     */
    public void showBLEListing() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.ble_dialog);
        dialog.setTitle("Select Device");

        ListView listView = dialog.findViewById(R.id.lv_ble);
        TextView btnTryAgain = dialog.findViewById(R.id.btnTryAgain);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);


        bleAdapter = new ArrayAdapter<Bluetooth_Pojo>(CarAndGarageAssignmentActivity.this, R.layout.lv_item_ble, bleDevices) {

            @Override
            public @NonNull
            View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Each row is inflated anew, without reusing convertView.
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View view1;
                view1 = layoutInflater.inflate(R.layout.lv_item_ble, null);
                TextView address_tv = view1.findViewById(R.id.ble_address);
                TextView name_tv = view1.findViewById(R.id.ble_name);
                TextView type_tv = view1.findViewById(R.id.ble_type);
                TextView uuid_tv = view1.findViewById(R.id.ble_uuid);
                // Classic "BL" rows show the address. Beacon rows show major and minor, with the
                // UUID on its own line.
                if (bleDevices.get(position).getDevice_type().equalsIgnoreCase("BL")) {
                    uuid_tv.setVisibility(View.GONE);
                    address_tv.setText(bleDevices.get(position).getDevice_address());
                } else {
                    address_tv.setText("Major " + (bleDevices.get(position).getDevice_major()) + ",Minor " + bleDevices.get(position).getDevice_minor());
                    uuid_tv.setText(bleDevices.get(position).getDevice_address());

                }
                name_tv.setText(bleDevices.get(position).getDevice_name());
                type_tv.setText(bleDevices.get(position).getDevice_type());
                return view1;
            }
        };
        listView.setAdapter(bleAdapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The picked entry is stored by reference, so later edits to it and to the list item
            // are the same object.
            selectedDevice = bleDevices.get(i);
            fillSelectedBleDeviceDetail();
            dialog.dismiss();
        });

        // Retry empties the list and scans again, adding a new round of bonded devices and
        // beacons.
        btnTryAgain.setOnClickListener(view -> {
            Log.i(TAG, "onClick: " + bleDevices.size());
            bleDevices.clear();
            bleAdapter.notifyDataSetChanged();
            startScanning();

        });

        btnCancel.setOnClickListener(view -> {
            bleDevices.clear();
            bleAdapter.notifyDataSetChanged();
            dialog.dismiss();


        });

        // Clears results left from an earlier chooser before the new scan fills the list.
        bleDevices.clear();
        bleAdapter.notifyDataSetChanged();

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        startScanning();
    }

    public void fillSelectedBleDeviceDetail() {
        idSpBluetooth.setText(selectedDevice.getDevice_name());
    }


    /**
     * Matches on address only; startScanning uses it to skip bonded devices already listed.
     */
    public boolean contain(Collection<Bluetooth_Pojo> list, String id) {
        for (Bluetooth_Pojo t : list) {
            if (t != null && t.getDevice_address().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a blocking progress dialog that onStopScan dismisses. Bonded devices are added
     * synchronously, then a beacon scan runs for three seconds.
     */
    public void startScanning() {
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Please wait...");
        pDialog.setIndeterminate(true);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // paired classic bluetooth devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bd : pairedDevices) {
            Log.e(TAG, "startScanning: ============" + bd.toString());
            Bluetooth_Pojo pojo = new Bluetooth_Pojo();
            pojo.setDevice_address(bd.getAddress());
            String name = null;
            try {
                // Calls getAlias through reflection to get the user-set name. If the call throws
                // or returns null, the system name from getName is used instead.
                Method method = bd.getClass().getMethod("getAlias");
                Object nameObj = method.invoke(bd);
                if (nameObj != null) {
                    name = nameObj.toString();
                }
            } catch (Exception e) {
                name = bd.getName();
            }
            if (name == null) {
                name = bd.getName();
            }
            pojo.setDevice_name(name);
            // Bonded classic devices have no beacon fields, so major and minor are fixed at "0"
            // and the type is "BL".
            pojo.setDevice_major("0");
            pojo.setDevice_minor("0");
            pojo.setDevice_type("BL");
            if (!contain(bleDevices, pojo.getDevice_address())) {
                bleDevices.add(pojo);
            }
        }

        //scan ble beacon
        mBeaconService.startScanDevice(CarAndGarageAssignmentActivity.this);
        // The stop is posted on the service's handler after 3000 ms; stopping the scan is what
        // leads to onStopScan filling the list.
        mBeaconService.mHandler.postDelayed(() -> mBeaconService.stopScanDevice(), 3 * 1000);
    }

    /**
     * Confirmation popup for removing the vehicle assignment. Yes sends a "delete" request with
     * both distances 0, both auto flags off and an empty Bluetooth name. The current sensor's
     * address, major and minor still go with the request.
     */
    public void showDoubleButtonPopupWindow(AppCompatActivity activity, String msg) {
        try {
            final Dialog popup = new Dialog(activity, R.style.CustomDialogTheme);
            popup.setContentView(R.layout.double_button_dialog);
            TextView txtMessage = popup.findViewById(R.id.idTvMessage);
            txtMessage.setText(msg);
            TextView btnYes = popup.findViewById(R.id.idBtnYes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action = "delete";
                    garageDoor.setDistanceToOpen(0);
                    garageDoor.setDistanceToClose(0);
                    garageDoor.setIs_enabled(true);
                    garageDoor.setCarName(idEtCarName.getText().toString());
                    garageDoor.setBlueToothName("");
                    garageDoor.setBle_major(selectedDevice.getDevice_major());
                    garageDoor.setBle_minor(selectedDevice.getDevice_minor());
                    garageDoor.setBlueToothAddress(selectedDevice.getDevice_address());
                    garageDoor.setAutoOpen(false);
                    garageDoor.setIs_allocated(true);
                    garageDoor.setAutoClose(false);
                    callApiUpdateGarage(garageDoor);
                    popup.dismiss();
                }
            });

            TextView btnNo = popup.findViewById(R.id.idBtnNo);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the garage fields into an Attributes request together with action and beaconId, shows
     * a progress dialog and starts the update call. The reply comes back through onResponse.
     * Without a network connection only a popup is shown.
     */
    private void callApiUpdateGarage(Garage garageDoor) {
        if (Utility.isConnected(getActivity())) {
            try {
                Attributes garagAttributes = new Attributes();
                garagAttributes.setDeviceId(garageDoor.getDevice_id());
                garagAttributes.setGarage_id(garageDoor.getId());
                garagAttributes.setGarage_name(garageDoor.getGarageName());
                garagAttributes.setCarName(garageDoor.getCarName());
                garagAttributes.setBlueToothName(garageDoor.getBlueToothName());
                garagAttributes.setBlueToothAddress(garageDoor.getBlueToothAddress());
                garagAttributes.setBle_major(garageDoor.getBle_major());
                garagAttributes.setBle_minor(garageDoor.getBle_minor());
                // String concatenation turns each boolean into "true" or "false" for the request.
                garagAttributes.setAllocated("" + garageDoor.is_allocated());
                garagAttributes.setEnabled("" + garageDoor.is_enabled());
                garagAttributes.setAutoOpen("" + garageDoor.isAutoOpen());
                garagAttributes.setAutoClose("" + garageDoor.isAutoClose());
                garagAttributes.setDistanceToOpen(garageDoor.getDistanceToOpen());
                garagAttributes.setDistanceToClose(garageDoor.getDistanceToClose());
                garagAttributes.setAction(action);
                garagAttributes.setBeaconId(beaconId);

                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), garagAttributes, this, true);
                WebserviceWrapper.WebserviceCaller webserviceCaller = webserviceWrapper.new WebserviceCaller();
                // 37 is the update garage request code
                webserviceCaller.execute(new Integer[]{37});
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Only the garage update request code is handled. Exceptions thrown while handling it are
     * logged and do not propagate.
     */
    @Override
    public void onResponse(int request_code, Object response, Exception e) {
        switch (request_code) {
            case 37:
                try {
                    onResponseModeChanged(response, e);
                } catch (Exception e1) {
                    Log.e(TAG, "onResponse Exception : " + e1.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status 0 shows the server's message. Status 1 replaces the local BeaconConfig table with the
     * server's copy, refreshes beacon monitoring and then either closes or opens diagnostics. A
     * null response with an exception shows a message chosen by exception type.
     */
    private void onResponseModeChanged(Object response, Exception e) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler getResponseHandler = (ResponseHandler) response;
                if (getResponseHandler != null && getResponseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), getResponseHandler.getResponseMessage());
                } else if (getResponseHandler != null && getResponseHandler.getStatus() == 1) {
                    try {
                        realm.beginTransaction();
                        // All rows are deleted before the copy, so the stored configs match the
                        // returned list and any config the server left out is gone.
                        realm.delete(BeaconConfig.class);
                        realm.copyToRealmOrUpdate(getResponseHandler.getBeacon_config());
                        realm.commitTransaction();
                        try {
                            // Only configs with a nonzero open or close distance are passed on as
                            // the ones to keep monitoring.
                            RealmResults<BeaconConfig> beaconConfigs = realm.where(BeaconConfig.class).notEqualTo("open_distance", 0).or().notEqualTo("close_distance", 0).findAll();
                            ArrayList<BeaconConfig> beaconList = new ArrayList<>(realm.copyFromRealm(beaconConfigs));
                            MyApplication application = (MyApplication) getActivity().getApplicationContext();
                            application.stopMonitoringIfNotExist(beaconList);
                        } catch (Exception e2) {
                            Utils.appendLog(getActivity(), TAG, "CarAndGarageActivity response catch2 =>" + e2.toString(), AppConstant.COLOR_RED);
                        }
                        // After an add, a classic sensor or a null key simply closes the screen. A
                        // beacon sensor opens diagnostics if Bluetooth and location are on;
                        // otherwise a popup asks to enable them and the screen stays open.
                        if (action.equalsIgnoreCase("add")) {

                            if (GlobalUUID == null || GlobalUUID.contains(":")) {
                                clear();
                                finish();
                            } else {
                                String myMsg = Utils.checkBlutoothAndLocationIsEnable(getActivity());
                                if (myMsg.equalsIgnoreCase("")) {
                                    MokoSupport.getInstance().disConnectBle();
                                    Intent i = new Intent(getActivity(), SensorDiagnosticActivity.class);
                                    i.putExtra("UUID", GlobalUUID);
                                    startActivity(i);
                                    clear();
                                    finish();
                                } else {
                                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.enable_bluetooth_and_location));
                                }
                            }
                        } else {
                            clear();
                            finish();
                        }
                    } catch (Exception ex) {
                        // Cancels a half-done write so Realm is not left inside a transaction
                        // after a failure during the replace.
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        ex.printStackTrace();
                    }

                }
            } else if (e != null) {
                // Unknown host and timeout errors get their own message here, other exceptions a
                // general one.
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }

            // Neither a response nor an error arrived, which is reported as a network problem.
            if (e == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e1) {
            // Any failure while handling the reply, including the cast to ResponseHandler, shows
            // this generic message.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e1.printStackTrace();
        }
    }

    /**
     * Fills the form for edit mode. Integer.parseInt requires beaconId to be numeric. The matching
     * config sets the switches, distances and Bluetooth name, and selectedDevice is rebuilt from
     * the config so a save without a new pick keeps the same sensor.
     */
    public void setData(String beaconId) {
        BeaconConfig config = realm.where(BeaconConfig.class).equalTo("beaconId", Integer.parseInt(beaconId)).findFirst();
        if (config != null) {
            idEtCarName.setText(config.getVehicle_name());
            // A switch is on exactly when its stored distance is above 0; 0 means that automation
            // is off.
            if (config.getOpen_distance() > 0) {
                idSwitchOpenDoor.setChecked(true);
            } else {
                idSwitchOpenDoor.setChecked(false);
            }
            if (config.getClose_distance() > 0) {
                idSwitchCloseDoor.setChecked(true);
            } else {
                idSwitchCloseDoor.setChecked(false);
            }

            // The switches are already set, so the TextWatchers run with them applied. For
            // example, a stored open distance of 80 shows the GPS warning when the screen loads.
            idEtDistance.setText("" + config.getOpen_distance());
            idEtCloseDistance.setText("" + config.getClose_distance());
            idSpBluetooth.setText(config.getBluetooth_name());
            selectedDevice.setDevice_address(config.getUuid());
            selectedDevice.setDevice_major(config.getMajor());
            selectedDevice.setDevice_minor(config.getMinor());
            selectedDevice.setDevice_name(config.getBluetooth_name());
            selectedDevice.setDevice_type("BLE");
            // Picks the spinner row by case-insensitive garage name. If several rows match, the
            // last matching index wins.
            Garage garage = realm.where(Garage.class).equalTo("id", config.getGarage_id()).findFirst();
            for (int i = 0; i < garageDoors.size(); i++) {
                if (garage != null && (garageDoors.get(i).getGarageName().equalsIgnoreCase(garage.getGarageName()))) {
                    idSpGarage.setSelection(i);
                }
            }
        } else {
            // No stored config for this beaconId, so the screen cannot be filled and closes.
            Toast.makeText(getActivity(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Has the application bind its movement service each time this screen comes to the
            // front.
            MyApplication application = (MyApplication) getActivity().getApplicationContext();
            application.bindMovementService();
        }
    }

    /**
     * Returns the highest garage id plus one. With no garages, max yields null and the exception
     * from intValue lands in the catch, giving 1.
     */
    public int getNextKey() {
        try {
            return realm.where(Garage.class).max("id").intValue() + 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns the first stored User, or null if the query throws.
     */
    public User getCurrentUser() {
        try {
            return realm.where(User.class).findFirst();
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Wraps getBondedDevices so that a null result becomes an empty set.
     */
    @NonNull
    private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter bluetoothAdapter) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        return bondedDevices == null ? new HashSet<>() : bondedDevices;
    }

    /**
     * @return validation flag
     */
    private boolean isValidate() {
        // Checks run in order and stop at the first failure: a sensor is chosen, the car name is
        // 1–64 characters, the open distance is 50–750, the close distance is 250–750, and the
        // sensor is not already assigned.
        boolean flag = false;
        if (idSpBluetooth.getText().toString().equalsIgnoreCase("")) {
            Utils.showSingleButtonPopupWindow(CarAndGarageAssignmentActivity.this, "Please select bluetooth name of corresponding car");
        } else {
            if (Validation.chkRequired(CarAndGarageAssignmentActivity.this, idEtCarName, (ViewGroup) idEtCarName.getParent(), getString(R.string.vehicle_name), 1, 64)) {
                if (idSwitchOpenDoor.isChecked() && !checkValidInteger(idEtDistance, 50, 750)) {
                    Utils.showSingleButtonPopupWindow(CarAndGarageAssignmentActivity.this, "Please enter a distance between 50 and 750 feet");
                } else if (idSwitchCloseDoor.isChecked() && !checkValidInteger(idEtCloseDistance, 250, 750)) {
                    Utils.showSingleButtonPopupWindow(CarAndGarageAssignmentActivity.this, getString(R.string.error_auto_closeopen));
                } else {
                    // Counts configs on this device that use the same UUID, major and minor as the
                    // chosen sensor.
                    RealmResults<BeaconConfig> beaconConfigList = realm.where(BeaconConfig.class).equalTo("device_id", device_id).equalTo("uuid", selectedDevice.getDevice_address()).equalTo("major", selectedDevice.getDevice_major()).equalTo("minor", selectedDevice.getDevice_minor()).findAll();
                    // Number of matches still allowed. When editing the same sensor, its own row
                    // is one match, so one is accepted. For example, GlobalUUID X*3*7 with one
                    // X/3/7 row gives size 1, which is not above 1, so it passes. For a new sensor
                    // any match rejects.
                    int cn = 0;
                    if (GlobalUUID != null) {
                        String tempUuid = selectedDevice.getDevice_address() + "*" + selectedDevice.getDevice_major() + "*" + selectedDevice.getDevice_minor();
                        if (GlobalUUID.equalsIgnoreCase(tempUuid)) {
                            cn = 1;
                        }
                    }
                    if (beaconConfigList.size() > cn) {
                        Utils.showSingleButtonPopupWindow(CarAndGarageAssignmentActivity.this, "This vehicle sensor is already allocated to a different door");
                    } else {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Inclusive range check on the trimmed text. With 50 and 750, "750" passes while "751", "" and
     * "abc" fail, the last two through the caught parse error.
     */
    public boolean checkValidInteger(EditText editText, int startNum, int endNum) {
        boolean flag = false;
        String val = editText.getText().toString().trim();
        try {
            int strLength = Integer.parseInt(val);
            if (startNum <= strLength && endNum >= strLength) {
                flag = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    /**
     * Resets the sensor field, garage choice and car name before the screen closes.
     */
    public void clear() {
        idSpBluetooth.setText("");
        idSpGarage.setSelection(0);
        idEtCarName.setText("");
    }

    /**
     * Live Realm results that stay current and become unreadable once Realm is closed.
     */
    public RealmResults<Garage> getRealmGarageDoors() {
        return realm.where(Garage.class).equalTo("device_id", device_id).findAll();
    }

    /**
     * True only when address, major and minor all match the same list entry.
     */
    public boolean contains(Collection<Bluetooth_Pojo> list, String uuid, String major, String minor) {
        for (Bluetooth_Pojo t : list) {
            if (t != null && t.getDevice_address().equals(uuid)) {
                if (t.getDevice_major().equals(major)) {
                    if (t.getDevice_minor().equals(minor)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


//########################################## Scanning Block  #################################################################################################

    @Override
    public void onStartScan() {
        Log.i(TAG, "Start Scanning...........");
    }

    /**
     * Parses each advertisement and ignores ones that do not parse. Keying by MAC means a beacon
     * seen many times keeps only its latest reading.
     */
    @Override
    public void onScanDevice(DeviceInfo device) {
        Log.i(TAG, "On Scanning...........");
        BeaconInfo mBeaconInfo = new BeaconInfoParseableImpl().parseDeviceInfo(device);
        if (mBeaconInfo == null)
            return;
        beaconMap.put(mBeaconInfo.mac, mBeaconInfo);
        mBeaconInfosTemp = new ArrayList<>(beaconMap.values());
    }

    /**
     * Turns the collected beacons into list rows. Only a UUID 36 characters long, the hyphenated
     * text form, that equals the stored BEACON_UUID (ignoring case) is added, with type "BLE".
     * Afterwards the map is cleared, the progress dialog dismissed and the list refreshed.
     */
    @Override
    public void onStopScan() {
        Log.i(TAG, "Stop Scanning...........");
        for (Map.Entry<String, BeaconInfo> item : beaconMap.entrySet()) {
            String key = item.getKey();
            BeaconInfo beaconInfo = item.getValue();
            if (beaconInfo.uuid.toString().length() == 36) {
                if (beaconInfo.uuid.equalsIgnoreCase(beaconUuidMeta.getMeta_value())) {
                    Bluetooth_Pojo pojo = new Bluetooth_Pojo();
                    pojo.setDevice_major(String.valueOf(beaconInfo.major));
                    pojo.setDevice_minor(String.valueOf(beaconInfo.minor));
                    pojo.setDevice_address(String.valueOf(beaconInfo.uuid));
                    pojo.setDevice_name(beaconInfo.name);
                    pojo.setDevice_type("BLE");
                    for (int i = 0; i < bleDevices.size(); i++) {
                        Log.i(TAG, "onStopScan: ====== BLE " + i + "=" + bleDevices.get(i).getDevice_name() + "-" + bleDevices.get(i).getDevice_major() + "-" + bleDevices.get(i).getDevice_minor());
                    }
                    Log.i(TAG, "onStopScan: ====== Original=" + pojo.getDevice_major() + "," + pojo.getDevice_minor());
                    bleDevices.add(pojo);
                }
            }
        }
        // Emptying the map here means the next scan only reports beacons it sees itself.
        beaconMap.clear();
        mBeaconInfosTemp.clear();
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (bleAdapter != null) {
            bleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single-button popup whose dismiss button also clears the form and closes the screen.
     */
    public void showSingleButtonPopupWindow(Context mContext, String msg) {
        try {
            final Dialog popup = new Dialog(mContext, R.style.CustomDialogTheme);
            popup.setContentView(R.layout.single_button_dialog);
            TextView txtMessage = popup.findViewById(R.id.idTvMessage);
            txtMessage.setText(msg);
            TextView btnYes = popup.findViewById(R.id.idBtnDismiss);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    clear();
                    finish();
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns this activity; the Utils helpers and the permission handler receive it as their
     * Activity argument.
     */
    public Activity getActivity() {
        return this;
    }

}
