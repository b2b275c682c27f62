/*
 * Receives each BleDevice that the scan reports, through onDeviceFound.
 */
package com.melnerio.ble.listener;

import com.melnerio.ble.model.BleDevice;

public interface ScanListener {
    void onDeviceFound(BleDevice device);
}
