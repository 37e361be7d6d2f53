/*
 * Shows the device-configured success screen at the end of the flow. Next starts the hardware
 * setup activity and finishes the host. Back finishes the host only when it is the link-device
 * registration activity; under any other host it does nothing.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.HardwareSetUpProcessActivityActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;

import javax.annotation.Nullable;

public class SStep17SoftwareSetupSuccessFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_device_configured_fragment, container, false);

            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnNext).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.user_registration));

            return view;
        } catch (Exception e) {
            // A setup failure is shown as a toast and null is returned, so no view appears.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                // The host is matched by simple class name, case-insensitively.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    getActivity().finish();
                }
                break;
            case R.id.idBtnNext:
                // Finishing after starting removes the registration flow, so Back from hardware
                // setup does not return to it.
                startActivity(new Intent(getActivity(), HardwareSetUpProcessActivityActivity.class));
                getActivity().finish();
                break;
        }
    }
}
