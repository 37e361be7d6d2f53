/*
 * Permission callback that, once granted, opens NewSensorSettingUpdateActivity with the activity's
 * GlobalUUID if Bluetooth and location are on, and otherwise shows a popup asking to enable
 * Bluetooth.
 */
package com.calralor.activities;

import android.content.Context;
import android.content.Intent;

import com.calralor.R;
import com.calralor.activities.new_process.NewSensorSettingUpdateActivity;
import com.calralor.utility.Utils;
import com.nabinbhandari.android.permissions.PermissionHandler;

import java.util.ArrayList;

class SensorSettingPermissionHandler extends PermissionHandler {
    CarAndGarageAssignmentActivity activity;

    @Override
    public void onGranted() {
    String myMsg = Utils.checkBlutoothAndLocationIsEnable(activity.getActivity());
                // An empty message means both checks passed.
                if (myMsg.equalsIgnoreCase("")) {
        Intent i = new Intent(activity.getActivity(), NewSensorSettingUpdateActivity.class);
                i.putExtra("UUID", activity.GlobalUUID);
                activity.startActivity(i);
                }else{
                Utils.showSingleButtonPopupWindow(activity.getActivity(), activity.getString(R.string.enable_bluetooth));
                }
    }

    @Override
    public void onDenied(final Context context, ArrayList<String> deniedPermissions) {
    }
}
