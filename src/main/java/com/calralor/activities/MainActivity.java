/*
 * Shows one pager page per stored device for the logged-in user, with a row of dots below it. It
 * reads the saved device id, loads that device and then every other stored device from the local
 * Realm database, and finishes when that list is empty. A deep link from the launch extras, or
 * from the saved bundle after recreation, is opened as a view intent before the pager is built.
 * Each page selection, including the first one posted after setup, calls the adapter's
 * callInitMqtt for that position and moves the selected dot.
 */
package com.calralor.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.DevicePagerAdapter;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = MainActivity.class.getName();
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION_ENABLED = 11;
    private ViewPager idVpDevices;
    private DevicePagerAdapter adapterViewPager;
    private LinearLayout idPageIndicatorContainer;
    public static Fragment fragment;
    private String deviceId;
    private Realm realm;
    ViewPager.OnPageChangeListener pageChangeListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opened here and closed in onDestroy; getAllDevices queries this instance.
        realm = Realm.getDefaultInstance();
        User user = Utils.getLoginUser();
        // finish() only schedules the close. onCreate keeps running below, with deviceId left
        // null.
        if (user == null) {
            finish();
            Toast.makeText(getApplicationContext(), "Please login again.", Toast.LENGTH_LONG).show();
        } else {

            deviceId = SessionManagement.getStringValue(getApplicationContext(), "device_id", null);
        }

        String deepLinkUrl = null;

        try {
            // On first launch the link comes from the intent extras. After recreation it is read
            // back from the saved bundle under the same key.
            if (savedInstanceState == null) {

                if (getIntent().getExtras() != null) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        deepLinkUrl = bundle.getString("deepLink");
                    }
                }
            } else {
                deepLinkUrl = (String) savedInstanceState.getSerializable("deepLink");
            }

            if (deepLinkUrl != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));
                startActivity(intent1);
            }
        } catch (Exception e) {
            // A failure while reading or opening the link is only logged, and the device pager is
            // still built.
            Utils.appendLog(getActivity(), TAG, "MainActivity onCreate FCM catch:" + e.toString(), AppConstant.COLOR_RED);

        }
        // The saved device comes first and the others follow it, so position 0 is the user's own
        // device.
        List<Device> devices = getAllDevices(deviceId);
        if (devices.size() > 0) {

            idPageIndicatorContainer = findViewById(R.id.idPageIndicatorContainer);
            idVpDevices = findViewById(R.id.idVpDevices);
            // The limit equals the device count, so every page stays alive while swiping; for
            // example, 3 devices keep 3 off-screen pages.
            idVpDevices.setOffscreenPageLimit(devices.size());


            // Added before the adapter is set. The post below calls onPageSelected by hand for the
            // starting page.
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    adapterViewPager.callInitMqtt(position);
                    setSelectionPage(idPageIndicatorContainer, position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };

            idVpDevices.addOnPageChangeListener(pageChangeListener);

            adapterViewPager = new DevicePagerAdapter(getSupportFragmentManager(), devices);

            idVpDevices.setAdapter(adapterViewPager);

            // One dot is inflated per device in page order, so container child i belongs to page
            // i.
            addPageIndicator(idPageIndicatorContainer, devices.size());

            // Posted so it runs after onCreate returns, once the adapter and the dots are in
            // place.
            idVpDevices.post(new Runnable() {
                @Override
                public void run() {
                    pageChangeListener.onPageSelected(idVpDevices.getCurrentItem());
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
    }

    public Activity getActivity() {
        return this;
    }

    public List<Device> getAllDevices(String deviceId) {
        List<Device> devices = new ArrayList<>();
        // When no stored device matches the id, the result is an empty list and onCreate finishes.
        Device device = realm.where(Device.class).equalTo("id", deviceId).findFirst();
        if (device != null) {
            devices.add(device);
            // The other devices are added only when the saved device was found.
            List<Device> sharedDevices = realm.where(Device.class).notEqualTo("id", deviceId).findAll();
            if (sharedDevices != null && sharedDevices.size() > 0)
                devices.addAll(sharedDevices);
        }
        return devices;
    }

    /**
     * Selects only the dot at position and clears the others. A position past the last child
     * selects none.
     */
    public void setSelectionPage(LinearLayout tabStrip, int position) {
        for (int i = 0, count = tabStrip.getChildCount(); i < count; i++) {
            if (i == position) {
                tabStrip.getChildAt(i).setSelected(true);
            } else {
                tabStrip.getChildAt(i).setSelected(false);

            }
        }
    }

    public void addPageIndicator(LinearLayout tabStrip, int size) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < size; i++) {
            // Passing tabStrip as the root attaches each inflated dot to it, so no addView call is
            // needed.
            inflater.inflate(R.layout.page_indicator, tabStrip);
        }
    }
}
