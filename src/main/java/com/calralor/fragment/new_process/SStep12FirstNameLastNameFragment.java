/*
 * Collects a first and last name on a setup step. It stores them, joined by one space, as the full
 * name on the single TmpRegistration record in Realm, then adds the email step. Both fields are
 * validated on every keystroke and again on Next, with the same arguments each time. The Realm
 * instance opened in onCreateView serves the Next handler and is closed in onDestroyView. The
 * cross icon asks whichever of the three known host activities holds this fragment to confirm
 * leaving, and the back arrow pops the back stack.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class SStep12FirstNameLastNameFragment extends Fragment implements View.OnClickListener {

    private EditText idEtFirstName, idEtLastName;
    private TextInputLayout idEtFirstNameLabel, idEtLastNameLabel;
    /**
     * Opened in onCreateView, used only by the Next handler, and closed in onDestroyView.
     */
    Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View mView = inflater.inflate(R.layout.new_first_last_user_name_fragment, container, false);

            realm = Realm.getDefaultInstance();

            mView.findViewById(R.id.img_back).setOnClickListener(this);
            mView.findViewById(R.id.idBtnNext).setOnClickListener(this);
            ((TextView) mView.findViewById(R.id.txt_title)).setText(getString(R.string.user_registration));
            ImageView idIvDoneProcess = mView.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            // Must run after inflation, because it looks up the fields in mView before attaching
            // their keystroke validators.
            initView(mView);

            return mView;
        } catch (Exception e) {
            // Any failure while building the view is shown as a toast, and onCreateView then
            // returns null.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    private void initView(View mView) {
        idEtFirstName = mView.findViewById(R.id.idEtFirstName);
        idEtLastName = mView.findViewById(R.id.idEtLastName);
        idEtFirstNameLabel = mView.findViewById(R.id.idEtFirstNameLabel);
        idEtLastNameLabel = mView.findViewById(R.id.idEtLastNameLabel);
        // Each field re-checks itself on every change with 3 and 50, the same arguments isValidate
        // uses, so the state shown while typing matches the Next check.
        idEtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Validation.chkRequiredWithEditTextError(getActivity(),
                        idEtFirstName, idEtFirstNameLabel,
                        ((ViewGroup) idEtFirstName.getParent()),
                        3,
                        50);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        idEtLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Validation.chkRequiredWithEditTextError(getActivity(),
                        idEtLastName, idEtLastNameLabel,
                        ((ViewGroup) idEtLastName.getParent()),
                        3,
                        50);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isClosed check means repeated onDestroyView calls close the instance only once, even
        // though the field keeps its reference.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idIvDoneProcess:
                // Hosts are matched by case-insensitive simple class name; a host not among these
                // three gets no reaction to the cross.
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
                if (isValidate()) {
                    // A managed row found here may only be changed inside the transaction begun
                    // next; if a transaction is already open, it is reused rather than nested.
                    TmpRegistration toTmpRegistration = realm.where(TmpRegistration.class).findFirst();
                    if (!realm.isInTransaction())
                        realm.beginTransaction();

                    if (toTmpRegistration == null) {
                        toTmpRegistration = new TmpRegistration();
                        // A new row gets the fixed id "id", the same id the other steps use when
                        // they create the record.
                        toTmpRegistration.setId("id");
                    }

                    // The parts are joined with one space, so "Ann" and "Lee" become "Ann Lee";
                    // only this combined string is stored, not the separate names.
                    toTmpRegistration.setUser_full_name(idEtFirstName.getText().toString() + " "
                            + idEtLastName.getText().toString());

                    realm.copyToRealmOrUpdate(toTmpRegistration);
                    realm.commitTransaction();

                    // Added over this fragment with a named back-stack entry, so back from the
                    // email step returns here.
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer,
                            new SStep13EmailFragment())
                            .addToBackStack(SStep13EmailFragment.class.getName()).commit();
                }
                break;
            case R.id.img_back:
                // Reverses the latest back-stack transaction, normally the add that brought this
                // step in.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Checks the first name, then the last name, and stops at the first failure; when both are
     * invalid, only the first-name check runs in this call.
     */
    private boolean isValidate() {
        if (!Validation.chkRequiredWithEditTextError(getActivity(),
                idEtFirstName, idEtFirstNameLabel,
                ((ViewGroup) idEtFirstName.getParent()),
                3,
                50)) {
            return false;
        }
        if (!Validation.chkRequiredWithEditTextError(getActivity(),
                idEtLastName, idEtLastNameLabel,
                ((ViewGroup) idEtLastName.getParent()),
                3,
                50)) {
            return false;
        }

        return true;
    }

}
