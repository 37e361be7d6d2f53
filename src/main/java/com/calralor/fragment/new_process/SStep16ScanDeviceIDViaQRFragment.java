/*
 * Collects a device identifier by typing, by a QR scan in QRCodeDecoderActivity, or from the link
 * flow's static MAC_ID. It validates the identifier, rejects one already cached as a Device in
 * Realm, fetches a Firebase instance token and then sends a registration request. The request is
 * built from the first TmpRegistration record, and adds account fields only when the host is
 * NewRegistrationProcessActivityActivity. The host activity also picks the webservice call type (5
 * for the link activity, 2 otherwise), and onResponse uses it to pick the handler. Those handlers
 * replace cached Realm data, empty the back stack and show SStep16_2CheckForceOTANeededFragment;
 * the Realm instance opened in initViews is shared by every method and closed in onDestroyView.
 */
package com.calralor.fragment.new_process;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.QRCodeDecoderActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.Meta;
import com.calralor.model.TmpRegistration;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Case;
import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.TimeZone;

public class SStep16ScanDeviceIDViaQRFragment extends Fragment implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the scanner's result.
     */
    private static final int READ_QR_CODE = 104;
    private static final String TAG = SStep16ScanDeviceIDViaQRFragment.class.getSimpleName();
    /**
     * Its text is the device id put into the request, whether it was typed, filled from the scan
     * result or copied from MAC_ID.
     */
    EditText idEtManualDeviceId;
    /**
     * Managed Realm object that supplies address, location, device name and, for full
     * registration, the user's credentials; it is only readable while realm is open.
     */
    TmpRegistration tmpRegistration;
    Realm realm;
    private Button idBtnScan, idBtnConnect;
    /**
     * idLLWaiting replaces idLLWrapper when the connect step is triggered automatically from
     * MAC_ID.
     */
    private LinearLayout idLLWaiting,idLLWrapper;
    private TextInputLayout idEtManualDeviceIdLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_scan_device_id_via_qr_fragement, container, false);
        initViews(view);
        return view;
    }

    private void initViews(final View view) {

        // Opened here and closed in onDestroyView, so every query and transaction in this fragment
        // runs on this one instance.
        realm = Realm.getDefaultInstance();
        tmpRegistration = realm.where(TmpRegistration.class).findFirst();

        // With no pending registration record there is nothing to send, so the host is finished
        // and no listeners are wired; every later method assumes this record exists.
        if (tmpRegistration == null) {
            getActivity().finish();
            return;
        }

        view.findViewById(R.id.img_back).setOnClickListener(this);
        TextView tvTitle = view.findViewById(R.id.txt_title);
        tvTitle.setText(getString(R.string.add_device_id));

        ImageView imgRight = view.findViewById(R.id.idIvDoneProcess);
        imgRight.setOnClickListener(this);

        imgRight.setImageResource(R.drawable.ic_cross);
        imgRight.setVisibility(View.VISIBLE);
        idLLWaiting = view.findViewById(R.id.idLLWaiting);
        idLLWrapper = view.findViewById(R.id.idLLWrapper);
        idBtnConnect = view.findViewById(R.id.idBtnConnect);
        idBtnScan = view.findViewById(R.id.idBtnScan);

        idEtManualDeviceId = view.findViewById(R.id.idEtManualDeviceId);
        idEtManualDeviceIdLabel = view.findViewById(R.id.idEtManualDeviceIdLabel);

        idEtManualDeviceId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the field's full text on every keystroke: invalid text shows the error,
                // and valid text turns the error display off again.
                if (Utils.isDeviceIdFormatValid(idEtManualDeviceId.getText().toString())) {
                    idEtManualDeviceIdLabel.setErrorEnabled(false);
                } else {
                    idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both listeners must be set before performClick below, otherwise the automatic connect
        // would do nothing.
        idBtnScan.setOnClickListener(this);
        idBtnConnect.setOnClickListener(this);
        // Device id already known from the link process: fill it in and connect directly
        try {
            if (!NewLinkDeviceRegistrationProcessActivity.MAC_ID.equalsIgnoreCase("")) {
                idLLWrapper.setVisibility(View.GONE);
                idLLWaiting.setVisibility(View.VISIBLE);

                idEtManualDeviceId.setText(NewLinkDeviceRegistrationProcessActivity.MAC_ID);
                // Goes through onClick's idBtnConnect case, so the prefilled id gets the same
                // format check and duplicate lookup as a typed one.
                idBtnConnect.performClick();
            } else {
                idLLWrapper.setVisibility(View.VISIBLE);
                idLLWaiting.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception here, such as a null MAC_ID, is only logged, and the layouts keep
            // whatever visibility they had.
            Utils.appendLog(getActivity(), TAG, "Catch error "+e.toString(), AppConstant.COLOR_RED);
        }

    }

    /**
     * Returns at once when offline; otherwise the token request below is asynchronous, so
     * registerUser runs later, only from the completion listener.
     */
    private void callApiRegistration() {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }
        final Attributes objRegisterRequest = new Attributes();
        objRegisterRequest.setAddress(tmpRegistration.getAddress());
        objRegisterRequest.setGarage_count(tmpRegistration.getGarage_count());
        objRegisterRequest.setLatitude(tmpRegistration.getLatitude());
        objRegisterRequest.setLongitude(tmpRegistration.getLongitude());
        objRegisterRequest.setDevice_name(tmpRegistration.getDevice_name());
        objRegisterRequest.setDeviceId(idEtManualDeviceId.getText().toString());
        // Sends the device's zone ID string, for example "America/New_York", not an offset.
        objRegisterRequest.setDevice_time_zone(TimeZone.getDefault().getID());
        objRegisterRequest.setDeviceUUID(MyApplication.deviceUUID);
        // The host is identified by comparing simple class names case-insensitively; only the full
        // registration flow adds email, platform 2, role 3, full name and password.
        if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {

            objRegisterRequest.setEmail(tmpRegistration.getEmail_id());
            objRegisterRequest.setPlatform(2);
            objRegisterRequest.setRole(3);
            objRegisterRequest.setUser_full_name(tmpRegistration.getUser_full_name());
            // The stored password is sent as the hex digest returned by Utils.md5, not as entered.
            objRegisterRequest.setPassword(Utils.md5(tmpRegistration.getPassword()));
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                task -> {
                    // A failed task and a null token both end in the connection popup, and no
                    // request is sent.
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        if (token != null) {
                            objRegisterRequest.setDeviceToken(token);
                            registerUser(objRegisterRequest);
                        } else {
                            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
                        }
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
                    }
                });
    }

    /**
     * Connectivity is checked again because the token arrives asynchronously. The progress dialog
     * shown here is dismissed by the response handler, or by the catch if starting the call
     * throws.
     */
    private void registerUser(Attributes objRegisterRequest) {
        if (Utility.isConnected(getActivity())) {
            try {
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    Utility.setProgressDialog(getActivity(), "Please wait...");
                    // The number given to execute comes back as callType in onResponse: 5 routes
                    // to onResponseLinkNewDeviceRegistrationSuccess, 2 to
                    // onResponseRegistrationSuccess.
                    new WebserviceWrapper(getActivity(), objRegisterRequest, this, true).new WebserviceCaller().execute(5);
                } else {
                    Utility.setProgressDialog(getActivity(), "Registering user, please wait...");
                    new WebserviceWrapper(getActivity(), objRegisterRequest, this, true).new WebserviceCaller().execute(2);
                }
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int callType, Object response, Exception error) {
        try {
            // Other call types are ignored, and an exception thrown by either handler is only
            // logged.
            switch (callType) {
                case 5:
                    onResponseLinkNewDeviceRegistrationSuccess(response, error);
                    break;
                case 2:
                    onResponseRegistrationSuccess(response, error);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "onResponse Exception : " + ex.toString());
        }
    }

    /**
     * Status 0 shows the server's message, and status 1 stores the session and moves on. Any other
     * status with a non-null response only dismisses the progress dialog.
     */
    private void onResponseRegistrationSuccess(Object response, Exception error) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler objRespose = (ResponseHandler) response;
                if (objRespose != null && objRespose.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), objRespose.getResponseMessage());
                } else if (objRespose != null && objRespose.getStatus() == 1) {
                    // Access and refresh tokens are saved under the keys "tkn" and "rtkn" for
                    // later requests.
                    SessionManagement.setStringValue(getActivity(), "tkn", objRespose.getToken());
                    SessionManagement.setStringValue(getActivity(), "rtkn", objRespose.getRefresh_token());

                    // User, Garage, Device and Meta are cleared and refilled from the returned
                    // users in one transaction. If copying throws, the catch cancels it, so the
                    // deletes are rolled back too.
                    realm.beginTransaction();
                    realm.delete(User.class);
                    realm.delete(Garage.class);
                    realm.delete(Device.class);
                    realm.delete(Meta.class);
                    realm.copyToRealmOrUpdate(objRespose.getUsers());
                    realm.commitTransaction();

                    // Each popBackStack queues the removal of one entry; the pops are enqueued
                    // before the add commit, so the OTA check fragment ends up as the only
                    // back-stack entry.
                    int count = getFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < count; ++i) {
                        getFragmentManager().popBackStack();
                    }
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep16_2CheckForceOTANeededFragment()).addToBackStack(SStep16_2CheckForceOTANeededFragment.class.getName()).commit();
                }
            } else if (error != null) {
                if (error instanceof UnknownHostException)  {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // A call that returns neither a response nor an error is treated as a network problem.
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            // Leaves no open write transaction behind before reporting the failure.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the registration handler, any status other than 0 counts as success. No session
     * tokens are stored, and only Garage and Device are replaced with the returned devices, while
     * User and Meta rows stay.
     */
    private void onResponseLinkNewDeviceRegistrationSuccess(Object response, Exception error) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler objRespose = (ResponseHandler) response;
                if (objRespose != null && objRespose.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), objRespose.getResponseMessage());
                } else {
                    realm.beginTransaction();
                    realm.delete(Garage.class);
                    realm.delete(Device.class);
                    realm.copyToRealmOrUpdate(objRespose.getDevices());
                    realm.commitTransaction();

                    // Same back-stack reset as in the registration handler, so the OTA check
                    // fragment becomes the only entry.
                    int count = getFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < count; ++i) {
                        getFragmentManager().popBackStack();
                    }
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep16_2CheckForceOTANeededFragment()).addToBackStack(SStep16_2CheckForceOTANeededFragment.class.getName()).commit();
                }
            } else if (error != null) {
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnConnect:
                // The keyboard is hidden first so it does not cover the popups or the next screen.
                Utils.hideSoftKeyboard(getActivity());
                if (Utils.isDeviceIdFormatValid(idEtManualDeviceId.getText().toString())) {
                    try {
                        // The id is first normalised by Utils.reformatEspDeviceId and then matched
                        // case-insensitively against cached Device ids. A device already in the
                        // account is rejected locally, without a request.
                        if (realm.where(Device.class).equalTo("id", Utils.reformatEspDeviceId(idEtManualDeviceId.getText().toString()), Case.INSENSITIVE).findFirst() == null) {
                            callApiRegistration();
                        } else {
                            idEtManualDeviceIdLabel.setError(getString(R.string.already_added_device_in_your_account));
                        }
                    } catch (Exception e) {
                        // If the lookup itself throws, the duplicate check is skipped and
                        // registration goes ahead.
                        callApiRegistration();
                    }
                } else {
                    // Leaves the error on the field and sends nothing.
                    idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
                }
                break;
            case R.id.idBtnScan:
                checkCameraPermission();
                break;

            // The close icon asks the host for exit confirmation; each check matches one of three
            // host activities, and any other host gets no action.
            case R.id.idIvDoneProcess:
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                break;
        }
    }

    public void checkCameraPermission() {
        String deniedMessage = getString(R.string.permisison_needed_camera);
        // Confirming the dialog opens the QR scanner for a result; cancelling calls this method
        // again, which runs the permission check once more.
        Utils.checkDeviceRequestedPermission(getActivity(), new String[]{Manifest.permission.CAMERA},
                deniedMessage,
                new OnDoubleButtonDialogClickListener() {
                    @Override
                    public void onOkClick(Dialog dialog) {
                        Intent openCameraIntent = new Intent(getActivity(), QRCodeDecoderActivity.class);
                        startActivityForResult(openCameraIntent, READ_QR_CODE);
                    }

                    @Override
                    public void onCancelClick(Dialog dialog) {
                        checkCameraPermission();
                    }
                });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The guard makes a second close harmless; after this, tmpRegistration and any other
        // managed objects from this instance can no longer be read.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any returned Intent is read; only the "device_id" extra is
        // used.
        if (requestCode == READ_QR_CODE && data != null) {
            // All spaces are removed, so a scanned "AB CD 12" becomes "ABCD12"; a result with no
            // such extra would make getStringExtra return null and throw here.
            String weIDs = data.getStringExtra("device_id").replaceAll(" ", "").trim();
            boolean isValidId = Utils.isDeviceIdFormatValid(weIDs);
            // The text is filled in even when invalid so the user can correct it; connecting still
            // needs a press of idBtnConnect.
            idEtManualDeviceId.setText(weIDs);
            if (!isValidId) {
                idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
            }
        }
    }
}
