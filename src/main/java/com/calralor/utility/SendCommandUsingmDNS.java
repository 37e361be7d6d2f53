/*
 * Sends one command to a device over HTTP at a host address given by the caller, and passes the
 * reply to the rest of the app as a bus event. All the work starts in the constructor. It skips
 * the request when no Wi-Fi SSID is reported, builds a Retrofit service for the host, and
 * authenticates the call with the first ten characters of Utils.MD5_Hash of the device's stored
 * key. It then enqueues the call. A 200 reply is wrapped in an MqttMessage and posted on
 * GlobalBus, labelled with a string built from a resource and the device name.
 */
package com.calralor.utility;

import android.content.Context;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.fragment.DeviceSettingsFragment;
import com.calralor.ws.helper.ApiClient;
import com.calralor.ws.helper.RestInterface;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendCommandUsingmDNS {
    private static final String TAG = "SendCommandUsingmDNS";

    public SendCommandUsingmDNS(Context context, String deviceName, final String _host, final String _command, final String _value) {
        try {


            // An empty SSID is taken to mean there is no Wi-Fi connection, so the method returns
            // before any request is built.
            if (Utils.getConnectionSSID(context).equalsIgnoreCase("")) {
                Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + "=== No WIFI detected, mDNS request ignore ===", AppConstant.COLOR_RED);
                return;
            }

            Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + deviceName + "," + _host + "," + _command + "," + _value, AppConstant.COLOR_RED);
            RestInterface apiService = ApiClient.getClientFormDNS(_host).create(RestInterface.class);
            // The key lookup needs deviceName to be present in
            // DeviceSettingsFragment.deviceDetailAPIResponse. If it is not, the exception is
            // caught and logged below.
            Call<String> call = apiService.callAPISendCommandmUsingDNS(_command, _value, Utils.MD5_Hash(DeviceSettingsFragment.deviceDetailAPIResponse.get(deviceName).getDevice_key()).substring(0, 10));
            // For "status", the status endpoint replaces the command call and takes no value, so
            // _value is ignored.
            if (_command.equalsIgnoreCase("status")) {
                call = apiService.callAPIGetStatusUsingDNS(_command, Utils.MD5_Hash(DeviceSettingsFragment.deviceDetailAPIResponse.get(deviceName).getDevice_key()).substring(0, 10));
            }
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is processed. Any other code is only logged.
                    if (response.code() == 200) {
                        Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + response.code() + "," + response.body().toString(), AppConstant.COLOR_RED);


                        MqttMessage msg = new MqttMessage();
                        msg.setPayload(response.body().getBytes());

                        // A command reply and a status reply use different resource strings, so
                        // receivers can tell a command result from an initial state fetch.
                        if (_command.equalsIgnoreCase("cmd")) {


                            Events.MessageReceived messageReceived = new Events.MessageReceived(context.getString(R.string.device_status, deviceName), msg);
                            GlobalBus.getBus().post(messageReceived);
                        } else if (_command.equalsIgnoreCase("status")) {


                            Events.MessageReceived messageReceived = new Events.MessageReceived(context.getString(R.string.device_status_initial, deviceName), msg);
                            GlobalBus.getBus().post(messageReceived);
                        } else {
                            Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + "Else called", AppConstant.COLOR_RED);
                        }
                    } else {
                        Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + response.code(), AppConstant.COLOR_RED);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + t.toString(), AppConstant.COLOR_RED);
                }
            });
        } catch (Exception e) {
            // This only catches failures that happen while building or enqueuing the call. Network
            // errors arrive later through onFailure.
            Utils.appendLog(context, TAG, "SendCommandUsingmDNS:=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }
}
