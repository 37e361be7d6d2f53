/*
 * Entry screen offering three routes: invited user, new user and login. A click on any of the
 * three controls adds the matching fragment (InvitedUserFragment, NewUserFragment or
 * LoginFragment) to idLlFragmentContainer on top of this screen and records the transaction on the
 * back stack under the new fragment's class name, so back returns here. The lifecycle overrides
 * only call the superclass or do nothing.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calralor.R;

import javax.annotation.Nullable;

public class LandingScreenFragment extends Fragment implements View.OnClickListener {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If inflation or a view lookup throws, the message is toasted and printed and null is
        // returned.
        try {

            View v = inflater.inflate(R.layout.new_landing_screen, container, false);

            v.findViewById(R.id.idBtnInvitedUser).setOnClickListener(this);
            v.findViewById(R.id.idBtnNewUser).setOnClickListener(this);
            // A whole LinearLayout acts as the login control; setting a click listener makes it
            // clickable.
            LinearLayout idLLGoToLogin = v.findViewById(R.id.idLLGoToLogin);
            idLLGoToLogin.setOnClickListener(this);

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
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onClick(View v) {

        // Each branch declares differently named locals because all case labels of one switch
        // share a single scope, so reusing a name would not compile.
        switch (v.getId()) {
            case R.id.idBtnInvitedUser:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment NextScreenFragment = new InvitedUserFragment();
                // add keeps the landing screen underneath; popping the back-stack entry removes
                // the added fragment and shows this screen again.
                fragmentTransaction.add(R.id.idLlFragmentContainer, NextScreenFragment);
                fragmentTransaction.addToBackStack(NextScreenFragment.getClass().getName()).commit();

                break;
            case R.id.idBtnNewUser:
                FragmentManager fragmentManager1 = getFragmentManager();
                FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
                Fragment NextScreenFragment1 = new NewUserFragment();
                // Same pattern for new users: the added fragment sits over this screen until its
                // back-stack entry is popped.
                fragmentTransaction1.add(R.id.idLlFragmentContainer, NextScreenFragment1);
                fragmentTransaction1.addToBackStack(NextScreenFragment1.getClass().getName()).commit();

                break;
            case R.id.idLLGoToLogin:
                FragmentManager fragmentManager2 = getFragmentManager();
                FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                Fragment NextScreenFragment2 = new LoginFragment();
                // The login route also adds rather than replaces, so back from login reveals the
                // landing screen.
                fragmentTransaction2.add(R.id.idLlFragmentContainer, NextScreenFragment2);
                fragmentTransaction2.addToBackStack(NextScreenFragment2.getClass().getName()).commit();
                break;
        }

    }


    /**
     * Empty override: activity results are not handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
