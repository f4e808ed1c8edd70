/*
 * Small numeric helpers: the time-zone offset, a near-zero test, and conversion from hex text to
 * bytes and back.
 */
package com.ttlock.bl.sdk.util;

import java.util.TimeZone;

public class DigitUtil {

    /**
     * This is the raw offset in milliseconds, with no daylight saving; for example, UTC+8 gives
     * 28800000.
     */
    public static int getTimezoneOffset() { return TimeZone.getDefault().getRawOffset(); }

    public static boolean isZero(double value) { return Math.abs(value) < 0.000001; }

    public static byte[] hexString2ByteArray(String hex) {
        // Each byte takes two hex digits, and an odd trailing digit is ignored; for example, "ABC"
        // gives the one byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0 to 255 and the cast wraps, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToUpperHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
