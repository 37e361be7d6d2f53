/*
 * Shows a looping, muted instruction video for power-cycling a sensor, with an Update button.
 * Pressing Update unbinds the movement service held by MyApplication. It then either starts
 * UpdateSensorFirmwareBeaconSearching with the UUID from the host activity's intent extras or,
 * when there are no extras, sets RESULT_OK. Both branches finish the host activity. The video is
 * started again in onResume, so it plays each time the screen returns.
 */
package com.calralor.fragment.new_process;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.mokodfu.UpdateSensorFirmwareBeaconSearching;

import javax.annotation.Nullable;

public class SensorONOFFFragment extends Fragment implements View.OnClickListener {

    VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View rootview = inflater.inflate(R.layout.new_sensor_onoff_fragement, container, false);

            TextView album_name = rootview.findViewById(R.id.txt_title);
            album_name.setText(getString(R.string.sensor_power_cycle));

            videoView = rootview.findViewById(R.id.idVvDevice);
            // Looping and zero volume are applied each time the media finishes preparing, so every
            // restart from onResume stays silent and repeating.
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0, 0);
            });

            TextView instructionText = rootview.findViewById(R.id.idInstructionText);
            instructionText.setText(getString(R.string.sensor_onoff_instruction));

            Button button = rootview.findViewById(R.id.idBtnNext);
            button.setText(getString(R.string.update));
            button.setOnClickListener(this);

            rootview.findViewById(R.id.img_back).setOnClickListener(this);

            return rootview;
        }catch(Exception e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the video URI again on every resume restarts playback from the start.
        playVideo(videoView, getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idBtnNext: {
                if (getActivity() != null) {
                    MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
                    myApplication.unbindMovementService();
                }

                // Only the presence of extras picks the branch: a bundle without a "UUID" key
                // still starts the firmware search and passes a null UUID.
                Bundle extras = getActivity().getIntent().getExtras();
                if(extras != null)
                {
                    String UUID = extras.getString("UUID");
                    Intent resultIntent = new Intent(getActivity(), UpdateSensorFirmwareBeaconSearching.class);
                    resultIntent.putExtra("UUID",UUID);
                    startActivity(resultIntent);
                }else
                {
                    // The result intent carries no data, so the caller receives only the OK code.
                    Intent resultIntent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                }
                // Both branches close this screen, whether or not a new activity was started.
                getActivity().finish();
                break;
            }


            case R.id.img_back: {
                // Back finishes the whole host activity instead of popping a fragment.
                getActivity().finish();
                break;
            }
        }

    }

    public void playVideo(VideoView videoView, Activity context) {
        // A null media controller leaves the video without playback controls.
        videoView.setMediaController(null);

        // Builds an android.resource URI from the package name and the raw resource id of
        // device_onoff.
        String path = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.device_onoff;
        videoView.setVideoURI(Uri.parse(path));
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
