/*
 * Shows the sixth of nine setup steps: a web page in an embedded WebView where the user checks
 * wire position, with two outcomes. onCreateView inflates the compatibility-check layout, fills
 * the title, instruction and the 6/9 step counter, points the three buttons at this fragment's
 * onClick and starts the page load. onClick then either opens an email draft through composeEmail,
 * adds the 7/9 step fragment on top through the back stack, or pops the back stack to go back.
 * Page load errors reach the user as short toasts.
 */
package com.calralor.fragment.new_process;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.calralor.R;

public class HStep6CheckWirePositionFragment extends Fragment implements View.OnClickListener{


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while inflating or looking up views is caught below; the fragment then
        // toasts the message and returns null, so it gets no view.
        try {
            View rfView = inflater.inflate(R.layout.new_check_compability_fragement, container, false);
            rfView.findViewById(R.id.img_back).setOnClickListener(this);
            rfView.findViewById(R.id.idBtnNotFound).setOnClickListener(this);
            MaterialButton buttontIFound = rfView.findViewById(R.id.idBtnIFound);
            buttontIFound.setOnClickListener(this);
            buttontIFound.setText(getString(R.string.i_found));

            MaterialTextView idInstructionText = rfView.findViewById(R.id.idInstructionText);
            // Visibility is forced to VISIBLE before the text is set, so the text shows whatever
            // visibility the view has in the layout.
            idInstructionText.setVisibility(View.VISIBLE);
            idInstructionText.setText(getString(R.string.check_wire_position_by));

            TextView idTvSelectCar = rfView.findViewById(R.id.idTvSelectCar);
            idTvSelectCar.setVisibility(View.VISIBLE);
            // Step counter: this screen is step 6 of 9, and the next screen shows 7/9.
            idTvSelectCar.setText("6/9");

            TextView txt_title = rfView.findViewById(R.id.txt_title);
            txt_title.setText(getString(R.string.check_wire_position));

            WebView myWebView = rfView.findViewById(R.id.idWebView);
            WebSettings webSettings = myWebView.getSettings();
            // JavaScript must be switched on before loadUrl so that scripts in the loaded page can
            // run; WebView has it off by default.
            webSettings.setJavaScriptEnabled(true);
            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser, and lets the overrides below turn load errors into toasts.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Shows WebView's own description of the failure as a short toast.
                    Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
                }

                // Newer WebView versions call this overload; it unpacks the error code,
                // description and failing URL from the request and error objects so both paths
                // show the same toast.
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    // Redirect to deprecated method, so you can use it in all SDK versions
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            });
            // The load runs asynchronously; the view is returned below without waiting for the
            // page.
            myWebView.loadUrl("https://connect.vendor.example/garage_app_ws/view/compatibility_checker/index_new.html");

            return rfView;
        }catch (Exception e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Reached only when the try block threw.
        return null;
    }

    /**
     * Opens a mail composer with recipients and subject filled in. ACTION_SENDTO with a bare
     * mailto: URI offers the intent only to apps that handle mailto links. The fragment must be
     * attached, since getActivity() is dereferenced.
     */
    private void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // resolveActivity returns null when no installed app handles the intent; nothing happens
        // then, which avoids the ActivityNotFoundException startActivity would throw.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnNotFound:
                // The not-found button prepares a one-recipient email whose subject comes from a
                // string resource.
                final String[] emailAddress = { "support@vendor.example"};
                final String emailSubject = getString(R.string.my_devide_not_found);
                composeEmail(emailAddress, emailSubject);
                break;
            case R.id.idBtnIFound:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment NextScreenFragment = new HStep7ConnectTailwindWithOpenerFragment();

                // add, not replace: this step stays in idLlFragmentContainer under the new one,
                // and the back-stack entry named after the next class lets popBackStack reveal
                // this step again.
                fragmentTransaction.add(R.id.idLlFragmentContainer, NextScreenFragment);
                fragmentTransaction.addToBackStack(NextScreenFragment.getClass().getName()).commit();
                break;
            case R.id.img_back:
                // Pops the newest back-stack entry, undoing the transaction that showed this step.
                getFragmentManager().popBackStack();
        }
    }
}
