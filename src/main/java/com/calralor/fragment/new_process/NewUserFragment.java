/*
 * Screen for a new user with three choices: open the product page in a browser, continue device
 * setup by stacking SStep0CheckDeviceFirmwareVersion, or leave through the host activity's
 * exitConfirmation. The host may be any of four setup activities, and the close icon checks which
 * one it is by simple class name before casting. The back button pops the fragment stack.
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
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;

import javax.annotation.Nullable;

public class NewUserFragment extends Fragment implements  View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.new_user_fragement,
                    container, false);
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.i_am_a_new_user));
            rootView.findViewById(R.id.idBtnBuyNow).setOnClickListener(this);
            rootView.findViewById(R.id.idBtnYes).setOnClickListener(this);
            // The shared done-process icon is reused here as a close button and shown with a cross
            // image.
            ImageView imageView = rootView.findViewById(R.id.idIvDoneProcess);
            imageView.setOnClickListener(this);
            imageView.setImageResource(R.drawable.ic_cross);
            imageView.setVisibility(View.VISIBLE);
            return rootView;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnBuyNow:
                // Opens the product page in a viewer app; openWebPage does nothing if no app can
                // show it.
                openWebPage("https://shop.example/products/garage-controller");
                break;
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:

                // The transaction uses add rather than replace, so the firmware step stacks on top
                // of this fragment and back returns here.
                getFragmentManager().beginTransaction()
                        .add(R.id.idLlFragmentContainer, new SStep0CheckDeviceFirmwareVersion())
                        .addToBackStack(SStep0CheckDeviceFirmwareVersion.class.getName()).commit();

                break;
            case R.id.idIvDoneProcess:
                // Simple names are compared ignoring case. Each check runs on its own, so a host
                // that matches none of the four gets no call.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewDeviceAddressConfigurationActivity.class.getSimpleName()))
                    ((NewDeviceAddressConfigurationActivity) getActivity()).exitConfirmation(true);
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                break;

            default:
                break;
        }
    }


    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity returns null when no installed app handles the intent, and in that case
        // nothing is started.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * Overridden with an empty body, so results are neither handled nor passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
