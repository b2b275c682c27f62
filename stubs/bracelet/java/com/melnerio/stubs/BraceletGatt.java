// Part of the bracelet stand-in: Robolectric's GATT shadow, with every written chunk handed on
// to the bracelet that the link leads to.
package com.melnerio.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class BraceletGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Bracelet bracelet = Bracelet.LINKS.get(gatt);
        if (bracelet != null) {
            bracelet.receive(characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }
}
