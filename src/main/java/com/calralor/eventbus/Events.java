/*
 * Groups small value classes that each carry one piece of state, such as a connectivity flag, a
 * received MQTT message, an error, a beacon region or a pair of activity codes. Each class takes
 * its values in the constructor and exposes only getters, so an instance's content stays fixed
 * once built. Nothing here sends or receives these objects; that happens wherever they are
 * constructed and read.
 */
package com.calralor.eventbus;

import org.altbeacon.beacon.Region;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Container only: the nested classes are static, so they are built without an Events instance,
 * e.g. new Events.BluetoothOnOff(true).
 */
public class Events {
    public static class BluetoothOnOff {
        private boolean isBluetoothOn;

        public BluetoothOnOff(boolean isBluetoothOn) {
            this.isBluetoothOn = isBluetoothOn;
        }

        public boolean getBluetoothStatus() {
            return isBluetoothOn;
        }
    }


    public static class WiFiConnectionState {
        private boolean isWiFiConnected;

        public WiFiConnectionState(boolean isWiFiConnected) {
            this.isWiFiConnected = isWiFiConnected;
        }

        public boolean getWiFiStatus() {
            return isWiFiConnected;
        }
    }


    public static class GlobalSet {
        private boolean isGlobalSet;

        public GlobalSet(boolean isGlobalSet) {
            this.isGlobalSet = isGlobalSet;
        }

        public boolean isGlobalSet() {
            return isGlobalSet;
        }
    }


    public static class AppStatus {
        private boolean isAppInBackground;

        public AppStatus(boolean isAppInBackground) {
            this.isAppInBackground = isAppInBackground;
        }

        public boolean isAppInBackground() {
            return isAppInBackground;
        }
    }

    public static class MessageReceived {
        /**
         * Both are kept as strings; the payload is converted once at construction rather than
         * keeping the MqttMessage itself.
         */
        private String message, topic;

        public MessageReceived(String topic, MqttMessage message) {
            this.topic = topic;
            // new String(byte[]) decodes the payload bytes with the platform default charset; a
            // null message throws a NullPointerException here before the event exists.
            this.message = new String(message.getPayload());
        }

        public String getMessage() {
            return message;
        }

        public String getTopic() {
            return topic;
        }
    }

    public static class OnFailure {
        private Throwable exception;

        public OnFailure(Throwable throwable) {
            this.exception = throwable;
        }

        /**
         * Despite its name this is a plain getter returning the Throwable given to the
         * constructor, which may be null.
         */
        public Throwable onFailure() {
            return exception;
        }
    }

    public static class OnConnected {
        private boolean onConnected;

        public OnConnected(boolean onConnected) {
            this.onConnected = onConnected;
        }

        public boolean onConnected() {
            return onConnected;
        }
    }

    public static class OnDeliveryCompleted {
        private boolean onDeliveryCompleted;

        public OnDeliveryCompleted(boolean onDeliveryCompleted) {
            this.onDeliveryCompleted = onDeliveryCompleted;
        }

        public boolean isOnDeliveryCompleted() {
            return onDeliveryCompleted;
        }
    }


    /**
     * Holds the Region passed in; getDidEnter returns that same reference, and OnDidExit below
     * does the same for exits.
     */
    public static class OnDidEnter {
        private Region region;

        public OnDidEnter(Region region) {
            this.region = region;
        }

        public Region getDidEnter() {
            return region;
        }
    }

    public static class OnDidExit {
        private Region region;

        public OnDidExit(Region region) {
            this.region = region;
        }

        public Region getDidExit() {
            return region;
        }
    }


    public static class FragmentBack {
        private String address;

        public FragmentBack(String address) {
            this.address = address;
        }

        /**
         * Returns the address string given to the constructor; there is no separate message field.
         */
        public String getMessage() {
            return address;
        }
    }

    public static class onActivityDetection {
        /**
         * Stored exactly as given with no range check, so whoever builds and reads these must
         * agree on the codes.
         */
        private int activityType, transitionType;

        public onActivityDetection(int activityType, int transitionType) {
            this.activityType = activityType;
            this.transitionType = transitionType;
        }

        public int getActivityType() {
            return activityType;
        }

        public int getTransitionType() {
            return transitionType;
        }
    }
}
