/*
 * Singleton facade that ties a BleClient and a PrefsStore together, turns matching scan results
 * into BleDevice callbacks, and drives the connection handshake. After the client reports a
 * connection, it waits 3 s and asks for the device profile. When the profile arrives, it waits 500
 * ms and sends a verification code made of a six-byte key prefix and sixteen ASCII digits. A
 * single-thread executor runs these delayed steps and all four blocking data calls one task at a
 * time, in the order they were queued. Each blocking call queues one task, polls a volatile done
 * flag every 100 ms, then returns the stored result or rethrows the stored exception.
 */
package com.melnerio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.melnerio.ble.model.BleDevice;
import com.melnerio.ble.exception.BandException;
import com.melnerio.ble.listener.AuthListener;
import com.melnerio.ble.listener.ConnectionListener;
import com.melnerio.ble.listener.ScanListener;
import com.melnerio.ble.log.BandLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BandSdkManager {

    /**
     * volatile lets getInstance's double-checked locking hand other threads a fully constructed
     * manager.
     */
    private static volatile BandSdkManager instance;

    /**
     * Kept from the first getInstance call and used to register and unregister the Bluetooth state
     * receiver.
     */
    private Context context;
    private BleClient bleClient;
    private PrefsStore prefs;
    private BluetoothStateReceiver stateReceiver;

    /**
     * bleCallback is a field initializer, so it is already set when passed to init here. The
     * executor is created first so callbacks that queue work find it ready.
     */
    private BandSdkManager(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        prefs = PrefsStore.getInstance(context);
        bleClient = BleClient.getInstance(context);
        bleClient.init(bleCallback, prefs);
    }

    private ScanListener scanListener = null;
    private ConnectionListener connectListener = null;
    private AuthListener authListener = null;
    /**
     * Replaced on every connectDevice call. true makes makeAuthCode generate a fresh code instead
     * of reusing the stored one.
     */
    private boolean generateCode = true;
    private ErrorListener errorListener = null;

    /**
     * Routes client events: onConnected leads to delayedProfileRequest, onDeviceProfile leads to
     * sendAuthCode, and onBound reaches the app as connectListener.onConnected. connectListener is
     * assigned only in connectDevice, so these callbacks rely on connectDevice having run first.
     */
    private BleClient.BandCallback bleCallback = new BleClient.BandCallback() {
        @Override
        public void onConnectFailed() {
            BandLog.i("GDBandSDKManager", "onFailToConnect");
            connectListener.onConnectFailed();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (errorListener != null) {
                errorListener.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void onDeviceProfile(DevFuncUtil.DevFuncTable devTable) {
            BandLog.i("GDBandSDKManager", "onCheckDevType");
            sendAuthCode();
        }

        @Override
        public void onDisconnected() {
            BandLog.i("GDBandSDKManager", "onDisconnect");
            connectListener.onDisconnected();
        }

        @Override
        public void onConnected() {
            delayedProfileRequest();
        }

        @Override
        public void onBound() {
            BandLog.i("GDBandSDKManager", "onConnect");
            connectListener.onConnected();
        }
    };

    /**
     * Guarded by receiverRegistered, so repeated startMonitor calls register the receiver once
     * until stopMonitor clears the flag.
     */
    private void registerStateReceiver() {
        if (receiverRegistered) {
            return;
        }

        stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        receiverRegistered = true;
    }

    private boolean receiverRegistered = false;

    /**
     * Reports STATE_ON as code 1000 through errorListener and passes STATE_OFF to the client.
     * Intermediate states such as turning on or turning off are only logged.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        BluetoothStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // reference: BluetoothAdapter#ACTION_STATE_CHANGED
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                // -1 is the default when an extra is missing; it matches neither STATE_ON nor
                // STATE_OFF, so only the log line runs.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                BandLog.d("GDBandSDKManager",
                        "BleStatusReceiver--->previousState=" + prevState + " state=" + state);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (errorListener != null) {
                        errorListener.onError(1000, "蓝牙已开启");
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    bleClient.handleBluetoothOff();
                }
            }
        }
    }

    /**
     * The 3 s sleep runs on the single worker thread, so any blocking call queued behind it waits
     * as well. finally makes sure the profile is still requested if the sleep is interrupted.
     */
    private void delayedProfileRequest() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    bleClient.requestProfile();
                }
            }
        });
    }

    /**
     * If the 500 ms sleep is interrupted, the code is not sent at all, unlike the profile request
     * above.
     */
    private void sendAuthCode() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);

                    byte[] code = makeAuthCode();
                    if (code != null) {
                        bleClient.sendVerification(code);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks the 16 digits and key in one of three ways. Fresh digits with the listener's key when
     * generateCode is true. Stored digits with an empty key when it is false and a code is saved.
     * Fresh digits with the listener's key when nothing is saved. With key "123456" the result is
     * 22 bytes: '1'..'6' followed by the 16 digit bytes.
     */
    private byte[] makeAuthCode() {
        byte[] authenticationCode = null;
        String edcKey;

        if (generateCode) {
            authenticationCode = generateRandomCode();
            edcKey = connectListener.getEdcKey();
            BandLog.d("GDBandSDKManager", "makeAuthenticationCode--->1111111");
        } else {
            // The stored form is written by generateRandomCode, for example "51-56-...-". split
            // drops the trailing empty piece, and the length check skips any other empty piece.
            String storedCode = prefs.getString("authentication_code", "");
            if (!TextUtils.isEmpty(storedCode)) {
                // Sized for the 16 values generateRandomCode stores. Each piece is an ASCII digit
                // code from 48 to 57, which fits a byte.
                authenticationCode = new byte[16];
                int i = 0;
                for (String s : storedCode.split("-")) {
                    if (s.length() > 0) {
                        authenticationCode[i++] = Byte.parseByte(s);
                    }
                }
                // An empty key always takes the "000000" prefix below.
                edcKey = "";
                BandLog.d("GDBandSDKManager", "makeAuthenticationCode--->3333333");
            } else {
                authenticationCode = generateRandomCode();
                edcKey = connectListener.getEdcKey();
                BandLog.d("GDBandSDKManager", "makeAuthenticationCode--->22222");
            }
        }

        // six-character key prefix, "000000" when the key has another length
        byte[] pre;
        // The check counts characters. A six-character ASCII key such as "123456" gives six prefix
        // bytes.
        if (edcKey.length() == 6) {
            pre = edcKey.getBytes();
        } else {
            pre = new byte[]{0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
        }

        // Prefix first, then the digits: 6 + 16 = 22 bytes for a six-byte prefix.
        byte[] finalCode = new byte[pre.length + authenticationCode.length];
        System.arraycopy(pre, 0, finalCode, 0, pre.length);
        System.arraycopy(authenticationCode, 0, finalCode, pre.length, authenticationCode.length);

        return finalCode;
    }

    // 16 ASCII digits, stored as "-"-separated byte values
    private byte[] generateRandomCode() {
        // Each position holds 0x30 + n for a random n from 0 to 9. For example, n = 3 stores 51,
        // which is '3'.
        byte[] authenticationCode = new byte[16];
        StringBuffer sb = new StringBuffer();

        SecureRandom r = new SecureRandom();
        for (int i = 0; i < authenticationCode.length; i++) {
            int next = r.nextInt(10);
            while (authenticationCode[i] == 0x30 + next) {
                next = r.nextInt(10);
            }

            // Digits 3 then 8 build "51-56-". The whole string replaces the stored code on each
            // call, so a later connect with generateCode false reuses exactly these digits.
            sb.append((0x30 + next) + "-");
            authenticationCode[i] = (byte) (0x30 + next);
        }

        prefs.putString("authentication_code", sb.toString());
        return authenticationCode;
    }

    public interface ErrorListener {

        void onError(int errorCode, String errorMsg);
    }

    /**
     * Below API level 18 the platform has no BLE scan API, so null is returned. The lock is only
     * taken while the instance is still unset, and the context from that first call is the one
     * kept.
     */
    public static BandSdkManager getInstance(Context context) {
        if (Build.VERSION.SDK_INT < 18) {
            return null;
        }

        if (instance == null) {
            synchronized (BandSdkManager.class) {
                if (instance == null) {
                    instance = new BandSdkManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Starts listening for Bluetooth adapter state changes.
     *
     * @return always true
     */
    public boolean startMonitor() {
        registerStateReceiver();
        return true;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * A null listener returns false without touching the client. Otherwise the listener is stored
     * before scanning starts, because leScanCallback hands every match to it.
     */
    public boolean startScan(ScanListener listener) {
        if (listener == null) {
            return false;
        }

        scanListener = listener;
        return bleClient.startScan(leScanCallback);
    }

    /**
     * Listeners and the code mode are stored before connect, because the callbacks triggered by
     * the connection read them. synchronized shares the monitor with the blocking calls, so this
     * waits while one of them is polling.
     */
    public synchronized boolean connectDevice(BleDevice device, boolean generateAuthenticationCode,
            ConnectionListener connListener, AuthListener authenticationListener) {
        BandLog.i("GDBandSDKManager", "connectDevice--->stop scan");
        if (connListener == null || authenticationListener == null) {
            return false;
        }

        connectListener = connListener;
        authListener = authenticationListener;
        generateCode = generateAuthenticationCode;

        return bleClient.connect(device);
    }

    /**
     * Reads data on the worker thread and waits for the result.
     *
     * @param timeout ms the BLE client waits for the reply
     * @return the data read, as returned by the BLE client
     */
    public synchronized ArrayList<Byte> readData(final int timeout) throws BandException {
        if (!bleClient.isConnected()) {
            throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
        }

        // Reset before queueing so the wait below cannot see a previous call's result.
        // synchronized keeps two readData calls from sharing these fields.
        readError = null;
        readDone = false;
        readResult = null;
        // The task runs after anything already queued, such as the 3 s profile delay, and the wait
        // below includes that time.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    readResult = bleClient.readData(timeout);
                } catch (BandException e) {
                    readError = e;
                } finally {
                    // finally sets readDone even when the client throws, so the loop ends once the
                    // task has run.
                    readDone = true;
                }
            }
        });

        // blocked by bluetooth read
        while (!readDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (readError != null) {
            throw readError;
        }

        return readResult;
    }

    /**
     * One done flag and one result slot per blocking call. The worker writes the result before the
     * flag, and volatile makes both writes visible to the polling thread once it sees the flag
     * set.
     */
    private volatile boolean secureModeDone = false;
    private volatile boolean readDone = false;
    private volatile boolean writeDone = false;
    private volatile boolean infoDone = false;

    private volatile boolean secureModeResult = false;
    private volatile BandException secureModeError = null;
    private volatile ArrayList<Byte> readResult = null;
    private volatile BandException readError = null;
    private volatile ArrayList<Byte> writeResult = null;
    private volatile ArrayList<Byte> infoResult = null;

    /**
     * Writes data on the worker thread and waits for the response.
     *
     * @param data    data
     * @param timeout ms the BLE client waits for the reply
     * @return the response, or null when not connected
     */
    public synchronized ArrayList<Byte> writeData(final ArrayList<Byte> data, final int timeout) {
        // Unlike readData and setSecureMode, a disconnected band yields null here instead of an
        // exception.
        if (!bleClient.isConnected()) {
            return null;
        }

        // Cleared before queueing so the loop waits for this call's task and not an earlier one.
        writeDone = false;
        writeResult = null;

        // exec in non-ui thread
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeResult = bleClient.writeData(data, timeout);
                writeDone = true;
            }
        });
        // blocked by bluetooth write
        while (!writeDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return writeResult;
    }

    /**
     * Turns secure mode on or off
     *
     * @param enable
     * @param timeout ms the BLE client waits for the reply
     * @return the result reported by the BLE client
     */
    public synchronized boolean setSecureMode(final boolean enable, final int timeout) throws BandException {
        if (!bleClient.isConnected()) {
            throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
        }

        // Reset before queueing so a stale error is not rethrown.
        secureModeError = null;
        secureModeDone = false;

        // exec in non-ui thread
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result and any BandException are stored for the calling thread, which
                    // rethrows the exception after the wait.
                    secureModeResult = bleClient.setSecureMode(enable, timeout);
                } catch (BandException e) {
                    secureModeError = e;
                } finally {
                    secureModeDone = true;
                }
            }
        });
        // blocked by bluetooth write

        while (!secureModeDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (secureModeError != null) {
            throw secureModeError;
        }

        return secureModeResult;
    }

    /**
     * read info
     *
     * @param timeout ms the BLE client waits for the reply
     * @return the data read, or null when not connected
     */
    public synchronized ArrayList<Byte> readInfo(final int timeout) {
        // Returns null rather than throwing when disconnected, like writeData.
        if (!bleClient.isConnected()) {
            return null;
        }

        // synchronized, like the other blocking calls, keeps two callers from sharing these fields.
        infoDone = false;
        infoResult = null;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                infoResult = bleClient.readInfo(timeout);
                infoDone = true;
            }
        });

        // blocked by bluetooth write
        while (!infoDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return infoResult;
    }

    // accepts devices whose advertisement carries a 128-bit service UUID (AD type 0x06) matching BleClient.serviceUuidBytes
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // 18 bytes is the least room for a length byte, a type byte and a 16-byte
                    // UUID.
                    if (scanRecord == null || scanRecord.length < 18) {
                        return;
                    }

                    int adStart = 0, adEnd = 0;

                    boolean serviceFound = false;
                    int idx = 0, len = scanRecord.length;
                    // 0x11 is 17, an AD length covering the type byte plus 16 UUID bytes. Every
                    // index is checked regardless of AD boundaries, and the scan does not stop, so
                    // the last match wins.
                    for (; idx < len - 1; idx++) {
                        if ((scanRecord[idx] & 0xFF) != 0x11) {
                            continue;
                        }

                        if ((scanRecord[idx + 1] & 0xFF) != 0x06) {
                            continue;
                        }

                        // Example: with a 31-byte record and a match at idx 3, adStart is 5 and
                        // adEnd is 20.
                        if (len - (idx + 1) >= 16) {
                            adStart = idx + 2;
                            adEnd = adStart + 16 - 1;
                        }
                    }

                    // Both still 0 means no 0x11, 0x06 pair with enough bytes after it was found.
                    if (adStart != 0 || adEnd != 0) {
                        // Requires adEnd to lie inside the record before indexing it.
                        if ((adEnd + 1) < len) {
                            byte[] uuid = new byte[16];
                            for (int j = 0; j < 16; j++) {
                                // Advertising data carries 128-bit UUIDs least-significant byte
                                // first, so the bytes are reversed before comparing against
                                // serviceUuidBytes.
                                uuid[j] = scanRecord[adEnd - j];
                            }

                            // serviceFound becomes true only when index 15 is reached with no
                            // mismatch, meaning all 16 bytes are equal.
                            for (int k = 0; k < 16; k++) {
                                if ((uuid[k] & 0xFF) != (BleClient.serviceUuidBytes[k] & 0xFF)) {
                                    serviceFound = false;
                                    break;
                                }

                                if (k == 15) {
                                    serviceFound = true;
                                }
                            }

                            if (serviceFound) {
                                BleDevice bleDevice =
                                        new BleDevice(device.getName(), device.getAddress(), rssi);
                                // scanListener is set by startScan before the scan starts.
                                scanListener.onDeviceFound(bleDevice);
                            }
                        }
                    }
                }
            };

    /**
     * Assigned in the constructor, which also uses it for the handshake delays.
     */
    private ExecutorService executor;

    /**
     * A no-op when nothing is registered, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that isn't registered.
     */
    public void stopMonitor() {
        if (!receiverRegistered) {
            return;
        }

        context.unregisterReceiver(stateReceiver);
        receiverRegistered = false;
    }

    /**
     * Not synchronized, so it can run while a blocking call holds the monitor and polls.
     */
    public void disconnect() {
        bleClient.disconnect();

    }

    /**
     * synchronized, so it waits while a blocking call holds the monitor.
     */
    public synchronized boolean isConnected() {
        return bleClient.isConnected();
    }
}
