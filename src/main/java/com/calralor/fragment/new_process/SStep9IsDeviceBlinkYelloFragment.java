/*
 * Asks the user to confirm the device light during setup. Yes stacks
 * SStep10AddDeviceNameAndDoorFragment on top. No or back pops this step. The cross icon hands an
 * exit confirmation to whichever of three known host activities holds the fragment. openWebPage
 * opens a URL in an outside viewer when one is installed.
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

public class SStep9IsDeviceBlinkYelloFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View rootview = inflater.inflate(R.layout.new_is_device_blink_yello_fragement, container, false);

            rootview.findViewById(R.id.img_back).setOnClickListener(this);

            TextView album_name = rootview.findViewById(R.id.txt_title);
            album_name.setText(getString(R.string.confirm_device_light));

            // The layout's done-process icon is reused as a cross that is always visible and acts
            // as the exit control.
            ImageView editIv = rootview.findViewById(R.id.idIvDoneProcess);
            editIv.setOnClickListener(this);
            editIv.setImageResource(R.drawable.ic_cross);
            editIv.setVisibility(View.VISIBLE);

            rootview.findViewById(R.id.idBtnNo).setOnClickListener(this);
            rootview.findViewById(R.id.idBtnYes).setOnClickListener(this);

            return rootview;
        }catch(Exception e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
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
            case R.id.img_back:
            // No behaves like back: it removes this step from the back stack.
            case R.id.idBtnNo:
                getFragmentManager().popBackStack();
                break;

            case R.id.idBtnYes:
                // The fragment is added rather than replaced, so this step stays in the container
                // underneath and returns when step 10 is popped.
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep10AddDeviceNameAndDoorFragment()).addToBackStack(SStep10AddDeviceNameAndDoorFragment.class.getName()).commit();

                break;

            case R.id.idIvDoneProcess:
                // Each host check is independent and casts only after the simple class name
                // matches. If the host is none of the three, the cross does nothing.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())){
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }

                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())){
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }

                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())){
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // startActivity is skipped when no installed app can handle ACTION_VIEW for the URL, so
        // nothing is launched and no error is raised.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
