/*
 * Encrypts strings to Base64 text with AES in ECB mode, and decrypts Base64 text with AES in CBC
 * mode using a 16-byte zero IV. The two methods build their keys differently, so decrypt is not
 * the inverse of encrypt. Failures are printed to standard output.
 */
package com.calralor.ws.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    public static String encrypt(String data, String keys) {

        byte[] encrypt = null;
        try {
            // Uses the key string's bytes in the platform charset as they are, so they must come
            // to 16, 24 or 32 bytes or init throws.
            SecretKeySpec key = new SecretKeySpec(keys.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypt = cipher.doFinal(data.getBytes());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return Base64.encodeToString(encrypt, 2);
    }

    public static String decrypt(String data, String keys) {
        try {
            // The key comes from getKey, so a key string of any length is accepted. Any failure,
            // including bad Base64 or bad padding, returns "".
            SecretKeySpec keyValue = getKey(keys);
            byte[] bArr = new byte[16];
            Arrays.fill(bArr, (byte) 0);
            IvParameterSpec ivSpec = new IvParameterSpec(bArr);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyValue,ivSpec);
            byte[] encVal = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(encVal);
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }


    /**
     * Pads or truncates the UTF-8 key bytes to exactly 32. A 10-byte key fills positions 0–9 and
     * leaves 10–31 at zero; a 40-byte key keeps only its first 32 bytes.
     */
    public static SecretKeySpec getKey(String myKey) throws UnsupportedEncodingException {
        byte[] key = new byte[32];
        Arrays.fill(key,(byte)0);

        byte[] byKey = myKey.getBytes("UTF-8");
        // copy values
        System.arraycopy(byKey, 0, key, 0, byKey.length < key.length ? byKey.length : key.length);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        return newKey;
    }

}
