/*
 * Shows the vehicle-to-beacon assignments stored for one device, lets the user edit or delete each
 * one, and starts the add-vehicle flow. Each onResume draws the list from the local Realm rows and
 * then asks the web service for fresh rows (request 36); the reply is written into Realm and the
 * list is drawn again. A delete confirmed in the dialog sends request 37 and removes the row
 * locally, and that reply redraws the list. One Realm instance, opened in initViews and closed in
 * onDestroy, backs every read and write, so onCreateView has to run before onResume or any
 * callback touches it. MQTT messages reach getMessage through GlobalBus only between onStart and
 * onStop.
 */
package com.calralor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.CarAndGarageAssignmentActivity;
import com.calralor.adapter.CarGarageAdapter;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnClickListener;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class CarAndGarageListingFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "CarAndGarageListingFragment";
    /**
     * Opened in initViews and closed in onDestroy; loadCarAndGarage returns early once it is
     * closed.
     */
    private Realm realm;
    private ListView deviceListView;
    private TextView idTvNoContentFound;
    private CarGarageAdapter carGarageAdapter;
    private TextView titleTextView;
    private ImageView idIvMenu, idIvMenuOne, idIvHelp;

    /**
     * Static, so one dialog is shared by every instance of this fragment and stays in place until
     * onDestroy sets it to null.
     */
    public static ProgressDialog progressDialog;
    private String deviceId;
    private String deviceName;
    private MqttAndroidClient client;
    private User user;
    /**
     * Detached copies of the device's rows that back the adapter; edits to Realm do not show here
     * until loadCarAndGarage builds the list again.
     */
    private List<BeaconConfig> finalVehicleList;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CarAndGarageListingFragment.
     */
    public static CarAndGarageListingFragment newInstance(String device_id, String device_name) {
        // The two values go into the arguments bundle, so they are restored when the system
        // recreates the fragment.
        CarAndGarageListingFragment fragment = new CarAndGarageListingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device_id);
        bundle.putString("device_name", device_name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.car_garage_listing, container, false);
        // getArguments() is null for a fragment built without newInstance, so this line needs the
        // bundle that newInstance sets.
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // A recreated view can find the Realm closed by an earlier onDestroy, so a fresh default
        // instance is opened in that case.
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        deviceListView = rootView.findViewById(R.id.deviceListView);
        idTvNoContentFound = rootView.findViewById(R.id.idTvNoContentFound);

        titleTextView = rootView.findViewById(R.id.txt_title);
        // The device name fills the placeholder in the vehicle title string.
        titleTextView.setText(getString(R.string.vehicle, deviceName));
        titleTextView.setTextSize(14);

        //Plus Add Menu
        idIvMenuOne = rootView.findViewById(R.id.idIvMenuOne);
        idIvMenuOne.setVisibility(View.VISIBLE);
        idIvMenuOne.setImageDrawable(getResources().getDrawable(R.drawable.car_add_with_plus));

        //Back button
        idIvMenu = rootView.findViewById(R.id.idIvMenu);
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
        idIvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        //for add vehicle on plus button
        idIvMenuOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK path goes on. It dismisses the helper dialog and clears Utils.dialog
                // so the check in onResume does not find a stale reference, then opens the
                // three-button add menu.
                Utils.showAnimatedVideoV2(getActivity(), new OnDoubleButtonDialogClickListener() {
                    @Override
                    public void onOkClick(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            Utils.dialog = null;
                            showThreeButtonPopupWindow(getActivity());
                        }
                    }

                    @Override
                    public void onCancelClick(Dialog dialog) {
                    }
                });
            }
        });

        // The help icon opens a web page in whatever app handles ACTION_VIEW.
        idIvHelp = rootView.findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared MQTT client is fetched again on each resume.
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        // The first User row is the session. When there is none, the activity is asked to finish,
        // but the rest of this method still runs.
        user = realm.where(User.class).findFirst();
        if (user == null) {
            Toast.makeText(getActivity(), "Something issue in this session. Please try after login again", Toast.LENGTH_SHORT).show();
            try {
                getActivity().finish();
            } catch (Exception e) {
            }
        }

        //If alerts is open then close
        try {
            // A shared Utils dialog left open from before the pause is closed here. Any failure
            // while closing it is ignored so that the reload below still runs.
            if (com.calralor.utility.Utils.dialog != null && Utils.dialog.isShowing()) {
                Utils.dialog.dismiss();
                Utils.dialog = null;
            }
        } catch (Exception ee) {

        }
        // Cached rows are drawn right away, and the request that follows replaces them when its
        // reply arrives.
        loadCarAndGarage();
        callApiGetVehicleAssignment();
    }

    public void callApiGetVehicleAssignment() {
        Attributes attributes = new Attributes();
        attributes.setDeviceId(deviceId);

        // When offline, only a popup is shown: no progress dialog and no request.
        if (Utility.isConnected(getActivity())) {
            try {
                setProgressDialog(getActivity(), "Please wait...", true);
                // Passing this as the callback sends the reply to onResponse with type 36.
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(36);
            } catch (Exception ee) {
                dismissProgressDialog();
                Log.e(TAG, ee.getLocalizedMessage());
            }
        } else {
            com.calralor.utility.Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Sends the delete that the assignment screen's Delete sends (web service 37).
     */
    private void callApiDeleteVehicleAssignment(BeaconConfig beaconConfig) {
        // The request is built from the managed row, so the caller must use this method before
        // that row is deleted from Realm.
        Attributes attributes = new Attributes();
        attributes.setDeviceId(beaconConfig.getDevice_id());
        attributes.setGarage_id(beaconConfig.getGarage_id());
        attributes.setCarName(beaconConfig.getVehicle_name());
        // The Bluetooth name is sent empty, and the beacon's UUID goes in the address field.
        attributes.setBlueToothName("");
        attributes.setBlueToothAddress(beaconConfig.getUuid());
        attributes.setBle_major(beaconConfig.getMajor());
        attributes.setBle_minor(beaconConfig.getMinor());
        // These flag values are fixed. They are sent as they are, whatever the row stores.
        attributes.setAllocated("true");
        attributes.setEnabled("true");
        attributes.setAutoOpen("false");
        attributes.setAutoClose("false");
        attributes.setAction("delete");
        // Appending an empty string turns the numeric beacon id into text.
        attributes.setBeaconId(beaconConfig.getBeaconId() + "");

        if (Utility.isConnected(getActivity())) {
            try {
                setProgressDialog(getActivity(), "Please wait...", true);
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(37);
            } catch (Exception ee) {
                dismissProgressDialog();
                Log.e(TAG, ee.getLocalizedMessage());
            }
        } else {
            com.calralor.utility.Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static dialog is dismissed and dropped so that the next instance builds a new one
        // for its own Activity.
        dismissProgressDialog();
        progressDialog = null;
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * A local variant of the shared popup: the caller sets the button label, and pressing it opens
     * the assignment screen with only device_id. That starts a new assignment, unlike the edit
     * path, which also passes the beacon and garage ids.
     */
    public void showSingleButtonPopupWindow(Activity activity, String pMessageValue, String popup_toast) {
        try {
            final Dialog alertDialog = new Dialog(activity, R.style.CustomDialogTheme);
            alertDialog.setContentView(R.layout.single_button_dialog_with_justify);

            final TextView idTvMessage = alertDialog.findViewById(R.id.idTvMessage);
            idTvMessage.setText(pMessageValue);
            // Inter-word justification exists only from API 26, so older devices show the message
            // unjustified.
            if (Build.VERSION.SDK_INT >= 26) {
                idTvMessage.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            final TextView idBtnDismiss = alertDialog.findViewById(R.id.idBtnDismiss);
            idBtnDismiss.setText(popup_toast);
            idBtnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click may arrive after the activity is gone, and starting an activity
                    // from a detached fragment would fail.
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Intent intent = new Intent(getActivity(), CarAndGarageAssignmentActivity.class);
                    intent.putExtra("device_id", deviceId);
                    startActivity(intent);
                }
            });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadCarAndGarage() {
        // Nothing is drawn until onCreateView has read deviceId, or after the Realm is closed.
        if (deviceId == null) return;
        if (realm.isClosed()) return;

        RealmResults<BeaconConfig> beaconConfigs = realm.where(BeaconConfig.class)
                .equalTo("device_id", deviceId)
                .findAll();

        // When the device has no rows, the list is hidden and the no-content text is shown
        // instead.
        if (beaconConfigs != null && beaconConfigs.size() > 0) {
            idTvNoContentFound.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);

            // copyFromRealm gives unmanaged copies, so the adapter's items still read after the
            // Realm closes or the rows change.
            finalVehicleList = realm.copyFromRealm(beaconConfigs);
            // A new adapter is built on every load, so each reload replaces the whole list.
            carGarageAdapter = new CarGarageAdapter(finalVehicleList, new OnClickListener() {
                @Override
                public void onClick(int pos, boolean val, View view) {
                    switch (view.getId()) {
                        case R.id.idIvEdit:
                            Intent intent = new Intent(getActivity(), CarAndGarageAssignmentActivity.class);
                            intent.putExtra("beaconId", carGarageAdapter.getItem(pos).getBeaconId() + "");
                            intent.putExtra("garage_id", carGarageAdapter.getItem(pos).getGarage_id());
                            intent.putExtra("device_id", carGarageAdapter.getItem(pos).getDevice_id());
                            // The three beacon values are joined with '*': uuid "abc", major 1 and
                            // minor 2 become "abc*1*2".
                            intent.putExtra("UUID", carGarageAdapter.getItem(pos).getUuid() + "*" + carGarageAdapter.getItem(pos).getMajor() + "*" + carGarageAdapter.getItem(pos).getMinor());
                            startActivity(intent);
                            break;

                        case R.id.idIvDelete:
                            // The managed results, not the adapter's copies, are passed so that
                            // the chosen row can be deleted from Realm. The position matches
                            // because the copies were made from these results in the same order.
                            showDoubleButtonPopupWindow(getActivity(), pos, getString(R.string.are_sure_to_delete_this_assignment), beaconConfigs);
                            break;
                    }
                }
            }, getActivity());

            deviceListView.setAdapter(carGarageAdapter);
            carGarageAdapter.notifyDataSetChanged();
        } else {
            deviceListView.setVisibility(View.GONE);
            idTvNoContentFound.setVisibility(View.VISIBLE);
        }
    }

    public void showDoubleButtonPopupWindow(Activity activity, int pItemPosition, String pMessageValue, final RealmResults<BeaconConfig> beaconConfigs) {
        try {
            final Dialog alertDialog = new Dialog(activity, R.style.CustomDialogTheme);
            alertDialog.setContentView(R.layout.double_button_dialog);

            TextView idTvMessage = alertDialog.findViewById(R.id.idTvMessage);
            idTvMessage.setText(pMessageValue);

            TextView idBtnYes = alertDialog.findViewById(R.id.idBtnYes);
            idBtnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters here: the request reads its fields from the managed row first,
                    // because a managed object cannot be read after deleteFromRealm.
                    alertDialog.dismiss();

                    // The service deletes the assignment too (web service 37); its reply reloads
                    // the list. The local delete must run inside a write transaction.
                    callApiDeleteVehicleAssignment(beaconConfigs.get(pItemPosition));
                    realm.beginTransaction();
                    beaconConfigs.get(pItemPosition).deleteFromRealm();
                    realm.commitTransaction();
                }
            });

            TextView idBtnNo = alertDialog.findViewById(R.id.idBtnNo);
            idBtnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(int type, Object responseValue, Exception exceptionValue) {
        // Types other than 36 and 37 are ignored.
        if (type == 36) {
            try {
                onResponseGotDevices(responseValue, exceptionValue);
            } catch (Exception ee) {
                Log.e(TAG, "onResponse Exception : " + ee.toString());
            }
        } else if (type == 37) {
            // The delete's reply: the list is shown without the deleted row.
            dismissProgressDialog();
            // The list is rebuilt from Realm, and the local delete has already removed the row.
            loadCarAndGarage();
        }
    }

    private void onResponseGotDevices(Object responseValue, Exception exceptionValue) {
        try {
            dismissProgressDialog();
        } catch (Exception ex) {
            Log.e(TAG, "onResponseGotDevices: =========>" + ex.toString());
        }

        try {
            if (responseValue != null) {
                // A non-null reply is always treated as a ResponseHandler.
                ResponseHandler gotBundle = (ResponseHandler) responseValue;

                // Status 0 is a failure reply. Its message is shown, and only the exact text "No
                // device found for you." (any case) also wipes every Device and BeaconConfig row,
                // so the reload that follows shows the no-content text.
                if (gotBundle != null && gotBundle.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), gotBundle.getResponseMessage());
                    if (gotBundle.getResponseMessage().equalsIgnoreCase("No device found for you.")) {
                        realm.beginTransaction();
                        realm.delete(Device.class);
                        realm.delete(BeaconConfig.class);
                        realm.commitTransaction();
                    }
                    loadCarAndGarage();
                    return;
                }

                realm.beginTransaction();
                // Rows are inserted or updated by primary key. Rows missing from the reply are not
                // removed by this call.
                realm.copyToRealmOrUpdate(gotBundle.getBeacon_config());
                realm.commitTransaction();

                // Only rows with a non-zero open or close distance are chosen. Detached copies of
                // them go to the application's stopMonitoringIfNotExist, and when no row matches,
                // that call is skipped.
                RealmResults<BeaconConfig> beaconRealmResults = realm
                        .where(BeaconConfig.class)
                        .notEqualTo("open_distance", 0)
                        .or()
                        .notEqualTo("close_distance", 0)
                        .findAll();

                if (beaconRealmResults != null && beaconRealmResults.size() > 0) {
                    ((MyApplication) getActivity().getApplicationContext()).stopMonitoringIfNotExist(new ArrayList<BeaconConfig>(realm.copyFromRealm(beaconRealmResults)));
                }
                loadCarAndGarage();

            } else {
                // The exception type picks the message: UnknownHostException is also logged and
                // asks about the network, a timeout asks to retry, and anything else shows a
                // generic failure.
                if (exceptionValue != null) {
                    if (exceptionValue instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exceptionValue.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (exceptionValue instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            // This also covers the case of no response with no exception.
            if (exceptionValue == null && responseValue == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ee) {
            // An exception thrown partway through a write would leave the transaction open and
            // block later writes, so it is cancelled first. Any exception in this method then
            // shows the same authentication-failed popup.
            if (!realm.isClosed() && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ee.printStackTrace();
        }
    }

    public void showThreeButtonPopupWindow(Activity activity) {
        try {
            final Dialog alertDialog = new Dialog(activity, R.style.CustomDialogTheme);
            alertDialog.setContentView(R.layout.three_button_dialog);

            TextView idBtnFirst = alertDialog.findViewById(R.id.idBtnFirst);
            // The first button only closes the menu.
            idBtnFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
            });

            TextView idBtnThird = alertDialog.findViewById(R.id.idBtnThird);
            idBtnThird.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    // The third button shows a notice whose "next" button opens the assignment
                    // screen through the local showSingleButtonPopupWindow.
                    showSingleButtonPopupWindow(getActivity(), getActivity().getString(R.string.add_vehicle_notice2), getActivity().getString(R.string.next));
                }
            });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is static and built only when none exists. The message, the cancelable flag and
     * the Activity from the call that builds it are kept until the fragment is destroyed.
     */
    public static void setProgressDialog(Activity activity, String pMessage, boolean pDialogCancelable) {
        try {
            // A later call with a different message or Activity reuses the existing dialog. For
            // example, a second call with "Loading" still shows "Please wait...".
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(pMessage);
                progressDialog.setCancelable(pDialogCancelable);
            }

            // The show is skipped if the dialog is already up, so overlapping requests do not
            // stack dialogs.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void dismissProgressDialog() {
        // Safe to call when no dialog was built. The instance is kept so that the next request can
        // show it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so bus events reach this fragment only while it is
        // started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void onFailure(Events.OnFailure failureEvent) {
    }

    @Subscribe
    public void onConnected(Events.OnConnected event) {
    }

    @Subscribe
    public void getMessage(Events.MessageReceived event) {
        String topic = event.getTopic();
        String payload = event.getMessage();
        if (user == null) {
            return;
        }
        // The handler gets this fragment's Realm and the session user id. A true result closes the
        // hosting activity, unless it is already gone.
        boolean isLeave = Utils.m2mCommandHandle(getActivity(), realm, topic, payload, user.getId());

        if (isLeave) {
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }
            getActivity().finish();
        }
    }
}
