/*
 * Shows the software-setup prompt in the device setup flow and routes its three controls. Yes
 * stacks the firmware-version check step onto the shared container. Back either finishes the host
 * activity or pops one step, depending on which activity hosts the fragment. The cross icon asks
 * the host to confirm leaving the flow.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;

public class SStep2LetGetStartedSoftwareSetUpFragment extends Fragment implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_let_get_started_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            final ImageView ivDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            ivDoneProcess.setOnClickListener(this);
            ivDoneProcess.setImageResource(R.drawable.ic_cross);
            ivDoneProcess.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.software_setup));
            view.findViewById(R.id.idBtnYes).setOnClickListener(this);

            return view;
        } catch (Exception e) {
            // If setup throws, the message is toasted and null is returned, leaving the fragment
            // without a view.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idBtnYes:
                // Uses the same add-plus-back-stack pattern as the compatibility step, so back
                // from the firmware step returns to this screen.
                getFragmentManager().beginTransaction()
                        .add(R.id.idLlFragmentContainer, new SStep0CheckDeviceFirmwareVersion())
                        .addToBackStack(SStep0CheckDeviceFirmwareVersion.class.getName())
                        .commit();
                break;
            case R.id.img_back:
                // When hosted by NewLinkDeviceRegistrationProcessActivity, back closes the whole
                // activity, since this screen is the first step there. In any other host it pops
                // one fragment.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                getActivity().finish();
                else
                getFragmentManager().popBackStack();
                break;
            case R.id.idIvDoneProcess:
                // Only three host types are checked here, and the address-configuration activity
                // is not among them. For any other activity the cross does nothing.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;
        }

    }
}
