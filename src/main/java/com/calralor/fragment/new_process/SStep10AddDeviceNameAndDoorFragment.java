/*
 * Collects a device name and a door count from 1 to 3, saves both into the single TmpRegistration
 * record in Realm, then adds the location-learning step on top of this one. onCreateView opens a
 * Realm instance that onDestroyView closes, and onClick sends each tap to back, exit, the door
 * picker or next. The door count is picked from a single-choice dialog that opens from the field
 * or from its end icon. Pressing next validates the name first, and opens the picker instead of
 * saving while no door count is set.
 */
package com.calralor.fragment.new_process;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.TmpRegistration;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;

import io.realm.Realm;

import java.util.Arrays;

public class SStep10AddDeviceNameAndDoorFragment extends Fragment implements View.OnClickListener {

    EditText deviceName, numberOfDoor;
    TextInputLayout deviceNameLabel, numberOfDoorLabel;
    Realm realm;
    /**
     * Kept so showNumberOfDoorPickupDialog can refuse to open a second copy while one is showing,
     * and so the item listener can dismiss it.
     */
    AlertDialog numberOfDoorDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_add_device_name_and_door_fragement, container, false);


            // Opened each time the view is created and closed in onDestroyView, so each view has
            // its own instance.
            realm = Realm.getDefaultInstance();

            //find id
            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnNext).setOnClickListener(this);
            TextView txtTitle = view.findViewById(R.id.txt_title);
            txtTitle.setText(getString(R.string.add_devide_info));
            ImageView doneProcess = view.findViewById(R.id.idIvDoneProcess);
            doneProcess.setOnClickListener(this);
            doneProcess.setImageResource(R.drawable.ic_cross);
            doneProcess.setVisibility(View.VISIBLE);

            //device input
            deviceNameLabel = view.findViewById(R.id.idEtDeviceNameLabel);
            numberOfDoorLabel = view.findViewById(R.id.idNumberOfDoorLabel);
            deviceName = view.findViewById(R.id.idEtDeviceName);
            numberOfDoor = view.findViewById(R.id.idNumberOfDoor);
            numberOfDoor.setOnClickListener(this);

            // The end icon opens the same picker as tapping the field.
            numberOfDoorLabel.setEndIconOnClickListener(v -> showNumberOfDoorPickupDialog());

            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    public void showNumberOfDoorPickupDialog() {
        // Stops a second dialog from stacking when the field and the icon are both tapped.
        if (numberOfDoorDialog != null && numberOfDoorDialog.isShowing()) return;


        String[] dialogMenuOption = new String[]{"1", "2", "3"};
        // Preselects the current value. Field text "2" gives index 1, while empty or any other
        // text gives -1, which becomes 0 so "1" is highlighted.
        int checkedItem = Arrays.asList(dialogMenuOption).indexOf(numberOfDoor.getText().toString());
        if (checkedItem == -1) {
            checkedItem = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_number_of_door_can_control));
        // Picking an item writes its text into the field and closes the dialog at once, with no OK
        // button. The listener reads numberOfDoorDialog, which is assigned below before any item
        // can be clicked.
        builder.setSingleChoiceItems(dialogMenuOption, checkedItem, (dialog, which) -> {
            numberOfDoor.setText(dialogMenuOption[which]);
            numberOfDoorDialog.dismiss();
        });

        numberOfDoorDialog = builder.create();
        numberOfDoorDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idIvDoneProcess:
                // The host activity is matched by simple class name against three hosts, and the
                // cast happens only after a match. Any other host makes this button do nothing.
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
            case R.id.idNumberOfDoor:
                showNumberOfDoorPickupDialog();
                break;
            case R.id.idBtnNext:
                if (isValidate()) {
                    // Validation covers only the name. With no door count chosen, the picker opens
                    // and nothing is saved.
                    if (numberOfDoor.getText().toString().isEmpty()) {
                        showNumberOfDoorPickupDialog();
                        break;
                    }
                    Utils.hideSoftKeyboard(getActivity());
                    // findFirst takes the existing record if there is one. Otherwise an unmanaged
                    // one with id "id" is built, and copyToRealmOrUpdate inserts it or updates the
                    // existing row. The transaction starts before the setters because a managed
                    // object can only change inside one.
                    TmpRegistration tmpRegistration = realm.where(TmpRegistration.class).findFirst();
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();
                    }
                    if (tmpRegistration == null) {
                        tmpRegistration = new TmpRegistration();
                        tmpRegistration.setId("id");
                    }
                    tmpRegistration.setDevice_name(deviceName.getText().toString());
                    // The picker writes only "1", "2" or "3", so for example "3" is stored as
                    // garage count 3.
                    tmpRegistration.setGarage_count(Integer.parseInt(numberOfDoor.getText().toString()));
                    realm.copyToRealmOrUpdate(tmpRegistration);
                    realm.commitTransaction();
                    // add rather than replace keeps this fragment below the next step. The
                    // back-stack entry lets back return here.
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep11LearnDeviceLocationFragment()).addToBackStack(SStep11LearnDeviceLocationFragment.class.getName()).commit();
                }
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    //check validation
    private boolean isValidate() {
        // Checks the name against the minimum and maximum lengths in AppConstant through
        // Validation. The label and parent views are passed along with the field.
        return Validation.chkRequiredWithEditTextError(getActivity(), deviceName, deviceNameLabel, (ViewGroup) deviceName.getParent(), AppConstant.minDeviceNameLength, AppConstant.maxDeviceNameLength);
    }
}
