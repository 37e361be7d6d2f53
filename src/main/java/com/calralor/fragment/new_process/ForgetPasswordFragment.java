/*
 * Turns the shared login layout into a password-reset screen. The password field is hidden, the
 * main button is relabelled to send a reset email, and the secondary button is relabelled to go
 * back to login. The email field is checked on every keystroke and again on submit, through the
 * same Validation call and the two view fields that initView stores. A valid submit wraps the
 * email in Attributes, shows a progress dialog and starts a WebserviceWrapper call with request
 * code 4. The wrapper reports back through onResponse, which dismisses the dialog and shows either
 * the server's message or a network hint.
 */
package com.calralor.fragment.new_process;

import android.app.Dialog;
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

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import java.net.UnknownHostException;

public class ForgetPasswordFragment extends Fragment implements View.OnClickListener,
        WebserviceWrapper.WebserviceResponse {

    private static final String TAG = ForgetPasswordFragment.class.getSimpleName();
    /**
     * Set by initView and then read by the text watcher, isValidate and callApiForgotPassword.
     */
    private EditText idEtEmailAddress;
    private TextInputLayout idEtEmailAddressLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while inflating or wiring views is shown as a toast, and the method
        // returns null, which leaves the fragment with no UI.
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.new_login_fragment, container, false);
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.reset_password));
            MaterialButton idBtnLogin = rootView.findViewById(R.id.idBtnLogin);
            idBtnLogin.setText(getActivity().getString(R.string.send_password_reset_email));
            idBtnLogin.setOnClickListener(this);
            // A reset needs only the email, so the password input's label container is hidden.
            rootView.findViewById(R.id.idEtPasswordLabel).setVisibility(View.GONE);
            // Must run before any click can reach isValidate, because that method reads the fields
            // assigned here.
            initView(rootView);
            MaterialButton idBtnForgetPassword = rootView.findViewById(R.id.idBtnForgetPassword);
            idBtnForgetPassword.setText(getActivity().getString(R.string.login));
            // The secondary button keeps its id but now means "back", and onClick handles it
            // together with img_back.
            idBtnForgetPassword.setOnClickListener(this);
        } catch (Exception e) {
            rootView = null;
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return rootView;
    }

    private void initView(View rootView) {
        idEtEmailAddress = rootView.findViewById(R.id.idEtEmailAddress);
        idEtEmailAddressLabel = rootView.findViewById(R.id.idEtEmailAddressLabel);
        idEtEmailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates on each change so the feedback on the field stays current. It
                // passes the same 10 and 64 as isValidate, so the live check and the submit check
                // agree.
                Validation.chkEmailAddressWithEditTextError(getActivity(), idEtEmailAddress, idEtEmailAddressLabel,
                        (ViewGroup) idEtEmailAddress.getParent(), 10, 64);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnLogin:
                // When validation fails, no request is sent.
                if (isValidate()) {
                    callApiForgotPassword();
                }
                break;
            case R.id.img_back:
            case R.id.idBtnForgetPassword:
                // Both the back arrow and the relabelled login button leave by popping this
                // fragment off the back stack.
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    private void callApiForgotPassword() {
        // Hides the keyboard before the progress dialog is shown.
        Utility.hideSoftKeyboard(getActivity());
        String email = idEtEmailAddress.getText().toString();
        Attributes attributes = new Attributes();
        attributes.setEmail(email);
        // Shown before the request starts. onResponseNewPasswordEmailSent dismisses it, and the
        // catch below dismisses it if the call cannot be started.
        Utility.setProgressDialog(getActivity(), "Please wait...");
        try {
            WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
            // Request code 4 here is the value onResponse matches on; change both together, or the
            // reply is ignored.
            webserviceWrapper.new WebserviceCaller().execute(4);
        } catch (Exception ex) {
            Utility.dismissProgressDialog();
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(int requestCode, Object responseObject, Exception e) {
        // Replies carrying any other request code are dropped.
        if (requestCode == 4) {
            try {
                onResponseNewPasswordEmailSent(responseObject, e);
            } catch (Exception ex) {
                Log.e(TAG, "onResponse Exception : " + ex.toString());
            }
        }
    }

    /**
     * Handles four outcomes. A non-null response shows the server message in a popup whose OK pops
     * this screen. A null response with UnknownHostException logs the failure and shows a network
     * hint. A null response with no exception shows the same hint. A null response with any other
     * exception only dismisses the progress dialog.
     */
    private void onResponseNewPasswordEmailSent(Object responseObject, Exception e) {
        try {
            Utility.dismissProgressDialog();
            if (responseObject != null) {
                // Expects the wrapper to deliver a ResponseHandler; any other type throws
                // ClassCastException, which the outer catch handles.
                ResponseHandler responseHandler = (ResponseHandler) responseObject;
                if (responseHandler != null) {
                    OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener = new
                            OnDoubleButtonDialogClickListener() {
                                @Override
                                public void onOkClick(Dialog dialog) {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    // After OK, the user returns to whichever fragment lies below
                                    // this one.
                                    getFragmentManager().popBackStack();
                                }

                                @Override
                                public void onCancelClick(Dialog dialog) {

                                }
                            };
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), responseHandler.getResponseMessage(),
                            onDoubleButtonDialogClickListener);
                }
            } else if (e != null && e instanceof UnknownHostException) {
                Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }

            // Checked separately from the branch above, for the case where the call produced
            // neither a response nor an error.
            if (e == null && responseObject == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            // Dismisses again so that no failure in this method leaves the progress dialog on
            // screen.
            Utility.dismissProgressDialog();
            ex.printStackTrace();
        }
    }


    /**
     * Submit-time check with the same arguments as the live watcher. It returns false exactly when
     * that Validation call does.
     */
    private boolean isValidate() {
        if (!Validation.chkEmailAddressWithEditTextError(getActivity(), idEtEmailAddress, idEtEmailAddressLabel,
                (ViewGroup) idEtEmailAddress.getParent(), 10, 64))
            return false;
        return true;
    }

}
