/*
 * Collects an email address and asks the server to send a verification code to it. Only when the
 * server reports success does it store the address on the single TmpRegistration record and move
 * to the verification step. The request goes through WebserviceWrapper with service code 25 and
 * this fragment as the callback. onResponse routes that code to onResponseEmailVerification, which
 * closes the progress dialog opened before the call. The server's global password is handed to the
 * next step as the "global_pass" argument, and network, timeout and other failures each end in a
 * one-button popup.
 */
package com.calralor.fragment.new_process;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.Attributes;
import com.calralor.model.TmpRegistration;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A simple {@link Fragment} subclass.
 */
public class SStep13EmailFragment extends Fragment implements View.OnClickListener,
        WebserviceWrapper.WebserviceResponse {

    /**
     * Used for logcat and for the app-log entry written when the server is unreachable.
     */
    private static final String TAG = SStep13EmailFragment.class.getSimpleName();
    private EditText idEtEmailAddress;
    private TextInputLayout idEtEmailAddressLabel;
    /**
     * Lives from onCreateView to onDestroyView; it is used only once the server has accepted the
     * email.
     */
    Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View mView = inflater.inflate(R.layout.new_email_address_fragement, container, false);

            realm = Realm.getDefaultInstance();

            mView.findViewById(R.id.img_back).setOnClickListener(this);
            mView.findViewById(R.id.idBtnNext).setOnClickListener(this);
            ((TextView) mView.findViewById(R.id.txt_title)).setText(getString(R.string.user_registration));
            ImageView idIvDoneProcess = mView.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            // Must follow inflation, because it looks up the email field and its label in mView.
            initView(mView);

            return mView;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    private void initView(View mView) {
        idEtEmailAddress = mView.findViewById(R.id.idEtEmailAddress);
        idEtEmailAddressLabel = mView.findViewById(R.id.idEtEmailAddressLabel);
        idEtEmailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks the address on every change with 10 and 64, the same arguments
                // isValidate uses, so the state shown while typing matches the Next check.
                Validation.chkEmailAddressWithEditTextError(getActivity(),
                        idEtEmailAddress, idEtEmailAddressLabel,
                        ((ViewGroup) idEtEmailAddress.getParent()),
                        10,
                        64);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idIvDoneProcess:
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(
                        NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(
                        NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(
                        NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                break;
            case R.id.idBtnNext:
                // Next only starts the request; nothing is stored and no step is added until the
                // server answers in onResponseEmailVerification.
                if (isValidate())
                    sendOTPToEmail(idEtEmailAddress.getText().toString());


                break;
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Returns the email validator's result; Next sends the request only when it is true.
     */
    private boolean isValidate() {
        if (!Validation.chkEmailAddressWithEditTextError(getActivity(),
                idEtEmailAddress, idEtEmailAddressLabel,
                ((ViewGroup) idEtEmailAddress.getParent()),
                10,
                64)) {
            return false;
        }

        return true;
    }

    private void sendOTPToEmail(String email) {
        Utils.hideSoftKeyboard(getActivity());

        // The email is the only attribute set on the request.
        Attributes attributes = new Attributes();
        attributes.setEmail(email);

        // Without a connection, no dialog or request is created, and the user only sees the
        // network popup.
        if (Utility.isConnected(getActivity())) {
            try {
                // The dialog shown here is dismissed in onResponseEmailVerification, or in the
                // catch below if starting the call throws.
                Utility.setProgressDialog(getActivity(),
                        "Sending verification code to your email...");

                WebserviceWrapper webserviceWrapper =
                        new WebserviceWrapper(getActivity(), attributes, this,
                                true);

                // WebserviceCaller is an inner class of the wrapper, hence the outer-instance new;
                // 25 is the code that onResponse later matches.
                webserviceWrapper.new WebserviceCaller()
                        .execute(25);
            } catch (Exception e) {
                // If starting the request fails, no response arrives to close the dialog, so it is
                // dismissed here and the cause is logged.
                Utility.dismissProgressDialog();
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Method is used to receive response from the service and print in the screen
     *
     * @param serviceCode ID which is used to identify the service
     * @param result      Instance of object contains all response
     * @param error       exception which is received from the server
     */
    @Override
    public void onResponse(int serviceCode, Object result,
                           Exception error) {
        // Only code 25 is handled, and responses with other codes are ignored. Exceptions thrown
        // by the handler are caught and logged here.
        switch (serviceCode) {
            case 25:
                try {
                    onResponseEmailVerification(result, error);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;

        }
    }

    /**
     * Private method is used to print the service response and status
     *
     * @param result : request holds object of response
     * @param error  : holds error information
     */
    private void onResponseEmailVerification(Object result, Exception error) {
        // Dismissed before any branch, so the dialog closes on success, on rejection and on error
        // alike.
        Utility.dismissProgressDialog();

        try {
            if (result != null) {
                // A result of any other type throws ClassCastException, which the outer catch
                // turns into the "Authentication failed" popup.
                ResponseHandler responseHandler = (ResponseHandler) result;

                if (responseHandler != null) {
                    // A status of 0 shows the server's message and returns, so nothing is saved or
                    // added; any other status goes on to save the email and show the next step.
                    if (responseHandler.getStatus() == 0) {
                        Utils.showSingleButtonPopupWindow(getActivity(),
                                responseHandler.getResponseMessage());
                        return;
                    } else {
                        //show next screen
                        TmpRegistration toTmpRegistration = realm.where(TmpRegistration.class).findFirst();
                        if (!realm.isInTransaction())
                            realm.beginTransaction();

                        if (toTmpRegistration == null) {
                            toTmpRegistration = new TmpRegistration();
                            toTmpRegistration.setId("id");
                        }

                        toTmpRegistration.setEmail_id(idEtEmailAddress.getText().toString());

                        realm.copyToRealmOrUpdate(toTmpRegistration);
                        realm.commitTransaction();

                        Fragment fragment = new SStep14VerifyEmailAddressFragment();

                        Bundle bundle = new Bundle();
                        // The next step receives the password from this response through its
                        // arguments under the key "global_pass".
                        bundle.putString("global_pass",
                                responseHandler.getGlobalPassword());
                        fragment.setArguments(bundle);

                        getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer,
                                fragment)
                                .addToBackStack(SStep14VerifyEmailAddressFragment.class.getName()).commit();
                    }
                }
            } else if (error != null) {
                // An unreachable host is written to the app log and shows the network popup; the
                // else-if below excludes it, so only one popup appears.
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: "
                            + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                }

                // Timeouts get their own message, and any other exception type gets the generic
                // one.
                if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else if (!(error instanceof UnknownHostException)) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }

            // When neither a result nor an error arrives, the case is treated as a network
            // problem.
            if (error == null && result == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            // Any exception while handling the response, such as a failed cast or a Realm failure,
            // ends in this popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }
}
