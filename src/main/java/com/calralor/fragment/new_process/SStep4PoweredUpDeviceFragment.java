/*
 * Power-up instruction step: plays a bundled video, looped and muted, and routes Next according to
 * the host activity. onCreateView inflates the layout, sets the title and instruction text, and
 * installs the prepared listener. onResume then sets the video source and starts playback each
 * time the fragment resumes. Next leads to the reset step when the host is
 * NewEditDeviceWiFiConfigurationActivity and to the blink-yellow question step for any other host.
 * Back pops this step, and the cross asks the host to confirm leaving the flow.
 */
package com.calralor.fragment.new_process;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;

public class SStep4PoweredUpDeviceFragment extends Fragment implements View.OnClickListener {
    private static String TAG = SStep4PoweredUpDeviceFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and read in onResume, which the fragment lifecycle calls after the
     * view is created.
     */
    VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_unplugged_device_fragement, container, false);
            TextView idTvTitle =  view.findViewById(R.id.txt_title);
            idTvTitle.setText(getString(R.string.power_up_device_));
            TextView idTvInstructionText =  view.findViewById(R.id.idInstructionText);
            idTvInstructionText.setText(getString(R.string.power_up_device));
            videoView= view.findViewById(R.id.idVvDevice);

            // Runs once the media is prepared after setVideoURI. Looping replays the clip without
            // end, and volume (0, 0) mutes both the left and the right channel.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(0, 0);
                }
            });

            view.findViewById(R.id.idBtnNext).setOnClickListener(this);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);
            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the clip is loaded again from its URI and starts from the
        // beginning each time.
        playVideo(videoView, getActivity());

    }

    public void playVideo(VideoView videoView, Activity activity) {
        // Passing a null controller means the video shows no playback controls.
        MediaController mediaController = null;
            videoView.setMediaController(mediaController);

        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.powered_up_device_video));
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idIvDoneProcess:
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName()))
                    ((NewLinkDeviceRegistrationProcessActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName()))
                    ((NewEditDeviceWiFiConfigurationActivity)getActivity()).exitConfirmation(true);
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName()))
                    ((NewRegistrationProcessActivityActivity)getActivity()).exitConfirmation(true);
                break;
            case R.id.idBtnNext:
                // Hosts are told apart by simple class name, ignoring case. The edit-Wi-Fi flow
                // goes straight to the reset step, and every other host goes to the blink-yellow
                // question.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep5ResetDeviceFragment()).addToBackStack(SStep5ResetDeviceFragment.class.getName()).commit();

                }else {
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep4_1IsDeviceBlinkYelloFragment()).addToBackStack(SStep4_1IsDeviceBlinkYelloFragment.class.getName()).commit();
                }
                break;
        }
    }
}
