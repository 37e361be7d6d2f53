/*
 * Shows an HTML page chosen by the app's version code in a WebView inside a pull-to-refresh
 * layout. The refresh spinner turns on when a page starts loading and off when it finishes.
 * Pulling down reloads the same version-based URL.
 */
package com.calralor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calralor.R;
import com.calralor.utility.Utility;

public class WhatsNewFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Both parameters are ignored; the arguments bundle stays empty.
     */
    public static WhatsNewFragment newInstance(String username, String authToken) {
        WhatsNewFragment fragment = new WhatsNewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_whatsnew, container, false);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        WebView webView = rootView.findViewById(R.id.wv_agreement_text);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setLongClickable(true);
        webView.clearHistory();
        webView.clearCache(true);
        // The listener returns true, consuming every long press, so the WebView's default
        // long-press handling never runs even though it is long-clickable.
        webView.setOnLongClickListener(v -> true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
            }
        });
        swipeRefresh.setOnRefreshListener(() -> {
            // The URL ends with the version code, e.g. code 42 loads
            // ".../version_details/42.html".
            String agreemeneLAt = "https://connect.example/garage_app_ws/app_instruction/version_details/" + Utility.appVersionCode(getActivity()) + ".html";
            webView.loadUrl(agreemeneLAt);
        });
        String agreemeneLAt = "https://connect.example/garage_app_ws/app_instruction/version_details/" + Utility.appVersionCode(getActivity()) + ".html";
        webView.loadUrl(agreemeneLAt);
        return rootView;
    }

}
