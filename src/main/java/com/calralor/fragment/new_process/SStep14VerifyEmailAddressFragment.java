/*
 * Shows a code-entry screen and checks the typed code against an expected MD5 hash passed in the
 * "global_pass" argument. The check in checkIsPinValid runs either when the OtpView reports every
 * cell filled or when Next is pressed. A match opens an agreement dialog; confirming it removes
 * this step and adds the password step in the same container. A mismatch vibrates, shows a
 * wrong-code popup and logs the event, leaving the user here to try again. The close icon asks
 * whichever of three known host activities is present to confirm exit, while Back and Resend both
 * just pop this fragment.
 */
package com.calralor.fragment.new_process;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.utility.Utils;
import com.mukesh.OtpView;

public class SStep14VerifyEmailAddressFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SStep14VerifyEmailAddressFragment";
    OtpView otpView;
    /**
     * Starts empty so the check below has a value when the fragment is created without arguments.
     */
    private String globalPassword = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_verifiy_email_address_fragement, container, false);

            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnNext).setOnClickListener(this);
            view.findViewById(R.id.idBtnResend).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.user_registration));

            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            initView(view);

            // The stored value is the hash, not the code itself, so it is only ever compared
            // against Utils.MD5_Hash of what the user types.
            if (getArguments() != null) {
                globalPassword = getArguments().getString("global_pass");
            }

            // With nothing to verify against, the fragment queues its own removal but still
            // returns its view.
            if (globalPassword.equalsIgnoreCase("")) {
                getFragmentManager().popBackStack();
            }

            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    private void initView(View rootView) {
        otpView = rootView.findViewById(R.id.pin_view);
        // Fires once all PIN cells are filled, so a complete code is checked without pressing
        // Next.
        otpView.setOtpCompletionListener(this::checkIsPinValid);
    }

    public void checkIsPinValid(String code) {
        // The case-insensitive match accepts the expected hash whether its hex digits are stored
        // upper- or lowercase.
        if (globalPassword.equalsIgnoreCase(Utils.MD5_Hash(code))) {
            Utils.hideSoftKeyboard(getActivity());
            Utils.showAgreementDialogWithListener(getActivity(), "0", new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The pop is queued before the add, so this verify step leaves the back stack
                    // and Back from the password step goes to the step before it.
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep15PasswordFragment()).addToBackStack(SStep15PasswordFragment.class.getName()).commit();
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Short 100 ms buzz as feedback for a wrong code.
            vibe.vibrate(100);
            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.wrong_code));
            Utils.appendLog(getActivity(), TAG, TAG + " Ver. code mismatch", AppConstant.COLOR_GREEN);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idIvDoneProcess:
                // The host is matched by simple class name, case-insensitively, and cast only on a
                // match; under any other host the close icon does nothing.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }

                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }

                break;
            case R.id.img_back:
            // Resend does the same as Back, returning to the previous step.
            case R.id.idBtnResend:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnNext:
                // Checks whatever is typed at that moment, even if fewer cells are filled than the
                // completion listener needs.
                checkIsPinValid(otpView.getText().toString());
                break;
        }
    }
}
