/*
 * Second hardware-setup step. It shows a 2/9 counter and a looping, muted instruction video from a
 * raw resource. The video view is captured in onCreateView and started from onResume, so playback
 * begins once the fragment is resumed. Next adds step three on top of the same container, and the
 * back arrow pops this step.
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

public class HStep2UnpluggedDoorOpenerFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView and read by onResume to start playback.
     */
    VideoView videoView;

    public HStep2UnpluggedDoorOpenerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while building the view is shown as a toast, and null is returned.
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.new_unplugged_device_fragement, container, false);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.hardware_setup));
            videoView = rootView.findViewById(R.id.idVvDevice);
            // Runs once the media is prepared. Looping keeps the clip repeating, and zero volume
            // on both channels mutes it.
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0, 0);
            });
            TextView idTvSelectCar = rootView.findViewById(R.id.idTvSelectCar);
            idTvSelectCar.setVisibility(View.VISIBLE);
            idTvSelectCar.setText("2/9");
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
        // Starting playback here rather than in onCreateView ties it to the resumed state of the
        // fragment.
        playVideo(videoView, getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnNext:
                // add keeps this step underneath, and the back-stack entry lets the next step
                // return here.
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new
                        HStep3AttacheDoorSensorFragment()).addToBackStack(HStep3AttacheDoorSensorFragment.class.getName())
                        .commit();
                break;
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    public void playVideo(VideoView videoView, Activity activity) {
        // Passing null removes any playback controls, so the clip plays without user controls.
        videoView.setMediaController(null);
        // Builds an android.resource URI from the package name and the raw resource id, the
        // standard way to address a bundled raw file.
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.unplug_door_opener_video);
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
