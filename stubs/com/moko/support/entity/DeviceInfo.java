package com.moko.support.entity;

import java.io.Serializable;

/**
 * Stands in for the MOKO beacon SDK's DeviceInfo: one advertisement seen by the scan.
 */
public class DeviceInfo implements Serializable {
    public String name;
    public String mac;
    public int rssi;
    /**
     * The raw advertisement and scan response, as lowercase hex.
     */
    public String scanRecord;
}
