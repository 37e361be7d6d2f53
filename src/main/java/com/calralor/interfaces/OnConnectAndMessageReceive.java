/*
 * Callback for Paho MQTT client events: connection made, failure with its cause, and each arriving
 * message.
 */
package com.calralor.interfaces;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface OnConnectAndMessageReceive {

    void onConnected();

    void onFailure(Throwable throwable);

    void onMessageArrived(String s, MqttMessage mqttMessage);
}
