/*
 * Reacts to changes in the Bluetooth adapter's power state. It first checks airplane mode and
 * warns the user if it is on. When the adapter has finished turning on or off, it posts the new
 * state on the global event bus, logs it, and restarts beacon scanning through the application
 * object. Turning off also clears the stored connected-beacon address and stops
 * CheckDistanceIntentService.
 */
package com.calralor.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.NotificationService;
import com.calralor.utility.Utils;

public class BluetoothOnOffReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothOnOffReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            // Warn the user when airplane mode is on.
            try{
                // The check is wrapped in its own try block, so if it fails the error is only
                // logged and the state handling below still runs.
                boolean isAirPlaneOn = Utils.isAirplaneModeOn(context);

                if(isAirPlaneOn){
                    Utils.appendLog(context, TAG,"Airplane mode is on",
                            AppConstant.COLOR_RED);

                    NotificationService.showNotificationClearOld(context,"Warning", "If Tailwind app is in kill mode. Reopen your app when Airplane mode off." );
                }
            }catch (Exception e){
                Utils.appendLog(context,TAG,"Airplane mode check=" + e.toString(),
                        AppConstant.COLOR_RED);
            }


            // The default of -1 matches no case. A missing extra is therefore ignored, as are the
            // intermediate TURNING_ON and TURNING_OFF states.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {

                case BluetoothAdapter.STATE_ON:

                    // Bus subscribers receive true here and false in the STATE_OFF branch.
                    Events.BluetoothOnOff onOff = new Events.BluetoothOnOff(true);
                    GlobalBus.getBus().post(onOff);

                    Utils.appendLog(context, TAG,"Bluetooth On",
                            AppConstant.COLOR_RED);

                    ((MyApplication)context.getApplicationContext()).stopMonitoring();
                    ((MyApplication)context.getApplicationContext()).restartBeaconScanning();

                    break;
                case BluetoothAdapter.STATE_OFF:


                    Events.BluetoothOnOff onOff1 = new Events.BluetoothOnOff(false);
                    GlobalBus.getBus().post(onOff1);

                    // MyBluetoothReceiver compares disconnecting devices against this stored
                    // address. Once it is empty, no later disconnect matches it.
                    Utils.set_BLUETTOTH_CONNECTED(context,"");

                    Utils.appendLog(context, TAG,"Bluetooth Off := Location service will be destroyed",
                            AppConstant.COLOR_RED);

                    // Stopping a service that is not running has no effect, so this is harmless
                    // when nothing was started.
                    context.stopService(new Intent(context, CheckDistanceIntentService.class));


                    ((MyApplication)context.getApplicationContext()).stopMonitoring();
                    ((MyApplication)context.getApplicationContext()).restartBeaconScanning();

                    // Both branches call stopMonitoring before restartBeaconScanning, so scanning
                    // starts again from a stopped state.
                    break;
            }
        }

    }
}
