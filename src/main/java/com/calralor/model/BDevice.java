package com.calralor.model;

/**
 * A paired Bluetooth device as BluetoothDeviceListActivity lists it: name, MAC address and bond
 * state (BluetoothDevice.BOND_*).
 */
public class BDevice {

    private final String name;
    private final String address;
    private final int bondState;

    public BDevice(String name, String address, int bondState) {
        this.name = name;
        this.address = address;
        this.bondState = bondState;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
