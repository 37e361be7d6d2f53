/*
 * Asks the user whether the device has been reset, with an animated blinking-blue hint. "Yes" puts
 * the BLE connecting step in this step's place on the back stack, while "No" and back just pop
 * this step. The cross icon hands off to whichever of three host activities is running, asking it
 * to confirm leaving the flow.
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

import com.bumptech.glide.Glide;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;

import javax.annotation.Nullable;

public class SStep6IsDeviceResetFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception while inflating or binding is shown in a toast and printed, and the method
        // then returns null.
        try {
            View view = inflater.inflate(R.layout.new_is_device_reseted_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);

            TextView top_title = view.findViewById(R.id.txt_title);
            top_title.setText(getString(R.string.is_device_reseted));

            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            // The title bar's action icon is reused here as a cross that aborts the whole process.
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            ImageView idIvBlinkingBlue = view.findViewById(R.id.idIvBlinkingBlue);
            // asGif makes Glide play the drawable as an animation rather than a still image.
            Glide.with(getActivity()).asGif().load(R.drawable.lighting_blue).into(idIvBlinkingBlue);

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
            case R.id.idBtnNo:
                // Popping this step's back stack entry returns to the previous step, so back and
                // "No" act the same.
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:
                // Both the pop and the commit are queued and run in order, so step 7 takes this
                // step's place and back from step 7 skips this question.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep7ConnectnigViaBlufiFragment()).addToBackStack(SStep7ConnectnigViaBlufiFragment.class.getName()).commit();
                break;
            case R.id.idIvDoneProcess:
                // Host type is matched by simple class name, ignoring case, before casting; a host
                // that matches none of the three checks does nothing.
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
        }
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The view intent is started only if some activity resolves it, which avoids an
        // ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
