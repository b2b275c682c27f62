/*
 * Unchanging record of a band found by a scan: its name, address and signal strength.
 */
package com.melnerio.ble.model;

/**
 * A band found by the scan.
 */
public class BleDevice {
    private final String name;
    private final String address;
    private final int rssi;

    public BleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public static BleDevice copyOf(BleDevice device) {
        // Null gives null; otherwise a new object with the same three values.
        return device == null ? null : new BleDevice(device.name, device.address, device.rssi);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
