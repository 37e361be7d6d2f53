package com.moko.support.utils;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the MOKO beacon SDK's MokoUtils: the byte and hex conversions its callers use.
 */
public class MokoUtils {

    /**
     * Lowercase hex, two digits a byte: {0x0A, 0xFF} gives "0aff". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * An odd-length string gets a leading zero, so "5" gives {0x05}.
     */
    public static byte[] hex2bytes(String hex) {
        if (hex.length() % 2 != 0)
            hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Reads the hex digits as UTF-8 text: "4d4b" gives "MK".
     */
    public static String hex2String(String hex) {
        return new String(hex2bytes(hex), StandardCharsets.UTF_8);
    }
}
