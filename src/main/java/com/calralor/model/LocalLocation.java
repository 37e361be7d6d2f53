package com.calralor.model;

/**
 * One location fix taken while the user walks to learn the device's position. accuracy is the
 * fix's error radius in metres.
 */
public class LocalLocation {

    private final double lat;
    private final double log;
    private final double accuracy;

    public LocalLocation(double lat, double log, float accuracy) {
        this.lat = lat;
        this.log = log;
        this.accuracy = accuracy;
    }

    public double getLat() {
        return lat;
    }

    public double getLog() {
        return log;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
