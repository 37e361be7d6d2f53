package com.calralor.model;

/**
 * A car's Bluetooth device or a BLE beacon offered for a vehicle assignment. type is "BL" for a
 * paired Bluetooth device (address = MAC, major and minor "0") and "BLE" for a beacon
 * (address = UUID).
 */
public class Bluetooth_Pojo {

    private String device_address;
    private String device_name;
    private String device_major;
    private String device_minor;
    private String device_type;

    public String getDevice_address() {
        return device_address;
    }

    public void setDevice_address(String device_address) {
        this.device_address = device_address;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_major() {
        return device_major;
    }

    public void setDevice_major(String device_major) {
        this.device_major = device_major;
    }

    public String getDevice_minor() {
        return device_minor;
    }

    public void setDevice_minor(String device_minor) {
        this.device_minor = device_minor;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
}
