/*
 * Turns a GATT characteristic's property bits into readable text for logs.
 */
package com.melnerio.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class PropertyUtil {

    /**
     * Names the GATT characteristic properties that are set, e.g. "READ NOTIFY".
     */
    public static String describe(int properties) {
        // Names are always added in this fixed order, whatever the bit order, and any other bits
        // are ignored.
        StringBuilder sb = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            sb.append("READ ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            sb.append("WRITE_NO_RESPONSE ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            sb.append("WRITE_WITH_RESPONSE ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            sb.append("NOTIFY ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            sb.append("INDICATE ");
        }
        // trim drops the last space; a value of 0 gives "".
        return sb.toString().trim();
    }
}
