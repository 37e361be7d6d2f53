/*
 * Displays installation help in a WebView, with the page chosen from a vendor spinner. Vendor
 * names come from Realm Meta rows whose key contains the device-setting instruction marker, sorted
 * by value, and follow a placeholder at position 0. The entry that matches the phone's
 * manufacturer is preselected. Choosing a vendor loads that vendor's page, and choosing the
 * placeholder loads a general installation page.
 */
package com.calralor.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Meta;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class HelpWebViewFragment extends Fragment {
    private static final String TAG = HelpWebViewFragment.class.getSimpleName();

    WebView webView;
    Spinner vendorSpinner;
    Realm realm;
    /**
     * Page names are appended to this base to form each vendor's help URL.
     */
    String baseUrl = "https://connect.garage-vendor.example/garage_app_ws/app_instruction/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View RootView = inflater.inflate(R.layout.fragment_help_webview, container, false);
        realm = Realm.getDefaultInstance();

        vendorSpinner = RootView.findViewById(R.id.idSpDeviceVendor);

        webView = RootView.findViewById(R.id.webview);
        webView.setInitialScale(100);
        //to enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //to clear the cache
        webView.clearCache(true);


        String getManufacturer = Build.MANUFACTURER.toLowerCase();
        Toast.makeText(getActivity(), getManufacturer, Toast.LENGTH_SHORT).show();
        if (getManufacturer == null || getManufacturer.equalsIgnoreCase("")) {
            getManufacturer = "aaa";
        }

        // When no matching rows exist, the spinner gets no adapter and the WebView loads nothing.
        RealmResults<Meta> metaRealmResults = realm.where(Meta.class).contains(AppConstant.META_KEY, "device_setting_instruction", Case.INSENSITIVE).findAll().sort(AppConstant.META_VALUE);
        if (metaRealmResults != null && metaRealmResults.size() > 0) {
            ArrayList<device_vender> items = new ArrayList<>();
            int selectedIndex = 0;
            items.add(new device_vender(0, "Select Device Vendor"));
            for (int i = 0; i < metaRealmResults.size(); i++) {
                // Titles get a capitalized first letter, so a value "xyz" is shown as "Xyz", and
                // that title also becomes the page name.
                items.add(new device_vender(metaRealmResults.get(i).getMeta_id(), metaRealmResults.get(i).getMeta_value().substring(0, 1).toUpperCase() + metaRealmResults.get(i).getMeta_value().substring(1)));
                if (metaRealmResults.get(i).getMeta_value().toLowerCase().contains(getManufacturer)) {
                    // Offset by one for the placeholder at index 0; if several values contain the
                    // manufacturer name, the last one wins.
                    selectedIndex = i + 1;
                }
            }

            ArrayAdapter<device_vender> adp = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            vendorSpinner.setAdapter(adp);
            // Because the spinner reports its selection when laid out, this preselected entry also
            // decides the first page loaded.
            vendorSpinner.setSelection(selectedIndex);
            vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i > 0) {
                        // The current time in milliseconds makes each URL unique, so "Xyz" loads
                        // the Xyz.html page with a new "sec" query every time and no copy is
                        // reused.
                        String url = baseUrl + items.get(i).toString() + ".html?sec" + System.currentTimeMillis();
                        webView.loadUrl(url);
                    } else {
                        String url = "https://garage-vendor.example/pages/INSTALLATION";
                        webView.loadUrl(url);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        return RootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    /**
     * The spinner shows toString, so the title is both the visible text and the page name in the
     * URL; the id is stored but never read here.
     */
    private class device_vender {


        public int id;
        public String title;

        public device_vender(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }


}
