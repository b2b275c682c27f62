// Stand-in for the payment bracelet, a device, on Robolectric's Bluetooth shadows (tests and the
// README's start use it with the BraceletGatt shadow). It advertises the band's service UUID,
// accepts the GATT link with the send and receive characteristics, and answers the app's frames:
// the profile request with a full 23-byte function table, the verification code, secure mode on
// and off, reads, the info request and writes that carry APDUs. APDUs are answered plainly from
// their bytes: SELECT gives 9000, GET DATA 9F7F a CPLC record and 9000, anything else 6D00.
// Frames that break the sequence numbering or the checksum get the error status 6A82 / 6A80.
// Like a real band, it can fail a link while it forms or answer slowly.
package com.melnerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melnerio.ble.BandConstants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Bracelet {
    static final Map<BluetoothGatt, Bracelet> LINKS = new ConcurrentHashMap<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] addressBytes = new byte[6];
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic recv;
    private ByteArrayOutputStream incoming;
    private int expectedSeq = -1;
    private boolean verified = false;
    private boolean secure = false;
    private int sessions = 0;
    private byte[] lastResponseApdu = new byte[0];
    private volatile int refuseStatus = 0;
    private volatile int replyDelayMs = 0;
    /** Every APDU received, in hex, for a look at what the app sent. */
    public final ArrayList<String> apdus = new ArrayList<>();

    public Bracelet(Context context, String name, String address) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            addressBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement to every running LE scan. */
    public void advertise(int rssi) {
        byte[] uuid = uuidBytes(UUID.fromString(BandConstants.SERVICE_UUID));
        byte[] name = device.getName().getBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
        record.write(0x11);
        record.write(0x06);
        for (int i = 15; i >= 0; i--) {
            record.write(uuid[i]);
        }
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.toByteArray());
        }
    }

    public boolean isSecure() {
        return secure;
    }

    /** The next link is reported with this GATT error status, as a link that fails while it forms. */
    public void failNextConnection(int gattStatus) {
        refuseStatus = gattStatus;
    }

    /** Replies go out this many ms after their request, as from a slow band; 0 answers at once. */
    public void delayReplies(int ms) {
        replyDelayMs = ms;
    }

    private static byte[] uuidBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            bytes[8 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return bytes;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BandConstants.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic send = new BluetoothGattCharacteristic(UUID.fromString(BandConstants.SEND_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        recv = new BluetoothGattCharacteristic(UUID.fromString(BandConstants.RECV_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        recv.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BandConstants.DESCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(send);
        service.addCharacteristic(recv);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(recv);
        LINKS.put(gatt, this);
        verified = false;
        secure = false;
        // The app keeps the link only once connectGatt has returned, so the connection is
        // reported a little later.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            int refused = refuseStatus;
            refuseStatus = 0;
            if (refused != 0) {
                shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, refused,
                        BluetoothProfile.STATE_CONNECTED);
            } else {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        }).start();
    }

    /** Takes one written chunk; a frame opens and closes with 0xC0. */
    synchronized void receive(byte[] chunk) {
        if (chunk.length > 1 && chunk[0] == (byte) 0xC0) {
            incoming = new ByteArrayOutputStream();
        } else if (incoming == null) {
            return;
        }
        incoming.write(chunk, 0, chunk.length);
        byte[] escaped = incoming.toByteArray();
        if (escaped.length < 2 || escaped[escaped.length - 1] != (byte) 0xC0) {
            return;
        }
        incoming = null;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 1; i < escaped.length - 1; i++) {
            if (escaped[i] == (byte) 0xDB) {
                frame.write(escaped[++i] == (byte) 0xDC ? 0xC0 : 0xDB);
            } else {
                frame.write(escaped[i]);
            }
        }
        answer(frame.toByteArray());
    }

    private void answer(byte[] f) {
        int seq = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
        int status = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
        int length = (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
        byte[] payload = Arrays.copyOfRange(f, 8, f.length - 1);
        byte sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum ^= f[i];
        }
        if (sum != f[f.length - 1] || length != payload.length) {
            reply(f[0], seq, 0x6A80, null);
            return;
        }
        if ((f[0] & 0xFF) == 0xAC && status == 0x2001) {
            reply(f[0], seq, 0, profile());
        } else if (status == 0x0005) {
            verified = payload.length == 23 && payload[0] == 0x02 && isDigits(Arrays.copyOfRange(payload, 1, 23));
            reply(f[0], seq, verified ? 0 : 0x6A80, null);
            expectedSeq = seq + 1;
        } else if (!verified) {
            reply(f[0], seq, 0x6985, null);
        } else if (status == 0x0102 && seq == 0) {
            secure = true;
            int start = 0x1000 * ++sessions;
            reply(f[0], seq, 0, new byte[] {(byte) (start >> 8), (byte) start});
            expectedSeq = start + 1;
        } else if (seq != expectedSeq && !(status == 0x0001 && seq == 0)) {
            reply(f[0], seq, 0x6A82, null);
        } else {
            expectedSeq = (seq + 1) & 0xFFFF;
            if (status == 0x0101) {
                secure = false;
                reply(f[0], seq, 0, null);
            } else if (status == 0x0103) {
                reply(f[0], seq, 0, lastResponseApdu);
            } else if (status == 0x0104) {
                lastResponseApdu = respondApdu(payload);
                reply(f[0], seq, 0, lastResponseApdu);
            } else if (status == 0x0001) {
                byte[] info = new byte[8];
                info[0] = 0x01;
                info[1] = 0x02;
                System.arraycopy(addressBytes, 0, info, 2, 6);
                reply(f[0], seq, 0, info);
            } else {
                reply(f[0], seq, 0x6D00, null);
            }
        }
    }

    private static boolean isDigits(byte[] bytes) {
        for (byte b : bytes) {
            if (b < '0' || b > '9') {
                return false;
            }
        }
        return true;
    }

    private byte[] profile() {
        byte[] table = new byte[23];
        table[0] = 0x05;
        table[1] = 0x01;
        table[2] = 0x02;
        table[4] = 0x43; // screen, vibration, APDU
        table[13] = 0x00;
        table[14] = (byte) 0xF4;
        System.arraycopy(addressBytes, 0, table, 17, 6);
        return table;
    }

    private byte[] respondApdu(byte[] apdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : apdu) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        apdus.add(hex.toString());
        if (apdu.length >= 4 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            return new byte[] {(byte) 0x90, 0x00};
        }
        if (apdu.length >= 4 && apdu[1] == (byte) 0xCA && apdu[2] == (byte) 0x9F && apdu[3] == 0x7F) {
            byte[] cplc = new byte[3 + 42 + 2];
            cplc[0] = (byte) 0x9F;
            cplc[1] = 0x7F;
            cplc[2] = 42;
            for (int i = 0; i < 42; i++) {
                cplc[3 + i] = (byte) (addressBytes[i % 6] + i);
            }
            cplc[45] = (byte) 0x90;
            return cplc;
        }
        return new byte[] {0x6D, 0x00};
    }

    /** Sends one frame back as notifications of 20 bytes at most. */
    private void reply(byte head, int seq, int status, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        byte[] f = new byte[9 + length];
        f[0] = head;
        f[2] = (byte) (seq >> 8);
        f[3] = (byte) seq;
        f[4] = (byte) (status >> 8);
        f[5] = (byte) status;
        f[6] = (byte) (length >> 8);
        f[7] = (byte) length;
        if (length > 0) {
            System.arraycopy(payload, 0, f, 8, length);
        }
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        escaped.write(0xC0);
        for (byte b : f) {
            if (b == (byte) 0xC0) {
                escaped.write(0xDB);
                escaped.write(0xDC);
            } else if (b == (byte) 0xDB) {
                escaped.write(0xDB);
                escaped.write(0xDD);
            } else {
                escaped.write(b);
            }
        }
        escaped.write(0xC0);
        byte[] bytes = escaped.toByteArray();
        int delay = replyDelayMs;
        Runnable notify = () -> {
            for (int i = 0; i < bytes.length; i += 20) {
                recv.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv);
            }
        };
        if (delay == 0) {
            notify.run();
            return;
        }
        new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            notify.run();
        }).start();
    }
}
