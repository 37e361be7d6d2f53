package com.calralor.model.mokobeacon_model;

/**
 * One iBeacon advertisement as parsed by BeaconInfoParseableImpl.
 */
public class BeaconInfo {
    public String name;
    public String mac;
    public int rssi;
    /**
     * Lower case, 8-4-4-4-12.
     */
    public String uuid;
    public int major;
    public int minor;
    /**
     * Transmit power level in dBm, e.g. -12; 0 when the advertisement carries none.
     */
    public int txPower;
    /**
     * Battery percentage from the beacon's service data.
     */
    public int batteryPower;
    /**
     * Hex of the three-axis bytes of the 0xFF01 service data; null when the beacon sends none.
     */
    public String threeAxis;
}
