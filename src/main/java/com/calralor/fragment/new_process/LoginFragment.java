/*
 * Signs a user in with email and password and, on success, hands off to
 * UserSpecificFuctionsActivity. The input comes either from the two text fields or from a
 * credential fetched through the Google Credentials API, which is requested when the
 * GoogleApiClient connects. Both paths go through prepareLoginRequest. It validates the fields,
 * obtains a push token and sends request code 3 through WebserviceWrapper. onResponse routes each
 * result back. A login that returns users saves the typed credentials, then either stores the
 * session at once or first shows the EULA dialog and sends request 44. The flag
 * isGoogleAPIConnectBySaveCredential decides whether a new connection reads credentials or saves
 * them.
 */
package com.calralor.fragment.new_process;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class LoginFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WebserviceWrapper.WebserviceResponse {
    private EditText idEtEmailAddress, idEtPassword;
    private TextInputLayout idEtEmailAddressLabel,idEtPasswordLabel;
    private static final String TAG = "LoginFragment";
    /**
     * Default Realm instance, opened in onCreateView and closed in onDestroyView; it is used to
     * replace the stored account data after login.
     */
    Realm realm;
    /**
     * Built with enableAutoManage on the host activity using client id 0, so it connects with that
     * activity's lifecycle; onPause stops the auto-management and disconnects.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request codes passed to startIntentSenderForResult. onActivityResult acts only on RC_READ; a
     * save resolution only clears mIsResolving.
     */
    private int RC_READ = 1;
    private int RC_SAVE = 2;
    /**
     * True from the launch of a resolution intent until the next onActivityResult. While it is
     * true, a second failed status is logged and ignored instead of starting another resolution.
     */
    private boolean mIsResolving;
    /**
     * Set when login succeeds while the client is disconnected, so that onConnected saves
     * credentials instead of requesting them; nothing here sets it back to false.
     */
    private boolean isGoogleAPIConnectBySaveCredential = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.new_login_fragment,
                    container, false);
            realm = Realm.getDefaultInstance();
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.login));
            rootView.findViewById(R.id.idBtnForgetPassword).setOnClickListener(this);
            rootView.findViewById(R.id.idBtnLogin).setOnClickListener(this);
            initView(rootView);
            // Connecting triggers onConnected, which by default calls requestCredentials to offer
            // a stored login.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .enableAutoManage(getActivity(), 0, this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
            return rootView;
        } catch (Exception e) {
            // If inflating or setup fails, the message is shown as a toast and null is returned,
            // so the fragment has no view.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
            return null;
        }
    }

    private void initView(View rootView) {
        idEtEmailAddress = rootView.findViewById(R.id.idEtEmailAddress);
        idEtEmailAddressLabel = rootView.findViewById(R.id.idEtEmailAddressLabel);
        idEtPassword = rootView.findViewById(R.id.idEtPassword);
        idEtPasswordLabel=rootView.findViewById(R.id.idEtPasswordLabel);

        this.idEtEmailAddress.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Revalidates on every keystroke so the error label updates as the user types; 10
                // and 64 are passed to Validation as the bounds.
                Validation.chkEmailAddressWithEditTextError(getActivity(), idEtEmailAddress, idEtEmailAddressLabel, (ViewGroup) idEtEmailAddress.getParent(), 10, 64);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        this.idEtPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same live check for the password field, with 4 and 64 as the bounds.
                Validation.chkRequiredWithEditTextError(getActivity(), idEtPassword, idEtPasswordLabel, (ViewGroup) idEtPassword.getParent(), 4, 64);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnForgetPassword:
                // The transaction uses add rather than replace, so this fragment stays underneath
                // and back returns to it.
                getFragmentManager().beginTransaction()
                        .add(R.id.idLlFragmentContainer, new ForgetPasswordFragment())
                        .addToBackStack(ForgetPasswordFragment.class.getName()).commit();
                break;
            case R.id.idBtnLogin:
                Utils.hideSoftKeyboard(getActivity());
                // Validation runs here and again inside prepareLoginRequest; the second pass also
                // covers credentials filled in from the Credentials API.
                if (isValidate()) {
                    prepareLoginRequest(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared entry point for manual and stored-credential login. A retrieved credential is first
     * written into the fields, so that validation, hashing and the later saveCredentials all read
     * the same text.
     */
    private void prepareLoginRequest(@Nullable Credential credential) {
        if (credential != null) {
            idEtEmailAddress.setText(credential.getId());
            idEtPassword.setText(credential.getPassword());
        }
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
        } else if (isValidate()) {
            final Attributes attributes = new Attributes();
            attributes.setEmail(idEtEmailAddress.getText().toString());
            // The server receives the MD5 of the password, while saveCredentials later reads the
            // plain text from the field.
            attributes.setPassword((Utils.md5(idEtPassword.getText().toString())));
            attributes.setDeviceUUID(MyApplication.deviceUUID);
            // For one fixed address held in string resources, compared ignoring case, a token from
            // resources is used and the Firebase lookup is skipped.
            if (idEtEmailAddress.getText().toString().equalsIgnoreCase(getString(R.string.adam_email_id))) {
                attributes.setDeviceToken(getString(R.string.demo_notification_token_for_adam));
                callLoginAPI(attributes);
            } else {
                // Otherwise the login call waits for the asynchronous Firebase instance ID;
                // attributes is final so that the callback can fill in the token.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                String token;
                                // A failed task shows the connection popup here, and the failure
                                // listener below also logs it.
                                if (!task.isSuccessful()) {
                                    Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
                                } else {
                                    token = task.getResult().getToken();
                                    if (token != null) {
                                        attributes.setDeviceToken(token);
                                        callLoginAPI(attributes);
                                    } else {
                                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.notification_token_issue));
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "getInstanceId failed", e);
                    }
                });
            }
        }
    }

    /**
     * Connectivity is checked again because the token callback can run later. Request code 3 is
     * what onResponse routes to onResponseLoginSuccess, which dismisses the progress dialog opened
     * here; the catch dismisses it if starting the call throws.
     */
    private void callLoginAPI(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...", false);
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(3);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Sends request 44 with the attributes it is given, which are null when called from
     * showAgreementDialog. If starting the call throws, the user still goes on to the main
     * activity, the same outcome as any response in onResponseEULAUpdate.
     */
    private void callEULAUpdateAPI(Attributes attributes) {
        try {
            Utility.setProgressDialog(getActivity(), "Please wait...", false);
            WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
            webserviceWrapper.new WebserviceCaller().execute(44);
        } catch (Exception e) {
            Utility.dismissProgressDialog();
            Log.e(TAG, e.getLocalizedMessage());

            startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onResponse(int requestCode, Object response, Exception exception) {
        try {

            switch (requestCode) {
                // login request
                case 3:
                    onResponseLoginSuccess(response, exception);
                    break;
                // EULA update request
                case 44:
                    onResponseEULAUpdate(response, exception);
                    break;

            }

        } catch (Exception e) {
            Log.e(TAG, "onResponse Exception : " + e.toString());
        }
    }

    private void onResponseLoginSuccess(Object response, Exception exception) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler responseHandler = (ResponseHandler) response;
                // A status of 0 means the server rejected the login; its message is shown and
                // nothing is stored.
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());

                } else {
                    // A non-null user list counts as success; without it, any existing session is
                    // cleared through logOut.
                    if (responseHandler.getUsers() != null) {
                        // Saving reads the text in the fields. If the client is disconnected, the
                        // flag makes onConnected save the credentials rather than read them.
                        if (mGoogleApiClient.isConnected()) {
                            saveCredentials();
                        } else {
                            isGoogleAPIConnectBySaveCredential = true;
                            mGoogleApiClient.connect();
                        }
                        // A getIsEULAAgreed value of 0 delays storing the session until the user
                        // accepts the agreement dialog.
                        if (responseHandler.getIsEULAAgreed() == 0) {
                            showAgreementDialog(responseHandler);
                        }
                        else
                        {
                            // Session data is stored before the next activity starts and this one
                            // finishes.
                            storeSessionDataIntoLocalDBAndPref(responseHandler);
                            startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
                            getActivity().finish();
                        }
                        
                    } else {
                        SessionManagement.logOut(getActivity());
                    }
                }
            } else {
                // The exception type picks the message: an unknown host also writes a log entry, a
                // timeout asks the user to retry, and anything else reports a failed login.
                if (exception != null) {
                    if (exception instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exception.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    }
                    else if (exception instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Login failed, please try again.");
                    }
                }
            }
            // When both are null there was no result at all, which is treated as a network
            // problem; when either is non-null, the branches above have already handled it.
            if (exception == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            // Any exception in handling, for example a failed cast of response, is reported as
            // failed authentication.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Any EULA update result, success or failure, leads to the main activity; response and
     * exception are not read.
     */
    private void onResponseEULAUpdate(Object response, Exception exception) {
        Utility.dismissProgressDialog();
        startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
        getActivity().finish();
    }

    /**
     * Saves the access and refresh tokens to preferences. Then, in one Realm transaction, it
     * clears the User, Garage, Device and Meta objects and copies in the returned users, so only
     * the new account's data remains. A transaction that is already open is joined rather than
     * begun again, and the commit always runs.
     */
    public void storeSessionDataIntoLocalDBAndPref(ResponseHandler responseHandler) {
        SessionManagement.setStringValue(getActivity(), "tkn", responseHandler.getToken());
        SessionManagement.setStringValue(getActivity(), "rtkn", responseHandler.getRefresh_token());
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        realm.delete(User.class);
        realm.delete(Garage.class);
        realm.delete(Device.class);
        realm.delete(Meta.class);
        realm.copyToRealmOrUpdate(responseHandler.getUsers());
        realm.commitTransaction();
    }
    public void showAgreementDialog(final ResponseHandler responseHandler) {
        // Accepting stores the session and sends the EULA update, whose result opens the main
        // activity. Cancelling only closes the dialog, which leaves the user on this screen with
        // nothing stored. The "0" argument is passed through to Utils unchanged.
        Utils.showAgreementDialogWithListener(getActivity(), "0", new OnDoubleButtonDialogClickListener() {
            @Override
            public void onOkClick(Dialog dialog) {
                if (dialog.isShowing())
                    dialog.dismiss();
                storeSessionDataIntoLocalDBAndPref(responseHandler);
                callEULAUpdateAPI(null);

            }

            @Override
            public void onCancelClick(Dialog dialog) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }
    /**
     * Stops at the first field that fails, so a bad email leaves the password field's error state
     * unchanged.
     */
    private boolean isValidate() {
        if (!Validation.chkEmailAddressWithEditTextError(getActivity(), idEtEmailAddress, idEtEmailAddressLabel, (ViewGroup) idEtEmailAddress.getParent(), 10, 64))
            return false;
        else if (!Validation.chkRequiredWithEditTextError(getActivity(), idEtPassword,idEtPasswordLabel, (ViewGroup) idEtPassword.getParent(), 4, 64))
            return false;
        return true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the client from the activity and disconnects it; within this class, only
        // onResponseLoginSuccess calls connect again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A connection from auto-management reads stored credentials; a connection started by
        // onResponseLoginSuccess saves the ones just used.
        if (!isGoogleAPIConnectBySaveCredential)
            requestCredentials();
        else {
            saveCredentials();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {


    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {


    }

    /**
     * Saves the field contents as a password credential. If the save needs the user to confirm,
     * resolveResult launches that screen under RC_SAVE.
     */
    protected void saveCredentials() {
        // Initialize a Credential with the user's ID and password
        Credential credential = new Credential.Builder(idEtEmailAddress.getText().toString())

                .setPassword(idEtPassword.getText().toString())
                .build();

        // Use the Auth API to save the user's credentials
        Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(@NonNull Status status) {
                if (!status.isSuccess()) {
                    resolveResult(status, RC_SAVE);
                }
            }
        });


    }

    public void requestCredentials() {

        // Asks only for password credentials. A status that is not a success goes to resolveResult
        // under RC_READ, and a credential the user picks arrives in onActivityResult.
        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setSupportsPasswordLogin(true)
                .build();

        Auth.CredentialsApi.request(mGoogleApiClient, mCredentialRequest).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {

                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        Status status = credentialRequestResult.getStatus();
                        if (!credentialRequestResult.getStatus().isSuccess()) {
                            resolveResult(status, RC_READ);

                        }
                    }
                });
    }

    /**
     * Launches the status's resolution screen through the fragment, so the result comes back to
     * this fragment's onActivityResult with requestCode. Statuses with no resolution are only
     * logged. mIsResolving is set only after the launch succeeds.
     */
    public void resolveResult(Status status, int requestCode) {
        if (mIsResolving) {
            Log.w(TAG, "resolveResult: already resolving.");
            return;
        }

        Log.d(TAG, "Resolving: " + status);
        if (status.hasResolution()) {
            Log.d(TAG, "STATUS: RESOLVING");
            try {

                startIntentSenderForResult(status.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);

                mIsResolving = true;
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "STATUS: Failed to send resolution.", e);

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For RC_READ with RESULT_OK, the chosen credential goes into the normal login path; any
        // other result is only logged.
        if (requestCode == RC_READ) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                processRetrievedCredential(credential);

            } else {
                Log.e(TAG, "Credential Read: NOT OK");
            }
        }
        // Cleared for every request code, so later failures can be resolved again.
        mIsResolving = false;
    }

    /**
     * Forwards a credential chosen by the user to prepareLoginRequest, which fills the fields and
     * logs in.
     */
    public void processRetrievedCredential(Credential credential) {
        prepareLoginRequest(credential);
    }
}
