/*
 * Wraps the band SDK as a process-wide singleton. startMonitor obtains the SDK instance and must
 * run before any method that uses reader, which stays null until then. Scan, connect and data
 * calls are forwarded to the SDK, while the listener fields relay its scan, error and connection
 * events to the one registered ReaderCallback and record whether a session is open. secureMode
 * holds the last mode the SDK accepted.
 */
package com.melnerio.bellamy.blereader.card;

import android.content.Context;

import com.melnerio.ble.BandSdkManager;
import com.melnerio.ble.exception.BandException;
import com.melnerio.ble.listener.AuthListener;
import com.melnerio.ble.listener.ConnectionListener;
import com.melnerio.ble.listener.ScanListener;
import com.melnerio.ble.model.BleDevice;

import java.util.ArrayList;

public class CardReaderManager {

    private static CardReaderManager instance;
    private BandSdkManager reader;
    private ReaderCallback callback;
    private Context context;
    private boolean secureMode = false, inSession = false;

    private CardReaderManager(Context context) {
        this.context = context;
    }

    public static CardReaderManager getInstance(Context context) {
        // The first call's context is kept, and contexts passed on later calls are ignored.
        if(instance == null)
            instance = new CardReaderManager(context);
        return instance;
    }

    public ArrayList<Byte> readInfo(int timeout) {
        return this.reader.readInfo(timeout);
    }

    public ArrayList<Byte> processData(ArrayList<Byte> apdu, int timeout) {
        return this.reader.writeData(apdu, timeout);
    }

    public void setCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    public boolean startMonitor() {
        this.reader = BandSdkManager.getInstance(context);
        boolean result = this.reader.startMonitor();
        // The error listener is attached only after a successful start, so after a failed start
        // SDK errors do not reach the callback.
        if(result)
            this.reader.setErrorListener(errorListener);
        return result;
    }

    public boolean connectDevice(BleDevice device, boolean generateAuthenticationCode) {
        // Connection events come back through connectionListener, which also answers the SDK's
        // getEdcKey request with callback.requestAuthData().
        return this.reader.connectDevice(device, generateAuthenticationCode, this.connectionListener, this.authListener);
    }

    public boolean setSecureMode(boolean secure, int timeout) throws BandException {
        boolean result = this.reader.setSecureMode(secure, timeout);
        // The flag changes only when the SDK reports success. A failed switch, or a thrown
        // BandException, leaves the previous mode in place.
        if(result)
            this.secureMode = secure;
        return result;
    }

    public ArrayList<Byte> readData(int timeout) throws BandException {
        return this.reader.readData(timeout);
    }

    public void disconnect() {
        this.reader.disconnect();
    }

    public boolean isInSession() {
        return this.inSession;
    }

    public boolean isSecureMode() {
        return this.secureMode;
    }

    public boolean startListening() {
        return this.reader.startScan(this.scanListener);
    }

    public void close() {
        this.reader.stopMonitor();
    }

    public boolean isReady() {
        return this.reader.isConnected();
    }

    /**
     * The listeners below call these methods directly, so a callback should be set before
     * scanning, starting the monitor or connecting.
     */
    public interface ReaderCallback {
        void onConnectFailed();
        void onDeviceFound(BleDevice d);
        void onError(int code, String message);
        void onDisconnected();
        void onConnected();
        String requestAuthData();
    }

    private ScanListener scanListener = new ScanListener() {
        @Override
        public void onDeviceFound(BleDevice device) {
            callback.onDeviceFound(device);
        }
    };

    private BandSdkManager.ErrorListener errorListener = new BandSdkManager.ErrorListener() {
        @Override
        public void onError(int code, String message) {
            callback.onError(code, message);
        }
    };

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public String getEdcKey() {
            return callback.requestAuthData();
        }

        @Override
        public void onConnectFailed() {
            callback.onConnectFailed();
        }

        @Override
        public void onDisconnected() {
            // inSession is updated before the callback runs, so isInSession already reports the
            // new state inside onDisconnected and onConnected.
            inSession = false;
            callback.onDisconnected();
        }

        @Override
        public void onConnected() {
            inSession = true;
            callback.onConnected();
        }
    };

    private AuthListener authListener = new AuthListener() {

    };
}
