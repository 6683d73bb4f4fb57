/*
 * Derives AES key strings and command strings from device values, and encrypts or decrypts with
 * AES in ECB mode without padding. For the "card_user" role, getKey and getKeyWithMacId first
 * hex-decode the device key via convertMailHashToString, which getAuthValue also uses to build its
 * prefix.
 */
package com.lansarix.wesko;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    private static final String TAG = Widget.class.getName();
    /**
     * Returns null instead of throwing on failure. With NoPadding the source must encode to a
     * multiple of 16 bytes, and the key must encode to 16, 24 or 32 bytes in ISO-8859-1, which
     * gives one byte per char.
     */
    public static byte[] encrypt(String source, String key) {
        byte[] encrypted = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        return encrypted;
    }

    /**
     * Mirrors encrypt, with the same length rules on source and key, and returns null on any
     * failure.
     */
    public static byte[] decrypt(byte[] source, String key) {
        byte[] decrypted = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted = cipher.doFinal(source);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        return decrypted;
    }

    /**
     * Picks the format by value length: 6 uses a fixed zero prefix with no newline, 10 hex-decodes
     * both parts around "C", other lengths above 4 use "M", and 4 or fewer use "U" with a space
     * before the newline.
     */
    public static String getAuthValue(String value, String mailHash) {
        String finalValue;

        if (value.length() == 6) {
            finalValue = "00000000" + "M" + value + "P";
        } else if (value.length() > 4) {
            if (value.length() == 10) {
                finalValue = convertMailHashToString(mailHash) + "C" + convertMailHashToString(value) + "P";
                finalValue = finalValue + "\n";
            } else {
                finalValue = convertMailHashToString(mailHash) + "M" + value + "P";
                finalValue = finalValue + "\n";
            }

        } else {
            finalValue = convertMailHashToString(mailHash) + "U" + value + "P";
            finalValue = finalValue + " " + "\n";
        }
        return finalValue;
    }

    /**
     * Turns each pair of hex digits into one char, so "4142" gives "AB". A trailing odd digit is
     * skipped, and a non-hex pair throws NumberFormatException, which is not caught here.
     */
    public static String convertMailHashToString(String mailHash) {
        StringBuilder output = new StringBuilder();
        StringBuilder decimal = new StringBuilder();

        for (int i = 0; i < mailHash.length() - 1; i += 2) {
            String str = mailHash.substring(i, i + 2);

            decimal.append(Integer.parseInt(str, 16));
            output.append((char) Integer.parseInt(str, 16));
        }

        Log.d(TAG, "Decimal : " + decimal.toString());

        return output.toString();
    }

    public static String getKey(String deviceKey, String roleType) {
        String key;
        if (roleType.equals("card_user")) {
            deviceKey = convertMailHashToString(deviceKey);
        }
        // Each branch yields 16 characters for key lengths 6, 5 and 4, for example 6+6+4 or
        // 5+5+5+1.
        if (deviceKey.length() == 6) {
            key = deviceKey + deviceKey + deviceKey.substring(0, 4);
        } else if (deviceKey.length() == 5) {
            key = deviceKey + deviceKey + deviceKey + deviceKey.substring(0, 1);
        } else {
            key = deviceKey + deviceKey + deviceKey + deviceKey;
        }

        Log.d(TAG, "Dynamic Key Formed");
        return key;
    }

    public static String getKeyWithMacId(String deviceKey, String macId, String roleType) {
        String keyWithMacId;
        if (roleType.equals("card_user")) {
            deviceKey = convertMailHashToString(deviceKey);
        }
        // With a 6-character macId, each branch gives 16 characters for key lengths 6, 5 and 4,
        // for example 4+6+4+2 in the last branch.
        if (deviceKey.length() == 6) {
            keyWithMacId = deviceKey + macId + deviceKey.substring(0, 4);
        } else if (deviceKey.length() == 5) {
            keyWithMacId = deviceKey + macId + deviceKey;
        } else {
            keyWithMacId = deviceKey + macId + deviceKey + macId.substring(0, 2);
        }

        Log.d(TAG, "Dynamic Key With MacId Formed");
        return keyWithMacId;
    }
}
