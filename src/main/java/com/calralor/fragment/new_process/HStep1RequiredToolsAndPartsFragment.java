/*
 * First of nine hardware-setup steps. It shows the title, a 1/9 step counter and a tools image
 * loaded with Glide. The back arrow is hidden because no earlier step exists. Next adds the
 * step-two fragment on top of the same container.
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

import javax.annotation.Nullable;

public class HStep1RequiredToolsAndPartsFragment extends Fragment implements View.OnClickListener {

    public HStep1RequiredToolsAndPartsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while building the view is shown as a toast, and null is returned.
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.new_required_tools_and_parts_fragement, container, false);
            // Hidden because this is the first step, with nothing to go back to.
            rootView.findViewById(R.id.img_back).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.hardware_setup));
            TextView idTvSelectCar = rootView.findViewById(R.id.idTvSelectCar);
            idTvSelectCar.setVisibility(View.VISIBLE);
            idTvSelectCar.setText("1/9");
            ImageView idIvBlinkingBlue = rootView.findViewById(R.id.idIvBlinkingBlue);
            // Glide loads the drawable asynchronously into the image view, with the request tied
            // to the host activity's lifecycle.
            Glide.with(getActivity()).load(R.drawable.img_tools_).into(idIvBlinkingBlue);
            rootView.findViewById(R.id.idBtnNext).setOnClickListener(this);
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
            case R.id.idBtnNext:
                // add, rather than replace, keeps this fragment underneath. The back-stack entry
                // named after the step-two class lets that step's back arrow pop back to here.
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new
                        HStep2UnpluggedDoorOpenerFragment()).addToBackStack(HStep2UnpluggedDoorOpenerFragment.class.getName())
                        .commit();
                break;
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. If no activity resolves the intent,
     * nothing happens, which avoids ActivityNotFoundException.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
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
