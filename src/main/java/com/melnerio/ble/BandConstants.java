package com.melnerio.ble;

/**
 * UUIDs of the band's GATT service. The service UUID is the one BleClient.serviceUuidBytes spells, and
 * the descriptor is the standard client characteristic configuration (0x2902).
 */
public class BandConstants {
    public static final String SERVICE_UUID = "48eb9001-f352-5fa0-9b06-8fcaa22602cf";
    public static final String SEND_UUID = "48eb9002-f352-5fa0-9b06-8fcaa22602cf";
    public static final String RECV_UUID = "48eb9003-f352-5fa0-9b06-8fcaa22602cf";
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
