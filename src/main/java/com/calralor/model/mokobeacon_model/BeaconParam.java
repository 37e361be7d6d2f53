package com.calralor.model.mokobeacon_model;

import java.io.Serializable;

/**
 * The parameters read from a connected beacon, passed on as EXTRA_KEY_DEVICE_PARAM. Numbers are
 * kept as decimal strings.
 */
public class BeaconParam implements Serializable {
    public String battery;
    public String uuid;
    public String major;
    public String minor;
    public String measurePower;
    public String transmission;
    public String broadcastingInterval;
    public String serialID;
    public String iBeaconMAC;
    public String iBeaconName;
    public String connectionMode;
    public String password;
    public String threeAxis;
    public BeaconDeviceInfo beaconInfo;
}
