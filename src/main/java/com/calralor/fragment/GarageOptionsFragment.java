/*
 * Shows a floating action menu of screens for one garage device and swaps the chosen screen into a
 * child frame. The device id and name arrive as arguments set by newInstance. onCreateView looks
 * the device up in Realm and picks which menu entries appear. An owned device gets all seven
 * entries, a shared device gets three or four, and an unknown device gets only the first two.
 * Tapping a label or an icon passes the item's label to clickedMenuItem, which matches it against
 * string resources and replaces the child fragment. loadGarageControlScreen opens the control
 * screen without a tap.
 */
package com.calralor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.utility.SessionManagement;
import com.wangjie.androidbucket.utils.ABTextUtil;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class GarageOptionsFragment extends Fragment implements RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener {

    private RapidFloatingActionButton rfaButton;
    private RapidFloatingActionLayout rfaLayout;
    private RapidFloatingActionHelper rfabHelper;
    /**
     * Static, so one reference is shared by every instance; it holds whichever child screen was
     * created last.
     */
    public static Fragment fragment;
    public Device device;

    public GarageOptionsFragment() {

    }


    /**
     * The only shown path that sets the arguments onCreateView and loadGarageControlScreen read,
     * so creating the fragment any other way leaves getArguments() null.
     */
    public static GarageOptionsFragment newInstance(String deviceId, String deviceName) {
        GarageOptionsFragment fragment = new GarageOptionsFragment();
        Bundle args = new Bundle();
        args.putString("device_id", deviceId);
        args.putString("device_name", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * items holds all seven possible entries; newItems is the subset actually shown for this
     * device.
     */
    List<RFACLabelItem> items;
    List<RFACLabelItem> newItems;
    private Realm realm;
    private String deviceId, deviceName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_pager_fragement, container, false);
        realm = Realm.getDefaultInstance();
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");
        // Id comparison ignores case; a null result means no device entries are added beyond the
        // first two.
        device = realm.where(Device.class).equalTo("id", deviceId, Case.INSENSITIVE).findFirst();
        // get rfa button and rfa content
        rfaLayout = view.findViewById(R.id.label_list_sample_rfal);
        rfaButton = view.findViewById(R.id.label_list_sample_rfab);

        // build list menu items
        RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(getActivity());
        rfaContent.setOnRapidFloatingActionContentLabelListListener(this);
        items = new ArrayList<>();
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.garage_control))
                .setResId(R.drawable.ic_stat_notification)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(0)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.my_notifications))
                .setResId(R.drawable.nav_notification)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(1)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.car_garage_assignment_list))
                .setResId(R.drawable.ic_add_car)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(2)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.share_device))
                .setResId(R.drawable.ic_share)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(3)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.firmware_update))
                .setResId(R.drawable.ic_update)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(4)
        );

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.active_night_mode))
                .setResId(R.drawable.ic_night_mode)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(5)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.door_history))
                .setResId(R.drawable.ic_history)
                .setIconNormalColor(getResources().getColor(R.color.colorPrimaryDark))
                .setIconPressedColor(getResources().getColor(R.color.colorPrimary))
                .setLabelColor(getResources().getColor(R.color.colorPrimary))
                .setWrapper(6)
        );

        // The first two entries are shown for every device, including one not found in Realm.
        newItems = new ArrayList<>();
        newItems.add(items.get(0));//Garage Control
        newItems.add(items.get(1));//My Notifications

        // A device that is not shared gets all seven entries, in list order.
        if (device != null && device.isIs_shared_device() == false) {
            newItems.add(items.get(2));//Assign Car
            newItems.add(items.get(3));//Share Device
            newItems.add(items.get(4));//Firmware Update
            newItems.add(items.get(5));//Night Mode
            newItems.add(items.get(6));//History
        }
        // A shared device gets Assign Car and History only; for example, with a history meta value
        // of "0" the menu ends up as Garage Control, My Notifications and Assign Car.
        if (device != null && device.isIs_shared_device() == true) {
            newItems.add(items.get(2));//Assign Car
            newItems.add(items.get(6));//History

            // The meta key is the history prefix followed by the device id, so the setting is per
            // device; with no matching row, History stays visible.
            Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.HISTORY + device.getId()).findFirst();

            if (meta != null) {
                if (meta.getMeta_value().equalsIgnoreCase("0")) {
                    // Removes by object, which works because the same instance from items was
                    // added to newItems above.
                    newItems.remove(items.get(6));//History
                }
            }
        }

        rfaContent
                .setItems(newItems)
                .setIconShadowRadius(ABTextUtil.dip2px(getActivity(), 3.0F))
                .setIconShadowColor(getResources().getColor(R.color.grey_999999));

        // The built helper links layout, button and content, and is kept so the click callbacks
        // can close the menu.
        rfabHelper = new RapidFloatingActionHelper(
                getActivity(),
                rfaLayout,
                rfaButton,
                rfaContent
        ).build();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    public void clickedMenuItem(String menuItem) {
        // Does nothing once the fragment is detached, since getString and the child fragment
        // manager need it attached.
        if (!isAdded()) {
            return;
        } else {
            try {
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                // Labels are compared ignoring case against the string resources, so each menu
                // label must match its resource text; an unmatched label leaves the frame
                // unchanged.
                if (getString(R.string.garage_control).equalsIgnoreCase(menuItem)) {
                    fragment = ManageGarageDoorFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    // This commit is allowed after state is saved, so the change can be lost if
                    // the activity is later restored.
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.my_notifications).equalsIgnoreCase(menuItem)) {
                    fragment = NotificationSettingDeviceWiseFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.car_garage_assignment_list).equalsIgnoreCase(menuItem)) {
                    fragment = CarAndGarageListingFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.share_device).equalsIgnoreCase(menuItem)) {
                    fragment = ShareDeviceFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.firmware_update).equalsIgnoreCase(menuItem)) {
                    fragment = UpdateVersionFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.active_night_mode).equalsIgnoreCase(menuItem)) {
                    fragment = NightModeConfigFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                } else if (getString(R.string.door_history).equalsIgnoreCase(menuItem)) {
                    fragment = HistoryFragment.newInstance(deviceId, deviceName);
                    trans.replace(R.id.frame, fragment);
                    trans.commitAllowingStateLoss();
                }
            } catch (Exception ex) {

            }

        }


    }

    @Override
    public void onRFACItemLabelClick(int position, RFACLabelItem item) {
        clickedMenuItem(item.getLabel());
        // Closes the open menu after navigating; icon clicks below behave the same way.
        rfabHelper.toggleContent();
    }

    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem item) {
        clickedMenuItem(item.getLabel());
        rfabHelper.toggleContent();
    }

    /**
     * Does nothing when not attached to an activity; otherwise it stores this device as the last
     * visited one in the session, then shows the garage control screen.
     */
    public void loadGarageControlScreen() {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            deviceId = getArguments().getString("device_id");
            deviceName = getArguments().getString("device_name");
            SessionManagement.setStringValue(activity, "last_visited_device_id", deviceId);
            clickedMenuItem(getString(R.string.garage_control));

        }
    }

}
