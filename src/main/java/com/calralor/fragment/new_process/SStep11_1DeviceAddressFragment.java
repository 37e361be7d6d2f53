/*
 * Collects a device address on one step of a multi-screen setup flow. It pre-fills the field from
 * the single TmpRegistration record in Realm and writes the edited value back to that record when
 * Next passes validation. The Realm instance opened in onCreateView is used by onClick and closed
 * in onDestroyView. Where Next leads depends on the host activity's simple class name: the
 * address-configuration activity receives the address, latitude and longitude as a result and
 * closes, the link-device flow moves on to the QR scan step, and any other host moves on to the
 * name step.
 */
package com.calralor.fragment.new_process;

import android.app.Activity;
import android.content.Intent;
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
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.TmpRegistration;
import com.calralor.utility.Validation;

import io.realm.Realm;

/**
 * A simple {@link Fragment} subclass.
 */
public class SStep11_1DeviceAddressFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SStep11_1DeviceAddressFragment.class.getSimpleName();
    /**
     * Opened in onCreateView, then closed and set to null in onDestroyView; every query and
     * transaction in onClick goes through this instance.
     */
    Realm realm;

    private EditText idEtDeviceAddress;
    private TextInputLayout idEtDeviceAddressLabel;
    private TextView idTvScreenLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View mView = inflater.inflate(R.layout.new_add_device_address_fragement, container, false);

            // Must be opened before the lookup below, because the saved address that fills the
            // field is read from Realm.
            realm = Realm.getDefaultInstance();

            mView.findViewById(R.id.img_back).setOnClickListener(this);
            mView.findViewById(R.id.idBtnNext).setOnClickListener(this);

            ((TextView) mView.findViewById(R.id.txt_title)).setText(getString(R.string.device_address));
            // The corner icon is reused as a cross; clicking it triggers the exit confirmation in
            // onClick.
            ImageView idIvDoneProcess = mView.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            idEtDeviceAddress = mView.findViewById(R.id.idEtDeviceAddress);
            idEtDeviceAddressLabel = mView.findViewById(R.id.idEtDeviceAddressLabel);
            idTvScreenLabel = mView.findViewById(R.id.idTvScreenLabel);

            // Only the first TmpRegistration row is read. With no row yet, the field stays empty
            // and the user-word prompt below is chosen.
            TmpRegistration toTmpRegistration = realm.where(TmpRegistration.class).findFirst();
            if (toTmpRegistration != null)
                idEtDeviceAddress.setText(toTmpRegistration.getAddress());

            // The label is picked after pre-filling. An empty field, from no row or an empty saved
            // address, shows the user-word prompt; a pre-filled field shows the update message.
            if(idEtDeviceAddress.getText().toString().isEmpty())
                idTvScreenLabel.setText(getString(R.string.device_address_update_information_user_word));
            else
                idTvScreenLabel.setText(getString(R.string.device_address_update_information));

            idEtDeviceAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Re-validates on every keystroke with the same 10 and 200 arguments as
                    // isValidate, so the state shown while typing matches the check made on Next.
                    Validation.chkRequiredWithEditTextError(getActivity(),
                            idEtDeviceAddress, idEtDeviceAddressLabel,
                            ((ViewGroup) idEtDeviceAddress.getParent()),
                            10,
                            200);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            return mView;
        } catch (Exception e) {
            // Any failure while building the view is shown as a toast, and the method then returns
            // null, so the fragment has no view.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idIvDoneProcess:
                // Host activities are recognised by comparing simple class names
                // case-insensitively. The three names differ, so at most one check matches; a host
                // not listed here gets no reaction.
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
                    // A row returned here is managed by Realm, so its setters must run inside the
                    // transaction opened next. A newly created row stays unmanaged until
                    // copyToRealmOrUpdate.
                    TmpRegistration toTmpRegistration = realm.where(TmpRegistration.class).findFirst();
                    // Skips beginTransaction when one is already open, since Realm does not allow
                    // nested transactions; commitTransaction below ends it either way.
                    if (!realm.isInTransaction())
                        realm.beginTransaction();

                    if (toTmpRegistration == null) {
                        toTmpRegistration = new TmpRegistration();
                        // A fresh row gets the fixed id "id", so every step that creates or
                        // updates the record uses the same id.
                        toTmpRegistration.setId("id");
                    }

                    toTmpRegistration.setAddress(idEtDeviceAddress.getText().toString());

                    // The result carries the address just typed, plus the latitude and longitude
                    // already stored on the record; this screen never sets those two values.
                    Intent intent = new Intent();
                    intent.putExtra("home_address", toTmpRegistration.getAddress());
                    intent.putExtra("home_lati", toTmpRegistration.getLatitude());
                    intent.putExtra("home_longi", toTmpRegistration.getLongitude());

                    realm.copyToRealmOrUpdate(toTmpRegistration);
                    realm.commitTransaction();

                    // For example, inside the address-configuration activity the values return
                    // through setResult(RESULT_OK) and the activity finishes, so no further step
                    // is shown.
                    if (getActivity().getClass().getSimpleName().equalsIgnoreCase(
                            NewDeviceAddressConfigurationActivity.class.getSimpleName())) {
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else if (getActivity().getClass().getSimpleName().equalsIgnoreCase(
                            NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                        // add, not replace, leaves this fragment in the container beneath the new
                        // one; the named back-stack entry lets popBackStack return here.
                        getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer,
                                new SStep16ScanDeviceIDViaQRFragment())
                                .addToBackStack(SStep16ScanDeviceIDViaQRFragment.class.getName()).commit();
                    } else {
                        getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer,
                                new SStep12FirstNameLastNameFragment())
                                .addToBackStack(SStep12FirstNameLastNameFragment.class.getName()).commit();
                    }
                }
                break;
            case R.id.img_back:
                // Undoes the most recent back-stack transaction, which is normally the add that
                // showed this step.
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset mean a repeated onDestroyView does not close the same instance
        // twice; the next onCreateView opens a fresh one.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    /**
     * Delegates to Validation with the field, its TextInputLayout and its parent view; Next
     * proceeds only when this returns true.
     */
    private boolean isValidate() {
        if (!Validation.chkRequiredWithEditTextError(getActivity(),
                idEtDeviceAddress, idEtDeviceAddressLabel,
                ((ViewGroup) idEtDeviceAddress.getParent()),
                10,
                200)) {
            return false;
        }

        return true;
    }

}
