package com.melnerio.ble.log;

import android.util.Log;

/**
 * Log front end of the band SDK.
 */
public class BandLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Example: {0x01, 0xC0} with label "Send" gives "Send[2]: 01 C0".
     */
    public static String toHexString(byte[] bytes, String label) {
        StringBuilder sb = new StringBuilder(label);
        if (bytes == null) {
            return sb.append("[null]").toString();
        }
        sb.append('[').append(bytes.length).append("]:");
        for (byte b : bytes) {
            sb.append(String.format(" %02X", b & 0xFF));
        }
        return sb.toString();
    }
}
