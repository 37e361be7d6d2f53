/*
 * Keeps one MQTT client over SSL for the stored user and relays its traffic to the rest of the
 * app. The first getInstance call builds it: the constructor reads the first User from Realm and,
 * if one exists, calls connectMQTT, which sets login options, installs a callback and connects.
 * After each connect or automatic reconnect, subscribeTopics subscribes three topics for every
 * Device stored in Realm. Incoming messages, connection results, lost connections and completed
 * deliveries are posted on GlobalBus. Messages for the widget's device, and each successful
 * connect, are also broadcast to DoorControlAppWidget. disconnect ends the connection but keeps
 * the instance and its client.
 */
package com.calralor.ws.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.app_widget.DoorControlAppWidget;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class SingletonMQTTObject {

    /**
     * This holds the application context, never the caller's, so the singleton does not keep an
     * Activity alive.
     */
    public Context context;
    /**
     * This is the first User found in Realm at construction. The field is not refreshed later;
     * connectMQTT takes its user as a parameter instead.
     */
    private User user;
    /**
     * The Realm instance is opened once in the constructor and reused by every subscribeTopics
     * call.
     */
    private Realm realm;

    private static final String TAG = "SingletonMQTTObject";

    /**
     * volatile makes the double-checked locking in getInstance work, so no thread sees a partly
     * built instance.
     */
    private static volatile SingletonMQTTObject instance=null;

    public MqttAndroidClient client;


    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static SingletonMQTTObject getInstance(Context context){
        if(instance==null){
            synchronized(SingletonMQTTObject.class){
                if(instance==null){
                    instance=new SingletonMQTTObject(context);
                }
            }
        }
        return instance;
    }

    private SingletonMQTTObject(Context context){
        this.context = context.getApplicationContext();
        realm = Realm.getDefaultInstance();
        // findFirst returns null when no User is stored. In that case no connection is made, and a
        // caller must later call connectMQTT itself.
        user = realm.where(User.class).findFirst();

        // The client is created once per instance with MyApplication.clientID, so each connect
        // reuses that client id.
        client = new MqttAndroidClient(this.context, "ssl://broker.example:444", MyApplication.clientID);

        if (user != null){
            connectMQTT(user);
        }else {
            Log.e(TAG, "==============Invalid user details=================");
        }

    }

    /**
     * Connect Mqtt for App Connection.
     *
     */
    public void connectMQTT(User user1) {

        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session makes the broker drop subscriptions at every new connection. That is why
        // connectComplete resubscribes after automatic reconnects.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setUserName(user1.getEmail());
        // The password must not be null. This line runs before the try block, so an exception here
        // reaches the caller, including the constructor.
        options.setPassword(user1.getPassword().toCharArray());
        options.setSocketFactory(Utils.getSSLContext().getSocketFactory());

        // setCallback replaces any earlier callback, so calling connectMQTT again rebinds the
        // handlers instead of adding more.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                // In MqttCallbackExtended, b is the reconnect flag and s is the server URI.
                // Subscribing here covers reconnects that do not pass through the connect
                // listener.
                Log.e(TAG, "connectComplete =>" + b);
                try {
                    subscribeTopics();
                } catch (Exception e) {
                    Utils.appendLog(context, TAG, "connectComplete catchhhhhhhhhhhh =>" + e.toString(), AppConstant.COLOR_RED);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // A lost connection is posted as the same OnFailure event used for a failed
                // connect, so subscribers cannot tell the two apart by type.
                Events.OnFailure error = new Events.OnFailure(cause);
                GlobalBus.getBus().post(error);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                try {
                    // The payload bytes are decoded with the platform default charset.
                    Log.e(TAG, "AppCls Msg Arrived " + topic + " => " + new String(message.getPayload()));
                    Events.MessageReceived event = new Events.MessageReceived(topic, message);
                    // Every message reaches the bus first, whatever the widget step below does.
                    GlobalBus.getBus().post(event);

                    try {
                        Device widgetDevice = Utils.getWidgetDevice(context);
                        // This is a substring match, so a widget device id "12" also matches the
                        // topic "123status".
                        if (widgetDevice != null && widgetDevice.getId() != null && topic.contains(widgetDevice.getId())) {
                            Intent intent = new Intent(context, DoorControlAppWidget.class);
                            intent.putExtra("topic", topic);
                            intent.putExtra("payload", new String(message.getPayload()));

                            // The widget tells incoming messages ("command_rec") apart from
                            // connect notices ("command_9") by the intent action.
                            intent.setAction("command_rec");
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Widget Broadcast catchhhhhhhhh => " + e.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "AppCls messageArrived catch => " + e.toString());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                try {
                    // An OnDeliveryCompleted(true) is posted for each publish the client reports
                    // as delivered.
                    Events.OnDeliveryCompleted fail = new Events.OnDeliveryCompleted(true);
                    GlobalBus.getBus().post(fail);
                } catch (Exception e) {
                    Log.e(TAG, "AppCls deliveryComplete catch => " + e.toString());
                }
            }
        });

        try {
            // If the client is already connected, this only resubscribes, so repeated calls do not
            // open a second connection.
            if (!client.isConnected()) {

                client.connect(options, null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        // After a first connect, connectComplete may also subscribe. Subscribing
                        // to the same topic again replaces the existing subscription at the broker
                        // rather than adding one.
                        subscribeTopics();
                        Log.e(TAG, "Connected MQTT");
                        Events.OnConnected connected = new Events.OnConnected(true);
                        GlobalBus.getBus().post(connected);

                        try {
                            // Connect success is broadcast to the widget only when a widget device
                            // is configured.
                            if (Utils.getWidgetDevice(context) != null ) {
                                Intent intent = new Intent(context, DoorControlAppWidget.class);
                                intent.setAction("command_9");
                                context.sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            Utils.appendLog(context, TAG, "onSuccess Widget Broadcast catchhhhhhhhh", AppConstant.COLOR_RED);
                        }

                    }

                    @Override
                    public void onFailure(IMqttToken arg0, Throwable arg1) {
                        try {
                            Utils.appendLog(context, TAG, "Failure " + arg1.toString(), AppConstant.COLOR_RED);
                            // arg1 is the failure cause, forwarded to the bus as is.
                            Events.OnFailure error = new Events.OnFailure(arg1);
                            GlobalBus.getBus().post(error);
                        } catch (Exception e) {
                            Utils.appendLog(context, TAG, "onFailure =>" + e.toString(), AppConstant.COLOR_RED);
                        }
                    }
                });
            } else {
                subscribeTopics();
            }
        } catch (Exception e) {
            // This catches exceptions thrown while starting the connect, such as MqttException.
            // Asynchronous failures arrive in onFailure instead.
            Utils.appendLog(context, TAG, "AppBack =>" + e.toString(), AppConstant.COLOR_RED);
        }
    }

    /**
     * Method to subscribe all topic.
     *
     */
    public void subscribeTopics() {
        // Duration is measured in nanoseconds and logged in milliseconds by integer division; for
        // example, 2,500,000 ns logs as 2.
        long startTime = System.nanoTime();
        try {
            // This takes every Device in Realm, not just those of a particular user.
            RealmResults<Device> deviceRealmResults = realm.where(Device.class).findAll();
            List<String> listTopics = new ArrayList<>(deviceRealmResults.size());
            for (Device realmObj : deviceRealmResults) {
                listTopics.add(realmObj.getId());
            }

            // When the client is not connected, nothing is subscribed or logged; the connect
            // callbacks call this method again once the client is connected.
            if (client != null && client.isConnected()) {
                for (String strTopic : listTopics) {
                    // Suffixes are appended directly to the id, so id "ABC" gives "ABCstatus",
                    // "ABCstatus_initial" and "ABCm2m", all at QoS 0.
                    client.subscribe(strTopic + "status", 0);
                    client.subscribe(strTopic + "status_initial", 0);
                    client.subscribe(strTopic + "m2m", 0);
                }

                // The id list is wrapped in an array and passed to Arrays.asList, so the log shows
                // it nested, such as [[id1, id2]].
                Object[] objArray = new Object[]{listTopics};
                Utils.appendLog(context, TAG, "subscribeTopics All subscribed status,initial,m2m =>" +
                        String.valueOf(Arrays.asList(objArray)), AppConstant.COLOR_BLUE);
            }
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "subscribeTopics Catch " + e.toString(), AppConstant.COLOR_BLUE);
        }
        long endTime = System.nanoTime();

        long duration = endTime - startTime;

        Log.e(TAG, "Execution Time: " + duration / 1000000);
    }

    /**
     * Disconnect mqtt.
     *
     */
    public void disconnect() {
        try {
            if (client != null && client.isConnected()) {
                // The disconnect is asynchronous and its callback only logs. The client and
                // instance stay in place, so connectMQTT can connect again later.
                client.disconnect().setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Utils.appendLog(context, TAG, TAG + "Successfully disconnected", AppConstant.COLOR_RED);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Utils.appendLog(context, TAG, TAG + "Failed to disconnected " + exception.toString(), AppConstant.COLOR_RED);
                    }
                });
            }
        } catch (Exception e) {
            Utils.appendLog(context, TAG, TAG + TAG + "Failed to disconnect catch=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }
}
