package com.melnerio.ble.listener;

public interface ConnectionListener {
    /**
     * The six-character key put before the verification code; another length gives "000000".
     */
    String getEdcKey();

    void onConnectFailed();

    void onConnected();

    void onDisconnected();
}
