/*
 * Lets the user change their password and full name, and opens a separate screen for changing
 * email. Each form is checked locally, then sent through WebserviceWrapper with a numeric request
 * id. The wrapper calls back onResponse, which routes by that id to a handler. The handler
 * dismisses the progress dialog, shows the server's message and, on status 1, writes the change
 * into the local Realm. One Realm instance, opened in onCreateView and closed in onDestroyView,
 * serves the name prefill and both response handlers.
 */
package com.calralor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.ChangeEmailProcessActivity;
import com.calralor.model.Attributes;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class EditProfileFragment extends Fragment implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {

    private static final String TAG = EditProfileFragment.class.getName();
    /**
     * Request code passed to startActivityForResult when the change-email screen is opened.
     */
    private static final int RESULT = 100;
    private EditText idEtCurrentPassword, idEtPassword, idEtConfirmPassword, idEtUserFullName;
    private Button idBtnUpdatePassword, idBtnUpdateUserInfo;
    LinearLayout idLLChangeEmail;
    Realm realm;

    public EditProfileFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        // Opened here and closed in onDestroyView; the response handlers write through this same
        // instance, so it must stay open while a request is in flight.
        realm = Realm.getDefaultInstance();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        idEtPassword = view.findViewById(R.id.idEtPassword);
        idEtConfirmPassword = view.findViewById(R.id.idEtConfirmPassword);
        idEtCurrentPassword = view.findViewById(R.id.idEtCurrentPassword);
        idEtUserFullName = view.findViewById(R.id.idEtUserFullName);
        idBtnUpdatePassword = view.findViewById(R.id.idBtnUpdatePassword);
        idBtnUpdateUserInfo = view.findViewById(R.id.idBtnUpdateUserInfo);
        idLLChangeEmail = view.findViewById(R.id.idLLChangeEmail);
        // Routes taps on the change-email row to this fragment's onClick.
        idLLChangeEmail.setOnClickListener(this);
        //Disabling "copy","paste" feature
        idEtPassword.setLongClickable(false);
        idEtConfirmPassword.setLongClickable(false);

        idBtnUpdatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends nothing unless all four password checks in isValidate pass; the failing
                // field shows its own error.
                if (isValidate()) {
                    String password = idEtPassword.getText().toString();
                    String currentPassword = idEtCurrentPassword.getText().toString();
                    Attributes attributes = new Attributes();
                    attributes.setPassword(password);
                    // The current password travels with the new one in the same request.
                    attributes.setOld_password(currentPassword);
                    callApiUpdatePassword(attributes);

                }
            }
        });

        idBtnUpdateUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts names of 4 to 49 characters, because both bounds are strict: "Ann" (3)
                // is rejected, "Anna" (4) is sent, and a 50-character name is rejected.
                if (idEtUserFullName.getText().length() > 3 && idEtUserFullName.getText().length() < 50) {
                    Utils.getLoginUser().getId();
                    Attributes attributes = new Attributes();
                    attributes.setUser_full_name(idEtUserFullName.getText().toString());
                    callApiUpdateProfile(attributes);
                } else {
                    idEtUserFullName.setError("Allow min 3 and max 50 characters");
                }


            }
        });

        // Prefills the name from the first User stored in Realm and moves the cursor to the end;
        // if no user is stored, the field stays empty.
        User user = realm.where(User.class).findFirst();
        if (user != null) {
            idEtUserFullName.setText("" + user.getUser_full_name());
            idEtUserFullName.setSelection(idEtUserFullName.getText().length());
        }
    }

    private void callApiUpdatePassword(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                // Passes this fragment as the listener, so the result comes back through
                // onResponse.
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                WebserviceWrapper.WebserviceCaller webserviceCaller = webserviceWrapper.new WebserviceCaller();
                // Id 11 is echoed back to onResponse, which routes it to
                // onResponsePasswordChanged.
                webserviceCaller.execute(11);
            } catch (Exception ex) {
                Utility.dismissProgressDialog();
                Log.e(TAG, ex.getLocalizedMessage());
            }
        } else {
            // When offline, no request is made and no dialog is shown.
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    private void callApiUpdateProfile(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                WebserviceWrapper.WebserviceCaller webserviceCaller = webserviceWrapper.new WebserviceCaller();
                // Id 24 is routed back to onResponseUpdateProfile.
                webserviceCaller.execute(24);
            } catch (Exception ex) {
                Utility.dismissProgressDialog();
                Log.e(TAG, ex.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int id, Object responseData, Exception e) {
        // Ids other than 11 and 24 are ignored, and any exception in a handler is only logged.
        switch (id) {
            case 11:
                try {
                    onResponsePasswordChanged(responseData, e);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
            case 24:
                try {
                    onResponseUpdateProfile(responseData, e);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
        }
    }

    /**
     * Receive the Response from Response Listener
     */
    private void onResponsePasswordChanged(Object responseData, Exception e) {
        // Dismissed first, so the dialog closes on every outcome, including the failures below.
        Utility.dismissProgressDialog();
        try {
            if (responseData != null) {
                ResponseHandler response = (ResponseHandler) responseData;
                if (response != null) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }
                // Status 1 means success, and only then is the new password's MD5 stored and are
                // the password fields cleared. The server's message is shown whatever the status.
                if (response.getStatus() == 1) {
                    realm.beginTransaction();
                    // Reads the new password from the field again, so the hash is taken before
                    // clear() runs; clearing first would store the hash of an empty string.
                    realm.where(User.class).findFirst().setPassword(Utils.md5(idEtPassword.getText().toString()));
                    realm.commitTransaction();
                    clear();

                }
            } else if (e != null) {
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // Having neither data nor an exception is reported as no connection.
            if (e == null && responseData == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e1) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e1.printStackTrace();
        }
    }

    /**
     * Receive the Response from Response Listener
     */
    private void onResponseUpdateProfile(Object responseData, Exception e) {
        Utility.dismissProgressDialog();
        try {
            if (responseData != null) {
                ResponseHandler response = (ResponseHandler) responseData;
                if (response != null) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }
                if (response.getStatus() == 1) {
                    realm.beginTransaction();
                    // Replaces the stored user with the server's copy, so the name prefilled next
                    // time matches what was saved.
                    realm.copyToRealmOrUpdate(response.getUsers());
                    realm.commitTransaction();
                }
            } else if (e != null) {
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (e == null && responseData == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e1) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e1.printStackTrace();
        }
    }

    private void clear() {
        idEtCurrentPassword.setText("");
        idEtPassword.setText("");
        idEtConfirmPassword.setText("");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Checking isClosed keeps a repeated onDestroyView from closing the instance twice.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Validation method for the change password form
     */
    private boolean isValidate() {
        boolean valid = true;
        // Checks stop at the first failure, so only one field shows an error at a time; each
        // password must be 4 to 64 characters, and the new password and its confirmation must
        // match.
        if (!Validation.isValidPassword(getActivity(), idEtCurrentPassword, (ViewGroup) idEtCurrentPassword.getParent(), "Current Password", 4, 64))
            valid = false;
        else if (!Validation.isValidPassword(getActivity(), idEtPassword, (ViewGroup) idEtPassword.getParent(), "Password", 4, 64))
            valid = false;
        else if (!Validation.isValidPassword(getActivity(), idEtConfirmPassword, (ViewGroup) idEtConfirmPassword.getParent(), "Confirm Password", 4, 64))
            valid = false;
        else if (!Validation.compareFields(getActivity(), idEtPassword, idEtConfirmPassword, (ViewGroup) idEtPassword.getParent(), (ViewGroup) idEtConfirmPassword.getParent(), "Confirm Password"))
            valid = false;
        return valid;
    }

    @Override
    public void onClick(View v) {
        // Only the change-email row is handled; both buttons have their own listeners.
        switch (v.getId()) {

            case R.id.idLLChangeEmail:

                startActivityForResult(new Intent(getActivity(), ChangeEmailProcessActivity.class), RESULT);
                break;


        }
    }
}
