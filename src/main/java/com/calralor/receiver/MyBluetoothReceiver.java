/*
 * Tracks Bluetooth ACL connections for a logged-in user. On connect, it looks up a stored
 * BeaconConfig whose uuid contains the device address. If one exists, it stops
 * CheckDistanceIntentService and starts the application's location service for that address. On
 * disconnect, it acts only when the device matches the address stored by Utils, clearing that
 * address and handing control back through checkBeaconStackToStartMainLocationService. A Realm
 * instance is opened for each broadcast and closed at the end of onReceive.
 */
package com.calralor.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.model.BeaconConfig;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.utility.Utils;

import io.realm.Case;
import io.realm.Realm;

public class MyBluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = MyBluetoothReceiver.class.getName();

    /**
     * Holds the Realm only for the length of one onReceive call.
     */
    private Realm realm;

    @Override
    public void onReceive(Context context, Intent intent) {


        // This returns before the Realm is opened, so there is nothing to close on this path.
        if(Utils.getLoginUser() == null){
            return;
        }


        // Opened on every broadcast and closed once the broadcast has been handled.
        realm = Realm.getDefaultInstance();


        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            try {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Utils.appendLog(context,TAG,"MyBluetoothReceiver:= BL connected....." + device.getAddress(),
                        AppConstant.COLOR_RED);

                // The match is a case-insensitive substring test. For example, a stored uuid in
                // upper case still matches the same address reported in lower case, and findFirst
                // takes the first of several matches.
                BeaconConfig config = realm.where(BeaconConfig.class).contains("uuid", device.getAddress(), Case.INSENSITIVE).findFirst();
                if(config != null){

                    Utils.appendLog(context,TAG,"MyBluetoothReceiver:= Registered, start tracking...",
                            AppConstant.COLOR_RED);

                    // CheckDistanceIntentService is stopped before the location service starts for
                    // the connected device.
                    context.stopService(new Intent(context, CheckDistanceIntentService.class));

                    ((MyApplication)context.getApplicationContext()).startLocationService(device.getAddress());



                }else{
                    Utils.appendLog(context,TAG,"MyBluetoothReceiver:= Unregistered VB",
                            AppConstant.COLOR_RED);
                }
            } catch (Exception e) {
                // Catching here lets execution reach realm.close below even when the lookup or
                // logging fails.
                e.printStackTrace();
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // BluetoothOnOffReceiver resets this value to an empty string when the adapter turns
            // off. No device address equals that, so the block below is skipped.
            String beaconAddressStoredInService = Utils.get_BLUETTOTH_CONNECTED(context);

            Utils.appendLog(context,TAG,"Bluetooth " + device.getAddress() + " disconnected. Location service bl address:=" + beaconAddressStoredInService,
                    AppConstant.COLOR_RED);

            // Only the device the location service is tracking triggers a shutdown. Other
            // disconnecting devices are only logged.
            if(beaconAddressStoredInService.equalsIgnoreCase(device.getAddress()) ){

                // The stored address is cleared first, then the location service is stopped, and
                // only then is the beacon stack checked to start the main location service.
                Utils.set_BLUETTOTH_CONNECTED(context,"");

                ((MyApplication)context.getApplicationContext()).stopLocationService();

                ((MyApplication)context.getApplicationContext()).checkBeaconStackToStartMainLocationService();



            }
        }
        // This runs for both actions and for any other action, closing the instance opened above.
        realm.close();
    }
}
