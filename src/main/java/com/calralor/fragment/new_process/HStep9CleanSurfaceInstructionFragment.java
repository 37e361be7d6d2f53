/*
 * Shows the last of nine hardware setup steps: a title, a surface-cleaning instruction and a
 * muted, looping video. The VideoView found in onCreateView is kept in a field so onResume can
 * load a raw video resource into it and start playback whenever the fragment resumes. Next adds
 * HStep10HardwareSetupSuccessFragment on top with a back-stack entry; the back arrow pops the back
 * stack.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calralor.R;

import javax.annotation.Nullable;

public class HStep9CleanSurfaceInstructionFragment extends Fragment implements View.OnClickListener{

    /**
     * Set during onCreateView and read by onResume.
     */
    VideoView deviceVideoView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View rfView = inflater.inflate(R.layout.new_unplugged_device_fragement, container, false);
            TextView txt_title = rfView.findViewById(R.id.txt_title);
            txt_title.setText(getString(R.string.hardware_setup));
            TextView idInstructionText = rfView.findViewById(R.id.idInstructionText);
            idInstructionText.setText(getString(R.string.clean_surface));

            deviceVideoView = rfView.findViewById(R.id.idVvDevice);


            // Called once the media is ready; looping with zero volume keeps the clip repeating
            // without sound.
            deviceVideoView.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.setLooping(true);  // loop the video
                mediaPlayer.setVolume(0, 0);
            });

            TextView idTvSelectCar = rfView.findViewById(R.id.idTvSelectCar);
            idTvSelectCar.setVisibility(View.VISIBLE);
            // Step counter: step 9 of 9, the final step of the counted sequence.
            idTvSelectCar.setText("9/9");
            rfView.findViewById(R.id.idBtnNext).setOnClickListener(this);
            rfView.findViewById(R.id.img_back).setOnClickListener(this);
            return rfView;
        }catch (Exception e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback is started here so it resumes each time the fragment returns to the resumed
        // state.
        playVideo(deviceVideoView, getActivity());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Both ids share one branch, which pops the newest back-stack entry.
            case R.id.img_back:
            case R.id.idBtnNo:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnNext:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment NextScreenFragment = new HStep10HardwareSetupSuccessFragment();
                // The success screen is added over this step, not swapped in, so popping its
                // back-stack entry shows this step again.
                fragmentTransaction.add(R.id.idLlFragmentContainer, NextScreenFragment);
                fragmentTransaction.addToBackStack(NextScreenFragment.getClass().getName()).commit();
                break;
        }


    }

    public void playVideo(VideoView videoView, Activity activity) {
        videoView.setMediaController(null);
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.clean_surface_video));
        videoView.start();
    }
    /**
     * Empty override: activity results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
