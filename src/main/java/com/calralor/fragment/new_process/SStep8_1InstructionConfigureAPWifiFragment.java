/*
 * Handles one instruction screen, and onClick dispatches on the view id. Back pops the back stack.
 * The settings button leaves the app for the system Wi-Fi page. Next stacks step 8_2 on top. The
 * cross asks the host to confirm leaving.
 */
package com.calralor.fragment.new_process;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewProcessHostActivity;

/**
 * First step of the soft-AP route: tells the user to join the device's own Wi-Fi network in the
 * phone's settings. Next adds step 8_2, which opens the device's set-up page; this step stays
 * underneath, so back returns here.
 */
public class SStep8_1InstructionConfigureAPWifiFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_instruction_configure_ap_wifi_fragement_step_one, container, false);
        view.findViewById(R.id.img_back).setOnClickListener(this);
        view.findViewById(R.id.idBtnNext).setOnClickListener(this);
        view.findViewById(R.id.idBtnOpenWifiSettings).setOnClickListener(this);
        TextView title = view.findViewById(R.id.txt_title);
        title.setText(getString(R.string.configured_wifi));
        ImageView doneProcess = view.findViewById(R.id.idIvDoneProcess);
        doneProcess.setOnClickListener(this);
        doneProcess.setImageResource(R.drawable.ic_cross);
        doneProcess.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                // Pops the most recent back-stack entry of this fragment manager.
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnOpenWifiSettings:
                // Opens the system Wi-Fi settings as a separate activity. When the user comes
                // back, this screen is still showing.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.idBtnNext:
                // add rather than replace keeps this fragment's view in the container under step
                // 8_2. Popping that entry uncovers this step again.
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep8_2InstructionConfigureAPWifiFragment())
                        .addToBackStack(SStep8_2InstructionConfigureAPWifiFragment.class.getName()).commit();
                break;
            // The cast requires the host to be a NewProcessHostActivity.
            case R.id.idIvDoneProcess:
                ((NewProcessHostActivity) getActivity()).exitConfirmation(true);
                break;
        }
    }
}
