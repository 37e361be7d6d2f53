/*
 * Final screen of the hardware-setup flow. It reuses the device-configured layout with a
 * setup-success title and label, and relabels its button as Finished. The back arrow pops this
 * fragment. Finished opens UserSpecificFuctionsActivity unless the host activity was started from
 * it, then finishes the host activity.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;

import javax.annotation.Nullable;

public class HStep10HardwareSetupSuccessFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HStep10HardwareSetupSuccessFragment.class.getSimpleName();

    public HStep10HardwareSetupSuccessFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Errors during inflation become a toast, and the method returns a null view.
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.new_device_configured_fragment, container, false);
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
            MaterialButton idBtnNext = rootView.findViewById(R.id.idBtnNext);
            idBtnNext.setOnClickListener(this);
            idBtnNext.setText(getString(R.string.finished));
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.hardware_setup));
            ((TextView) rootView.findViewById(R.id.idSuccessLabel)).setText(getString(R.string.hardware_setup_success));
        } catch (Exception e) {
            rootView = null;
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return rootView;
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
            case R.id.idBtnNext:
                try {
                    // getCallingActivity is null when the host was not started for a result. The
                    // NullPointerException this raises falls into the catch below, which starts
                    // UserSpecificFuctionsActivity.
                    Log.e(TAG, "onClick: " + getActivity().getCallingActivity().getClassName() + "=" + UserSpecificFuctionsActivity.class.getSimpleName());
                    // Uses contains with the simple name, so the fully qualified calling class
                    // name still matches. When the caller already is that activity, finishing the
                    // host returns to it instead of starting a second copy.
                    if (!getActivity().getCallingActivity().getClassName().contains(UserSpecificFuctionsActivity.class.getSimpleName())) {
                        startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
                    }
                } catch (Exception e) {
                    // Reached when the calling activity cannot be read; the user still lands on
                    // UserSpecificFuctionsActivity.
                    startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
                }
                // Runs on every path, so the host activity always closes after Finished is
                // pressed.
                getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }
}
