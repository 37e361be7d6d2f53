/*
 * Fifth hardware-setup step. It reuses the unplugged-device layout with its own instruction text,
 * a 5/9 counter and a looping, muted video. The video view is captured in onCreateView and started
 * from onResume. Next adds the wire-position check step on top of the container, while the back
 * arrow, or an idBtnNo click, pops this step.
 */
package com.calralor.fragment.new_process;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.calralor.R;

import javax.annotation.Nullable;

public class HStep5PlugUpSensorWireToTailwindFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView and read by onResume to start playback.
     */
    VideoView videoView;

    public HStep5PlugUpSensorWireToTailwindFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while building the view is shown as a toast, and null is returned.
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.new_unplugged_device_fragement, container, false);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.hardware_setup));
            ((TextView) rootView.findViewById(R.id.idInstructionText)).setText(getString(R.string.plug_opener_wire_with_tailwind));
            videoView = rootView.findViewById(R.id.idVvDevice);
            // Once the media is prepared, it is set to loop and both channel volumes are set to
            // zero, so the clip repeats silently.
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0, 0);
            });
            TextView idTvSelectCar = rootView.findViewById(R.id.idTvSelectCar);
            idTvSelectCar.setVisibility(View.VISIBLE);
            idTvSelectCar.setText("5/9");
            rootView.findViewById(R.id.idBtnNext).setOnClickListener(this);
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
        } catch (Exception e) {
            rootView = null;
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting playback from onResume ties it to the resumed state of the fragment.
        playVideo(videoView, getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnNext:
                // add keeps this step underneath, so popping the next step's back-stack entry
                // reveals this one again.
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new
                        HStep6CheckWirePositionFragment()).addToBackStack(HStep6CheckWirePositionFragment
                        .class.getName()).commit();
                break;
            case R.id.idBtnNo:
            // idBtnNo and the back arrow share one action: popping this step off the back stack.
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    public void playVideo(VideoView videoView, Activity activity) {
        // Passing null removes playback controls, so the clip plays without user controls.
        videoView.setMediaController(null);
        // The URI points at the bundled raw clip for this step, built from the package name and
        // the resource id.
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.plug_sensor_wire_video);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }
}
