/*
 * Reset-device step: shows an animated GIF of the reset and offers Yes or Skip. Yes goes to
 * SStep6IsDeviceResetFragment. Skip asks NewEditDeviceWiFiConfigurationActivity to confirm exit,
 * and for any other host it goes to SStep9IsDeviceBlinkYelloFragment. Each forward move pops the
 * top back-stack entry before adding the next step under an entry named after its class, so this
 * step does not stay on the stack after it is answered. Back pops it, and the cross asks one of
 * the three known hosts to confirm leaving.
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

import com.bumptech.glide.Glide;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;

public class SStep5ResetDeviceFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_reset_device_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            ImageView idIvGif = view.findViewById(R.id.idIvGif);
            // Glide decodes the drawable as an animated GIF, and its load is tied to the host
            // activity's lifecycle.
            Glide.with(getActivity()).asGif().load(R.drawable.reset_device).into(idIvGif);


            TextView idTvTitle = view.findViewById(R.id.txt_title);
            idTvTitle.setText(getString(R.string.reset_device));
            view.findViewById(R.id.idBtnYes).setOnClickListener(this);
            view.findViewById(R.id.idBtnSkip).setOnClickListener(this);
            return view;
        } catch (Exception e) {
            // On any exception during setup, a toast shows the message and null is returned, so no
            // view is shown.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:
                // The pop and the commit are queued in order, so the reset step's own entry is
                // removed before the confirmation step is added.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep6IsDeviceResetFragment()).addToBackStack(SStep6IsDeviceResetFragment.class.getName()).commit();
                break;
            case R.id.idBtnSkip:
                // Hosts are compared by simple class name, ignoring case. In the edit-Wi-Fi flow,
                // Skip ends the flow instead of continuing to the blink question.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity)getActivity()).exitConfirmation(true);
                }
                else {
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep9IsDeviceBlinkYelloFragment()).addToBackStack(SStep9IsDeviceBlinkYelloFragment.class.getName()).commit();
                }
                break;
            case R.id.idIvDoneProcess:
                // Each of the three known hosts gets exitConfirmation(true), and any other host
                // gets no action.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity)getActivity()).exitConfirmation(true);
                break;
        }

    }
}
