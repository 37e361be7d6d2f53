/*
 * Collects a new password twice, validating as the user types, and on Next saves it into the
 * single TmpRegistration record in Realm before adding the QR scan step. The password field is
 * checked against length bounds 4 and 64 on every edit, and the confirm field is compared with the
 * password on every edit of the confirm field. isValidate repeats both checks in order before
 * anything is saved. A Realm instance is opened when the view is built and closed when it is
 * destroyed, so database work is valid only while the view exists. The close icon and Back button
 * behave as in the other steps: exit confirmation on a known host, or a pop.
 */
package com.calralor.fragment.new_process;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.TmpRegistration;
import com.calralor.utility.Validation;

import io.realm.Realm;

public class SStep15PasswordFragment extends Fragment implements View.OnClickListener {
    private EditText idEtPassword;
    private TextInputLayout idEtPasswordLabel;
    private EditText idEtConfirmPassword;
    private TextInputLayout idEtConfirmPasswordLabel;
    /**
     * Opened in onCreateView and closed in onDestroyView; each recreated view gets a fresh
     * instance.
     */
    Realm realm;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_password_fragement, container, false);
            realm = Realm.getDefaultInstance();
            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnNext).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.set_password));

            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);
            initView(view);

            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skips closing when onCreateView failed before opening the instance or it is already
        // closed.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    private void initView(View rootView) {
        idEtPassword = rootView.findViewById(R.id.idEtPassword);
        idEtPasswordLabel = rootView.findViewById(R.id.idEtPasswordLabel);
        idEtConfirmPassword = rootView.findViewById(R.id.idEtConfirmPassword);
        idEtConfirmPasswordLabel = rootView.findViewById(R.id.idEtConfirmPasswordLabel);

        idEtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full password is revalidated on each keystroke with bounds 4 and 64; the
                // parent ViewGroup is handed to Validation for showing the error.
                Validation.isValidPasswordWithEditTextError(getActivity(), idEtPassword, idEtPasswordLabel, (ViewGroup) idEtPassword.getParent(),
                        4, 64);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        idEtConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits to the confirm field rerun the comparison; changing the password
                // afterwards is caught by isValidate when Next is pressed.
                Validation.compareFieldsWithEditTextError(idEtPassword, idEtConfirmPassword, idEtConfirmPasswordLabel);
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
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnNext:
                if (isValidate()) {

                    // Registration data is kept as one row, so the first match is reused and
                    // updated.
                    TmpRegistration tmpRegistration = realm.where(TmpRegistration.class).findFirst();
                    // Begins a transaction only when none is open, since Realm rejects a nested
                    // begin.
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();
                    }
                    // A new record gets the fixed id "id"; copyToRealmOrUpdate needs a primary
                    // key, and reusing the same one makes later saves update this row rather than
                    // add another.
                    if (tmpRegistration == null) {
                        tmpRegistration = new TmpRegistration();
                        tmpRegistration.setId("id");
                    }

                    // Changing a field of a managed object is only allowed inside a transaction,
                    // which is why the transaction starts before this line.
                    tmpRegistration.setPassword(idEtPassword.getText().toString());
                    // Copies a new unmanaged object into Realm or updates the existing row with
                    // the same key.
                    realm.copyToRealmOrUpdate(tmpRegistration);
                    realm.commitTransaction();

                    // Using add keeps this fragment in the container under the next step, and the
                    // back-stack entry lets Back return here.
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep16ScanDeviceIDViaQRFragment()).addToBackStack(SStep16ScanDeviceIDViaQRFragment.class.getName()).commit();
                }
                break;
        }
    }

    /**
     * Stops at the first failed check, so the confirm-field error appears only after the password
     * itself passes.
     */
    private boolean isValidate() {
        if (!Validation.isValidPasswordWithEditTextError(getActivity(), idEtPassword, idEtPasswordLabel, (ViewGroup) idEtPassword.getParent(),
                4, 64)) {
            return false;
        }

        if (!Validation.compareFieldsWithEditTextError(idEtPassword, idEtConfirmPassword, idEtConfirmPasswordLabel)) {
            return false;
        }
        return true;
    }
}
