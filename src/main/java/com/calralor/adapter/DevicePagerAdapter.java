/*
 * Backs a swipeable pager with one garage-control fragment per device. All fragments are created
 * up front in the constructor, in the same order as the device list, so page i belongs to device
 * i. callInitMqtt lets the host ask the fragment on a given page to load its control screen.
 */
package com.calralor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calralor.fragment.GarageOptionsFragment;
import com.calralor.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DevicePagerAdapter extends FragmentPagerAdapter {
    private List<Device> devices;
    private List<GarageOptionsFragment> manageGarageDoorFragments= new ArrayList<>();


    public DevicePagerAdapter(FragmentManager fm, List<Device> devices) {
        super(fm);
        this.devices=devices;
        for(Device device: devices){
            // Each fragment is built from the device's id and name at construction time; devices
            // added to the list later get no fragment.
            manageGarageDoorFragments.add(GarageOptionsFragment.newInstance(device.getId(),device.getDevice_name()));
        }
    }

    @Override
    public Fragment getItem(int i) {
        return manageGarageDoorFragments.get(i);
    }

    public void callInitMqtt(int i){
        // The only guard is that at least one page exists, so i must still be a valid page index.
        if(getCount()>0)
            manageGarageDoorFragments.get(i).loadGarageControlScreen();
    }

    @Override
    public int getCount() {
        // The page count is read from the device list while the fragments were built once, so the
        // two stay aligned only while that list is unchanged.
        return devices.size();
    }
}
