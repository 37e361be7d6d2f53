/*
 * Shows one setting for a guest user on one device, a history checkbox, and keeps it in step with
 * the server. Each resume fetches the guest's settings with request 41, and the reply sets the
 * checkbox from the meta entry keyed by the history prefix plus the device id. Toggling the
 * checkbox posts "1" or "0" for that key with request 20. A successful reply replaces the Realm
 * Meta cache and applies the checkbox state again. The listener is detached while server data sets
 * the checkbox, so loading does not post a change back.
 */
package com.calralor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * This class Guest User Settings
 */
public class GuestUserSettingActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, WebserviceWrapper.WebserviceResponse {
    private static final String TAG = "com.calralor.activities.GuestUserSettingActivity";
    ImageView backButton;
    TextView titleView;
    AppCompatCheckBox historyCheckBox;
    private Realm realm;
    /**
     * The first cached User; onCreate finishes the activity when there is none.
     */
    User user;
    /**
     * Intent extras; guestUserId must parse as an int for both the fetch and the change requests.
     */
    String deviceId, guestName, guestUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_user_setting);
        realm = Realm.getDefaultInstance();
        user = realm.where(User.class).findFirst();
        if (user == null) {
            Toast.makeText(getActivity(), getString(R.string.something_wrong_logout), Toast.LENGTH_SHORT).show();
            finish();
        }
        deviceId = getIntent().getStringExtra("device_id");
        guestName = getIntent().getStringExtra("guest_name");
        guestUserId = getIntent().getStringExtra("guest_user_id");

        initViews();
    }


    private void initViews() {
        backButton = findViewById(R.id.img_back);
        titleView = findViewById(R.id.txt_title);
        historyCheckBox = findViewById(R.id.idChkHistory);

        // The title string is a format filled with the guest's name.
        titleView.setText(getString(R.string.guest_user_setting_title, guestName));
        titleView.setTextSize(14);

        // Attached here; settingReload detaches it and attaches it again around its own changes to
        // the checkbox.
        historyCheckBox.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    public void callApiGetGuestUserSetting() {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        } else {
            try {
                Attributes attributes = new Attributes();
                // A non-numeric guest id throws NumberFormatException, which the catch below
                // handles by closing the dialog and logging.
                attributes.setUser_id(Integer.parseInt(guestUserId));
                attributes.setDeviceId(deviceId);
                Utility.setProgressDialog(getActivity(), getString(R.string.getting_user_settings));
                WebserviceWrapper wWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // Code 41 sends the reply to onResponseGuestUserSettingMeta.
                wWrapper.new WebserviceCaller().execute(41);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    public void callApiChangeUserMeta(Attributes attributes) {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        } else {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.changing_user_setting));
                WebserviceWrapper wWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // Code 20 sends the reply to onResponseUserMeta.
                wWrapper.new WebserviceCaller().execute(20);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onResponse(int requestCode, Object response, Exception ex) {

        // Only codes 20 and 41 are handled; others are ignored.
        switch (requestCode) {
            case 20:
                try {
                    onResponseUserMeta(response, ex);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;

            case 41:
                try {
                    onResponseGuestUserSettingMeta(response, ex);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
        }
    }

    private void onResponseGuestUserSettingMeta(Object response, Exception exception) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {

            if (response != null) {
                ResponseHandler responseHandler = (ResponseHandler) response;
                // Any status other than 0 counts as success; the returned list updates the
                // checkbox but is not written to Realm.
                if (responseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                } else {
                    settingReload(responseHandler.getMeta());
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
            // Neither a response nor an exception is reported as a network failure.
            if (exception == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }

        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }


    private void onResponseUserMeta(Object response, Exception exception) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        Utility.dismissProgressDialog();
        try {

            if (response != null) {

                ResponseHandler responseHandler = (ResponseHandler) response;
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    //Status "0" with message "No record found" is not shown to the user
                    if (!responseHandler.getResponseMessage().equalsIgnoreCase("No record found")) {
                        Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    }
                }

                // On status 1 the whole Meta table is replaced by the server's list, then the
                // checkbox is read again from that list.
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    realm.beginTransaction();
                    realm.delete(Meta.class);
                    realm.copyToRealmOrUpdate(responseHandler.getMeta());
                    realm.commitTransaction();

                    settingReload(responseHandler.getMeta());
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

    private void settingReload(List<Meta> metaData) {
        // Without this, each setChecked below would fire onCheckedChanged and post the value
        // straight back to the server.
        historyCheckBox.setOnCheckedChangeListener(null);
        // Keeps the current state, which remains when no matching key is found below.
        if (historyCheckBox.isChecked()) {
            historyCheckBox.setChecked(true);
        } else {
            historyCheckBox.setChecked(false);
        }
        //Update from the received meta list
        for (int i = 0; i < metaData.size(); i++) {
            // The first key equal, ignoring case, to the history prefix plus deviceId decides the
            // state: a value of "0" unchecks the box, and any other value, such as "1", checks it.
            if (metaData.get(i).getMeta_key().equalsIgnoreCase(AppConstant.HISTORY + deviceId)) {
                historyCheckBox.setChecked(!metaData.get(i).getMeta_value().equalsIgnoreCase("0"));
                break;
            }
        }
        historyCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the settings again.
        callApiGetGuestUserSetting();
    }

    @Override
    protected void onDestroy() {
        // Checked first, so an instance that is already closed is not closed again.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.idChkHistory:
                Attributes attr = new Attributes();
                // The change is written for the guest's user id, under the same key that
                // settingReload reads.
                attr.setUser_id(Integer.parseInt(guestUserId));
                attr.setMeta_key(AppConstant.HISTORY + deviceId);
                // Checked sends "1" and unchecked sends "0", the values settingReload reads back.
                if (buttonView.isChecked()) {
                    attr.setMeta_value("1");
                } else {
                    attr.setMeta_value("0");
                }
                callApiChangeUserMeta(attr);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the activity itself, which the helpers use as their context.
     */
    private Activity getActivity() {
        return this;
    }
}
