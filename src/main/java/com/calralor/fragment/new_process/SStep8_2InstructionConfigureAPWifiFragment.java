/*
 * Embeds a web page in a WebView and keeps the done button hidden until the page flow reaches its
 * connecting page; the button then moves the setup on. loadTailwindPage loads prefUrl, shows the
 * shared progress dialog from Utility and posts a 10-second timeout on handler. onPageFinished
 * dismisses that dialog and cancels the timeout. A load error or the timeout instead leads to
 * connectionProblemDialog, whose Try again button starts the whole cycle over. handler and
 * alertDialog are created in onCreateView before initView runs, because the first load needs both.
 */
package com.calralor.fragment.new_process;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.utility.Utility;

public class SStep8_2InstructionConfigureAPWifiFragment extends Fragment implements View.OnClickListener {

    private ImageView idIvDoneProcess;
    private WebView webview;
    /**
     * Only ever carries the load timeout, so clearing all its callbacks is how the timeout gets
     * cancelled.
     */
    private Handler handler;
    /**
     * Base address loaded first; the "/wifi.tpl" and "/connecting.html" pages are recognised by
     * appending those paths to it and comparing without regard to case.
     */
    private String prefUrl = "http://connectivitycheck.gstatic.com";
    /**
     * One dialog instance, reused for every connection problem; its title, message and buttons are
     * set again each time it is shown.
     */
    AlertDialog alertDialog;
    private static String TAG = SStep8_2InstructionConfigureAPWifiFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            View rootview = inflater.inflate(R.layout.new_instruction_configure_ap_wifi_fragement_step_two, container, false);

            rootview.findViewById(R.id.img_back).setOnClickListener(this);

            TextView album_name = rootview.findViewById(R.id.txt_title);
            album_name.setText(getString(R.string.choose_home_wifi));

            idIvDoneProcess = rootview.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);

            handler=new Handler();
            alertDialog = new AlertDialog.Builder(getActivity()).create();

            initView(rootview);
            return rootview;
        }catch(Exception e){

        }
        return null;
    }

    private void initView(View view){
        webview = view.findViewById(R.id.idWvWifiManager);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "Processing webview url click..." + url);

                if(url.equalsIgnoreCase(prefUrl+"/wifi.tpl")){
                    idIvDoneProcess.setVisibility(View.INVISIBLE);
                }

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "Finished loading URL: " + url);
                // The timeout is cancelled only when the progress dialog was still showing. So the
                // first page to finish after loadTailwindPage stops the 10-second countdown.
                if(!getActivity().isDestroyed()) {
                    if (Utility.progressDialog != null && Utility.progressDialog.isShowing()) {
                        Utility.dismissProgressDialog();

                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }

                // Reaching the connecting page shows the done button. The timeout is cleared here
                // too, in case the dialog branch above did not run.
                if(url.equalsIgnoreCase(prefUrl+"/connecting.html")){
                    if(handler!=null)
                        handler.removeCallbacksAndMessages(null);

                    idIvDoneProcess.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.e(TAG, "Finished loading URL: " + description);

                // The error page is replaced with a blank page before the retry dialog appears.
                view.loadUrl("about:blank");
                connectionProblemDialog();
            }
        });

        loadTailwindPage();
    }

    private void loadTailwindPage(){
        webview.loadUrl(prefUrl);
        // The dialog must go through Utility, because onPageFinished checks Utility.progressDialog
        // to decide whether to cancel the timeout.
        Utility.setProgressDialog(getActivity(),getString(R.string.please_wait));

        // Treat the page as unreachable if it has not finished loading within 10 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs only if no page finished within 10 seconds while the progress dialog
                // was up. The pending load is stopped before the problem is reported.
                webview.stopLoading();
                connectionProblemDialog();
            }
        },10000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.idIvDoneProcess:
                // The host is matched by simple class name. The edit flow simply closes the
                // activity, while any other host continues to step 9.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    getActivity().finish();
                } else {
                    // This step's back-stack entry is popped before step 9 is added with its own
                    // entry, so going back from step 9 skips this page.
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep9IsDeviceBlinkYelloFragment()).
                            addToBackStack(SStep9IsDeviceBlinkYelloFragment.class.getName()).commit();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a pending timeout so it cannot fire after this fragment's views are gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    // Creating an alert dialog for connection problem..
    public void connectionProblemDialog()
    {
        // No dialog is shown while the host activity is finishing.
        if(!getActivity().isFinishing()) {
            alertDialog.setTitle("Connection Problem");
            alertDialog.setMessage("Make sure your wifi connection is TailWind");

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    (dialog, which) -> getFragmentManager().popBackStack());

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again",
                    (dialog, which) -> {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();

                        // Restarts the load, the progress dialog and a new 10-second timeout.
                        loadTailwindPage();
                    });

            // Showing Alert Message
            alertDialog.show();
        }
    }

}
