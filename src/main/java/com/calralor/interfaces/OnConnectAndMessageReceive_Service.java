/*
 * Declares the same three MQTT callbacks as OnConnectAndMessageReceive as a separate type; neither
 * interface extends the other.
 */
package com.calralor.interfaces;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface OnConnectAndMessageReceive_Service {

    void onConnected();

    void onFailure(Throwable throwable);

    void onMessageArrived(String s, MqttMessage mqttMessage);
}
