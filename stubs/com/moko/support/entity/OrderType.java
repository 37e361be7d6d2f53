package com.moko.support.entity;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stands in for the MOKO beacon SDK's OrderType: each value names the GATT characteristic of the
 * beacon that the order reads or writes (battery and device information services, and the
 * beacon's own 0xFF00 parameter service).
 */
public enum OrderType implements Serializable {
    battery("2a19"),
    softVersion("2a28"),
    firmname("2a29"),
    devicename("2a24"),
    iBeaconDate("2a25"),
    hardwareVersion("2a27"),
    firmwareVersion("2a26"),
    // Commands written here are answered by a notification of the same characteristic.
    writeAndNotify("ffe0"),
    iBeaconUuid("ff01"),
    major("ff02"),
    minor("ff03"),
    measurePower("ff04"),
    transmission("ff05"),
    // The password write is answered by a notification: 00 accepted, anything else refused.
    changePassword("ff06"),
    broadcastingInterval("ff07"),
    serialID("ff08"),
    iBeaconName("ff09"),
    iBeaconMac("ff0c"),
    connectionMode("ff0e");

    private final UUID uuid;

    OrderType(String shortUuid) {
        this.uuid = UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public UUID getUuid() {
        return uuid;
    }
}
