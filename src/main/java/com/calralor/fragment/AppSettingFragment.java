/*
 * Shows an app settings screen with two actions: choosing which stored device a widget uses, and
 * revealing an authentication PIN after the user re-enters their password. The widget choice is a
 * device id kept under the "widget_device_id" key through SessionManagement and resolved to a name
 * through the Realm instance opened in onCreateView and closed in onDestroyView. The PIN path runs
 * from the password dialog to an asynchronous WebserviceWrapper call with case value 39, whose
 * result comes back through onResponse. A shown PIN stays for one minute before a Handler puts the
 * placeholder text back, and onDetach clears that pending work.
 */
package com.calralor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class AppSettingFragment extends Fragment implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {

    private static final String TAG = "AppSettingFragment";
    /**
     * First User record in Realm, reloaded in initViews and onResume; its stored password hash is
     * what the confirmation dialog checks against.
     */
    User user;
    TextView setDeviceForWidgetView;
    TextView authPinView;
    /**
     * Opened in onCreateView and closed in onDestroyView; every query in this class goes through
     * it, so none may run outside that window.
     */
    private Realm realm;
    /**
     * Runs the delayed task that hides a revealed PIN; onDetach removes anything still queued.
     */
    private Handler showPINFor1MinHandler = new Handler();

    public static AppSettingFragment newInstance(String param1, String param2) {
        AppSettingFragment fragment = new AppSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appsetting, container, false);
        // Must be opened before initViews, which queries it straight away.
        realm = Realm.getDefaultInstance();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        //get user object
        user = realm.where(User.class).findFirst();
        // With no stored user a logout is requested through the host activity, which must be a
        // UserSpecificFuctionsActivity or the cast throws; the views below are still wired either
        // way.
        if (user == null) {
            Toast.makeText(getActivity(), getString(R.string.user_null), Toast.LENGTH_SHORT).show();
            ((UserSpecificFuctionsActivity) getActivity()).callApiLogout();
        }

        setDeviceForWidgetView = view.findViewById(R.id.idTvSetDeviceForWidget);
        authPinView = view.findViewById(R.id.idTvShowAuthPIN);
        setDeviceForWidgetView.setOnClickListener(this);
        authPinView.setOnClickListener(this);
        // Fills the widget label from the saved choice as soon as the view exists.
        showDeviceNameDefault();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.hideSoftKeyboard(getActivity());
        //get user object
        user = realm.where(User.class).findFirst();
        if (user == null) {
            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.something_wrong));
            return;
        }
    }

    @Override
    public void onClick(View view) {
        // Both text views share this fragment as their listener, so the clicked view's id picks
        // the action.
        switch (view.getId()) {
            case R.id.idTvSetDeviceForWidget:
                showDeviceSelectionDialog();
                break;

            case R.id.idTvShowAuthPIN:
                showDialogForAccountConfirmation();
                break;
        }
    }

    /**
     * method to show the device name already selected for widget.
     */
    final void showDeviceNameDefault() {
        // A null default means no widget device has been chosen yet, and the label keeps its
        // layout text.
        String deviceId = SessionManagement.getStringValue(getActivity(), "widget_device_id", null);
        if (deviceId != null) {
            // A saved id whose device is no longer stored also leaves the label unchanged.
            Device deviceSelected = realm.where(Device.class).equalTo("id", deviceId).findFirst();
            if (deviceSelected != null) {
                setDeviceForWidgetView.setText(deviceSelected.getDevice_name());
            }
        }
    }


    /**
     * Kept as a field so the item listener, created before the dialog is built, can dismiss it.
     */
    AlertDialog deviceSelectionDialog;

    /**
     * method to show a dialog for choosing the device used by the widget.
     */
    private void showDeviceSelectionDialog() {
        //get all devices
        RealmResults devices = realm.where(Device.class).findAll();
        if (devices != null) {
            //get the widget's set device
            String deviceId = SessionManagement.getStringValue(getActivity(), "widget_device_id", null);
            // -1 leaves no item checked in the single-choice list when the saved id matches none
            // of the devices.
            int deviceIndex = -1;
            //set name in array to show in dialog
            String deviceNames[] = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                deviceNames[i] = ((Device) devices.get(i)).getDevice_name();
                // Ids are matched ignoring case; e.g. devices with ids "a1" and "B2" and a saved
                // id "b2" give deviceIndex 1, so the second name starts checked.
                if (deviceId != null && deviceId.equalsIgnoreCase(((Device) devices.get(i)).getId())) {
                    deviceIndex = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.set_device_for_widget));
            builder.setSingleChoiceItems(deviceNames, deviceIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedPosition) {
                    // Picking an item saves at once, with no separate confirm button; the position
                    // indexes the same results that built deviceNames.
                    saveDeviceForWidget(((Device) devices.get(selectedPosition)).getId());
                    deviceSelectionDialog.dismiss();
                    // Re-reads the saved id so the label shows the newly chosen device's name.
                    showDeviceNameDefault();
                }
            });
            deviceSelectionDialog = builder.create();
            deviceSelectionDialog.show();

        }
    }


    final void saveDeviceForWidget(String id) {
        // Overwrites any earlier choice under the same key that showDeviceNameDefault and
        // showDeviceSelectionDialog read.
        SessionManagement.setStringValue(getActivity(), "widget_device_id", id);
    }


    public void toast(String t) {
        Toast.makeText(getActivity(), t, Toast.LENGTH_LONG).show();
    }

    private void showDialogForAccountConfirmation() {
        try {

            // Reuses the garage door input layout, relabelling its text field and buttons for a
            // password prompt.
            Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setContentView(R.layout.edit_garage_door_input_dialog);

            TextView message = dialog.findViewById(R.id.idTvMessage);
            message.setText(getString(R.string.current_password));
            TextView passwordView = dialog.findViewById(R.id.idEtGarageDoorName);
            // Masks the typed characters like a password field.
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordView.setHint(getString(R.string.current_password));

            TextView btnNo = dialog.findViewById(R.id.idBtnNo);
            btnNo.setOnClickListener(v -> dialog.dismiss());

            TextView btnYes = dialog.findViewById(R.id.idBtnYes);
            btnYes.setText(getString(R.string.ok));
            btnYes.setOnClickListener(v -> {
                // The entry is hashed with Utils.md5 and compared ignoring case to the stored
                // password, so hex digits in either case match; an empty entry fails without
                // hashing. Only a match closes the dialog and starts the PIN request.
                if (passwordView.length() > 0 && user.getPassword().equalsIgnoreCase(Utils.md5(passwordView.getText().toString()))) {
                    dialog.dismiss();
                    callApiGetAuthPINFromWeb();
                } else
                    passwordView.setError(getString(R.string.enter_valid_password));
            });
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showDialogForAccountConfirmation: " + e.toString());
        }
    }

    /**
     * method to GET AUTH PIN FROM WEB.
     */
    private void callApiGetAuthPINFromWeb() {
        // The request carries an empty Attributes object.
        Attributes attributes = new Attributes();
        if (Utility.isConnected(getActivity())) {
            try {
                // The progress dialog stays up until onResponseGetAuthPINFromWeb dismisses it, or
                // until the catch below does if the call cannot be started.
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // Runs asynchronously; 39 is the case value that onResponse later receives to
                // route the result.
                webserviceWrapper.new WebserviceCaller().execute(39);

            } catch (Exception ex) {
                Utility.dismissProgressDialog();
                Log.e(TAG, ex.getLocalizedMessage());
            }

        } else {
            // Offline, no request is made and no progress dialog is shown.
            Utils.appendLog(getActivity(), TAG, "AppSetting screen Make sure network connection is ON.", AppConstant.COLOR_BLUE);
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }

    }

    @Override
    public void onResponse(int caseValue, Object result, Exception e) {

        // Only case 39 is handled; any exception thrown while handling it is logged and not passed
        // on.
        switch (caseValue) {

            case 39:
                try {
                    onResponseGetAuthPINFromWeb(result, e);
                } catch (Exception e1) {
                    Log.e(TAG, "AppSetting onResponse Exception : " + e1.toString());
                }
                break;
            default:
                break;
        }
    }

    private void onResponseGetAuthPINFromWeb(Object result, Exception e) {
        // Dismissed first so that every outcome below, the catch included, leaves no progress
        // dialog.
        Utility.dismissProgressDialog();
        try {
            if (result != null) {


                ResponseHandler response = (ResponseHandler) result;

                // Status 0 shows the server's message, status 1 shows or resets the PIN, and any
                // other status shows nothing.
                if (response != null && response.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }

                if (response != null && response.getStatus() == 1) {
                    // An empty PIN puts the placeholder back with normal spacing instead of
                    // showing blank text.
                    if (response.getAuth_pin().equalsIgnoreCase("")) {
                        authPinView.setText(getString(R.string.show_pin));
                        authPinView.setLetterSpacing(0f);
                    } else {
                        authPinView.setText(response.getAuth_pin());
                        // Wide letter spacing is used only while a PIN is shown; every reset path
                        // returns it to 0.
                        authPinView.setLetterSpacing(0.5f);
                        try {
                            // hide the PIN again after one minute
                            showPINFor1MinHandler.postDelayed(() -> {
                                authPinView.setText(getString(R.string.show_pin));
                                authPinView.setLetterSpacing(0f);
                            }, 60 * 1000);
                        } catch (Exception e1) {
                            Log.e(TAG, "onResponseGetAuthPINFromWeb: catch" + e1.toString());
                        }
                    }
                }
            } else if (e != null) {
                // With no result, the exception type picks the message: unknown host and timeout
                // have their own texts, and anything else gets a generic one.
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // Both values null is treated like a lost connection.
            if (e == null && result == null) {
                Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 55", AppConstant.COLOR_BLUE);
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }

        } catch (Exception e1) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onCreateView; the null and closed checks keep a second call
        // from closing it again.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach: ");
        // Removes the queued PIN reset so it does not run against the view of a detached fragment.
        if (showPINFor1MinHandler != null) {
            showPINFor1MinHandler.removeCallbacksAndMessages(null);
        }
    }
}
