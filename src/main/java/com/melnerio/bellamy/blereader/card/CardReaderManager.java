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
        if(instance == null)
            instance = new CardReaderManager(context);
        return instance;
    }

    public ArrayList<Byte> randomBytes(int size) {
        return this.reader.readRecord(size);
    }

    public ArrayList<Byte> processData(ArrayList<Byte> apdls, int index) {
        return this.reader.writeBlock(apdls, index);
    }

    public void setCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    public boolean connect() {
        this.reader = BandSdkManager.getInstance(context);
        boolean result = this.reader.startMonitor();
        if(result)
            this.reader.setErrorListener(readerListener);
        return result;
    }

    public boolean issueCommand(BleDevice device, boolean secure) {
        return this.reader.connectDevice(device, secure, this.sessionListener, this.eventListener);
    }

    public boolean setSecureMode(boolean secure, int dataLength) throws BandException {
        boolean result = this.reader.configure(secure, dataLength);
        if(result)
            this.secureMode = secure;
        return result;
    }

    public ArrayList<Byte> readData(int index) throws BandException {
        return this.reader.readBlock(index);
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
        return this.reader.startScan(this.cardListener);
    }

    public void close() {
        this.reader.stopMonitor();
    }

    public boolean isReady() {
        return this.reader.isConnected();
    }

    public interface ReaderCallback {
        void onConnecting();
        void onDeviceFound(BleDevice d);
        void onError(int code, String message);
        void onDisconnected();
        void onConnected();
        String requestAuthData();
    }

    private ScanListener cardListener = new ScanListener() {
        @Override
        public void onDeviceFound(BleDevice device) {
            callback.onDeviceFound(device);
        }
    };

    private BandSdkManager.ErrorListener readerListener = new BandSdkManager.ErrorListener() {
        @Override
        public void onError(int code, String message) {
            callback.onError(code, message);
        }
    };

    private ConnectionListener sessionListener = new ConnectionListener() {
        @Override
        public String getEdcKey() {
            return callback.requestAuthData();
        }

        @Override
        public void onConnectFailed() {
            callback.onConnecting();
        }

        @Override
        public void onDisconnected() {
            inSession = false;
            callback.onDisconnected();
        }

        @Override
        public void onConnected() {
            inSession = true;
            callback.onConnected();
        }
    };

    private AuthListener eventListener = new AuthListener() {

    };
}
