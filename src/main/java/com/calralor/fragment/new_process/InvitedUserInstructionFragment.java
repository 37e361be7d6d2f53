/*
 * Shows the invited-user instructions with Yes, No and back controls. Yes adds LoginFragment over
 * this screen and records the transaction on the back stack under LoginFragment's class name, so
 * back returns here. No and the back arrow both pop the newest back-stack entry, which returns to
 * the invitation screen when this one was reached from there.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calralor.R;

import javax.annotation.Nullable;

public class InvitedUserInstructionFragment extends Fragment implements View.OnClickListener {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while building the view is toasted and printed, and the method then
        // returns null.
        try {

            View v = inflater.inflate(R.layout.new_invited_user_instruction_fragment, container, false);

            v.findViewById(R.id.idBtnYes).setOnClickListener(this);
            v.findViewById(R.id.idBtnNo).setOnClickListener(this);
            v.findViewById(R.id.img_back).setOnClickListener(this);
            return v;
        }catch (Exception e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
            // No and back share one branch that pops the back stack.
            case R.id.idBtnNo:
                getFragmentManager().popBackStack();
                break;
            case R.id.idBtnYes:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment NextScreenFragment = new LoginFragment();
                // add keeps this screen under the login screen in idLlFragmentContainer, so
                // popping the entry shows it again.
                fragmentTransaction.add(R.id.idLlFragmentContainer, NextScreenFragment);
                fragmentTransaction.addToBackStack(NextScreenFragment.getClass().getName()).commit();
                break;
        }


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
