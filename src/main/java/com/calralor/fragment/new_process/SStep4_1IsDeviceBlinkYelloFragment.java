/*
 * Question step asking whether the device blinks yellow. Yes leads to
 * SStep10AddDeviceNameAndDoorFragment and No leads to SStep5ResetDeviceFragment. Each answer first
 * pops the back stack and then adds the next step under its own entry. When this step was itself
 * added with its own back-stack entry, as SStep4PoweredUpDeviceFragment does, the answer replaces
 * the question on the stack, so Back from the next step skips it. Back pops the question, and the
 * cross asks whichever of the three known hosts is running to confirm leaving.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import javax.annotation.Nullable;

public class SStep4_1IsDeviceBlinkYelloFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A failure during inflation or view lookup is shown as a toast, and null is returned.
            View view = inflater.inflate(R.layout.new_is_device_blink_red_yellow_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            TextView idTvTitle = view.findViewById(R.id.txt_title);
            idTvTitle.setText(getString(R.string.check_device_status));
            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            view.findViewById(R.id.idBtnNo).setOnClickListener(this);
            view.findViewById(R.id.idBtnYes).setOnClickListener(this);
            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Activity results are received here and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    /**
     * The URL is opened with an ACTION_VIEW intent. It starts only if resolveActivity finds an
     * activity to handle it, so a URL with no handler is silently ignored.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnNo:
                // The pop and the following commit are queued and run in that order, so the
                // question's entry is removed before the reset step is added.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep5ResetDeviceFragment()).addToBackStack(SStep5ResetDeviceFragment.class.getName()).commit();
                break;
            case R.id.idBtnYes:
                // Same pop-then-add order as for No, but the next step is the device-naming step.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep10AddDeviceNameAndDoorFragment()).addToBackStack(SStep10AddDeviceNameAndDoorFragment.class.getName()).commit();
                break;
            case R.id.idIvDoneProcess:
                // The host is matched by simple class name; only these three hosts get
                // exitConfirmation(true).
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity)getActivity()).exitConfirmation(true);
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
