/*
 * Shows a compatibility-check web page in a WebView as the opening screen of the device setup
 * flow, then routes the user onward. onCreateView wires the buttons and starts loading the page
 * behind a progress dialog. The nested WebViewClient closes that dialog when the page finishes and
 * turns load errors into toasts. onClick can do four things: stack the software-setup step onto
 * the shared fragment container, open an email draft when the device is not found, pop the back
 * stack, or ask the hosting activity to confirm leaving the flow.
 */
package com.calralor.fragment.new_process;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.utility.Utility;

public class SStep1CheckCompatibilityFragment extends Fragment implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_check_compability_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            view.findViewById(R.id.idBtnNotFound).setOnClickListener(this);
            view.findViewById(R.id.idBtnIFound).setOnClickListener(this);
            final ImageView ivDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            ivDoneProcess.setOnClickListener(this);
            // The top-right image acts as a close control. It is forced visible with a cross icon,
            // and its click goes to the exit-confirmation branch of onClick.
            ivDoneProcess.setImageResource(R.drawable.ic_cross);
            ivDoneProcess.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.check_compatibility));
            WebView webView = view.findViewById(R.id.idWebView);
            webView.getSettings().setJavaScriptEnabled(true);
            // The dialog opened here stays up until AppWebViewClients.onPageFinished calls
            // Utility.dismissProgressDialog, so the client must be installed before loadUrl starts
            // the load.
            Utility.setProgressDialog(getActivity(), getString(R.string.please_wait),true);
            webView.setWebViewClient(new AppWebViewClients());
            webView.loadUrl("https://connect.vendor.example/garage_app_ws/view/compatibility_checker/index_new.html");
            return view;
        } catch (Exception e) {
            // If setup throws, the message is toasted and null is returned, so the fragment shows
            // no view.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both onReceivedError overloads end in the same short toast of the error description. Page
     * completion is the only place the progress dialog is closed.
     */
    class AppWebViewClients extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Utility.dismissProgressDialog();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idBtnIFound:
                // The next step is added rather than replaced, so this fragment stays underneath
                // it. The back-stack entry is named after the new class, which lets popBackStack
                // return here.
                getFragmentManager().beginTransaction()
                        .add(R.id.idLlFragmentContainer, new SStep2LetGetStartedSoftwareSetUpFragment())
                        .addToBackStack(SStep2LetGetStartedSoftwareSetUpFragment.class.getName())
                        .commit();
                break;
            case R.id.idBtnNotFound:
                String[] TO={"support@vendor.example"};
                // The subject text comes from a string resource, and the recipient list is the
                // single support address above.
                composeEmail(TO,getString(R.string.my_devide_not_found));
                break;

            case R.id.img_back:
                // Removes the top back-stack entry, returning to whatever was shown before this
                // step.
                getFragmentManager().popBackStack();
                break;
            case R.id.idIvDoneProcess:
                // The host is identified by comparing simple class names, ignoring case. Each
                // matching check casts the activity and calls exitConfirmation(true). A host that
                // is not one of these four activities gets no action.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewDeviceAddressConfigurationActivity.class.getSimpleName())) {
                    ((NewDeviceAddressConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;
        }
    }
    /**
     * Uses ACTION_SENDTO with a bare mailto: URI, which limits the choice to apps that handle
     * email. Recipients and subject travel as extras.
     */
    public void composeEmail(String[] addresses, String subject) {
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, addresses); // recipients
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // With no app able to resolve the intent, startActivity would throw
                // ActivityNotFoundException. Here the click is simply ignored instead.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }

    }


}
