package com.calralor.utility;

import com.calralor.model.mokobeacon_model.BeaconInfo;
import com.moko.support.entity.DeviceInfo;
import com.moko.support.utils.MokoUtils;

import java.util.Arrays;

/**
 * Reads a sensor beacon out of a scanned advertisement. It needs both the iBeacon manufacturer
 * data (UUID, major, minor) and the beacon's 0xFF00 or 0xFF01 service data (battery first, and
 * for 0xFF01 three-axis data in the last six bytes); the transmit power level comes from its own
 * field when present. Any other advertisement gives null.
 */
public class BeaconInfoParseableImpl {

    public BeaconInfo parseDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo.scanRecord == null || deviceInfo.scanRecord.isEmpty())
            return null;
        byte[] record = MokoUtils.hex2bytes(deviceInfo.scanRecord);
        byte[] iBeacon = null;
        byte[] serviceData = null;
        int serviceUuid = 0;
        int txPower = 0;
        // Each field is a length byte, a type byte and length - 1 bytes of data. A zero length
        // ends the advertisement and the padding after it.
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + length >= record.length)
                break;
            int type = record[i + 1] & 0xff;
            byte[] data = Arrays.copyOfRange(record, i + 2, i + 1 + length);
            if (type == 0xff && data.length >= 25 && data[2] == 0x02 && data[3] == 0x15) {
                // Company id (2 bytes), 0x02 0x15, UUID (16), major (2), minor (2), measured power.
                iBeacon = data;
            } else if (type == 0x16 && data.length >= 3) {
                // 16-bit service data: the UUID comes little endian.
                int uuid = (data[0] & 0xff) | (data[1] & 0xff) << 8;
                if (uuid == 0xff00 || uuid == 0xff01) {
                    serviceUuid = uuid;
                    serviceData = Arrays.copyOfRange(data, 2, data.length);
                }
            } else if (type == 0x0a && data.length >= 1) {
                txPower = data[0];
            }
            i += length + 1;
        }
        if (iBeacon == null || serviceData == null)
            return null;

        // Lowercase, as BeaconConfig stores uuids: the assignment screen looks a scanned one up as is.
        String hex = MokoUtils.bytesToHexString(Arrays.copyOfRange(iBeacon, 4, 20));
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.name = deviceInfo.name;
        beaconInfo.mac = deviceInfo.mac;
        beaconInfo.rssi = deviceInfo.rssi;
        beaconInfo.uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
        beaconInfo.major = (iBeacon[20] & 0xff) << 8 | (iBeacon[21] & 0xff);
        beaconInfo.minor = (iBeacon[22] & 0xff) << 8 | (iBeacon[23] & 0xff);
        beaconInfo.txPower = txPower;
        beaconInfo.batteryPower = serviceData[0] & 0xff;
        if (serviceUuid == 0xff01 && serviceData.length >= 7) {
            beaconInfo.threeAxis = MokoUtils.bytesToHexString(
                    Arrays.copyOfRange(serviceData, serviceData.length - 6, serviceData.length)).toUpperCase();
        }
        return beaconInfo;
    }
}
