/*
 * Serializable because BeaconParam, itself Serializable, holds one. Serializing a BeaconParam
 * fails if this class is not Serializable.
 */
package com.calralor.model.mokobeacon_model;

import java.io.Serializable;

/**
 * System information read from a connected beacon.
 */
public class BeaconDeviceInfo implements Serializable {
    public String firmname;
    public String deviceName;
    public String iBeaconDate;
    public String iBeaconMac;
    public String chipModel;
    public String hardwareVersion;
    public String firmwareVersion;
    public String softVersion;
    public String runtime;
}
