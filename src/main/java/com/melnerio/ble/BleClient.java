/*
 * Drives one Bluetooth LE link to a band: a background scan loop, a GATT connect and service
 * discovery that find a send and a receive characteristic, and a framed request and reply exchange
 * over them. Outgoing frames are escaped, wrapped in 0xC0 markers and written in 20-byte chunks,
 * with later chunks sent from the write callback. Incoming notifications go to a single-thread
 * executor that rebuilds and unescapes a frame into receivedBytes, which the calling thread polls.
 * The status field (0, 2, 3 and 4 are logged as disconnected, connecting, connected and bound; the
 * scan loop sets 1) decides whether sends and receives may run. init must succeed first, since it
 * builds the GATT callback, executor, handler and locks; status 4 is reached only through
 * sendVerification, and the later requests chain sequence numbers from lastResponse.
 */
package com.melnerio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnerio.ble.exception.BandException;
import com.melnerio.ble.log.BandLog;
import com.melnerio.ble.model.BandPacket;
import com.melnerio.ble.model.BleDevice;
import com.melnerio.ble.model.PropertyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class BleClient {
	/**
	 * Receives the link outcomes; onError gets 1001 or 1002 from isBluetoothReady, and
	 * onDeviceProfile gets null unless a complete table was parsed.
	 */
	interface BandCallback {
		void onConnectFailed();

		void onError(int errCode, String errMsg);

		void onDeviceProfile(DevFuncUtil.DevFuncTable profile);

		void onDisconnected();

		void onConnected();

		void onBound();
	}

	/**
	 * Restarts the LE scan each time about 900 ms of 10 ms sleeps have added up, and sets status 1
	 * at each such restart. The loop ends when running goes false or when isBluetoothReady fails,
	 * which itself clears running.
	 */
	private class ScanTask implements Runnable {
		private int timeout;
		private final int stepMs;
		/**
		 * Volatile because cancelScan, isBluetoothReady and handleBluetoothOff write it from other
		 * threads while the scan thread reads it.
		 */
		private volatile boolean running;
		private int elapsed;

		public ScanTask() {
			this.timeout = 900;
			this.stepMs = 10;
			this.elapsed = 0;
			this.running = true;
		}

		@Override
		public void run() {
			// The first scan starts at once, but status becomes 1 only at the first periodic
			// restart, about 900 ms later.
			BleClient.this.restartScan(BleClient.this.scanCallback);
			// Only sleep time is counted, so each period is a little longer than 900 ms of wall
			// time.
			this.elapsed = 0;
			try {
				while (this.running && BleClient.this.isBluetoothReady()) {
					if (this.elapsed >= this.timeout) {
						this.elapsed = 0;
						// scan
						BleClient.this.restartScan(BleClient.this.scanCallback);
						BleClient.this.setStatus(1);
					}
					this.elapsed += this.stepMs;
					Thread.sleep(this.stepMs);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created by the first getInstance call; the context given then is kept for all later calls.
	 */
	private static BleClient instance;
	static final UUID serviceUuid = UUID.fromString(BandConstants.SERVICE_UUID);
	static final byte[] serviceUuidBytes = new byte[] { (byte) 0x48, (byte) 0xEB, (byte) 0x90, (byte) 0x01, (byte) 0xF3,
			(byte) 0x52, (byte) 0x5F, (byte) 0xA0, (byte) 0x9B, (byte) 0x06, (byte) 0x8F, (byte) 0xCA, (byte) 0xA2,
			(byte) 0x26, (byte) 0x02, (byte) 0xCF };
	static final UUID sendUuid = UUID.fromString(BandConstants.SEND_UUID);
	static final UUID recvUuid = UUID.fromString(BandConstants.RECV_UUID);
	static final UUID descriptorUuid = UUID.fromString(BandConstants.DESCRIPTOR_UUID);
	Handler mainHandler;
	private PrefsStore prefsStore;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt gatt;
	/**
	 * Picked during service discovery, where its write type is also set; sendBytes and the write
	 * callback reuse this one object for every chunk.
	 */
	private BluetoothGattCharacteristic sendCharacteristic;
	private boolean notifyEnabled = false; // 是否已开启natification
	private boolean writeReady = false; // 是否发送特征已找到
	private boolean unusedFlag = false;
	private BluetoothGattCallback gattCallback;
	/**
	 * Read by sendBytes and receiveFrame, which act only at 3 or 4, and by the request methods,
	 * which mostly require 4.
	 */
	private int status = 0;
	private Context context;
	/**
	 * Target of the current connect; GATT events whose device differs from it in address or name
	 * cause a disconnect. setStatus(0) and disconnect clear it.
	 */
	BleDevice connectingDevice = null;
	/**
	 * A copy made from connectingDevice when status goes to 3 or 4; used to match the device for
	 * onDisconnected and getConnectedDevice.
	 */
	BleDevice connectedDevice = null;
	private Thread scanThread = null;
	private ScanTask scanTask = null;
	private ReentrantLock unusedLock = null;
	private ArrayList<BandPacket> frameQueue;
	/**
	 * Holds the second and later chunks of the frame being written, drained one at a time by
	 * onCharacteristicWrite on the GATT callback thread, hence chunkQueueLock around every access.
	 */
	private ArrayList<byte[]> chunkQueue;
	private ReentrantLock frameQueueLock;
	private ReentrantLock chunkQueueLock;
	private ReentrantLock stateLock;
	/**
	 * writeDone is set once the last chunk's write succeeds; writeAck is set on each successful
	 * chunk write and restarts sendBytes' 3000 ms timer.
	 */
	private volatile boolean writeDone = false;
	private volatile boolean writeAck = false;
	/**
	 * A complete unescaped frame, written by the executor thread and read then cleared by
	 * receiveFrame.
	 */
	private volatile byte[] receivedBytes = null;
	/**
	 * Gathers notification pieces from a 0xC0-led start until a closing 0xC0 arrives.
	 */
	private byte[] partialBytes = null;
	/**
	 * One thread, so notifications are rebuilt in the order they arrive and partialBytes has a
	 * single writer.
	 */
	private ExecutorService executor;
	private BluetoothAdapter.LeScanCallback scanCallback;
	private BandCallback bandCallback;
	private int lastStatus = 0;
	private ReentrantLock pendingLock;
	/**
	 * The last parsed reply; its two sequence bytes give the next request's sequence through
	 * buildSequenceBytes.
	 */
	private BandPacket lastResponse;
	DevFuncUtil.DevFuncTable deviceProfile = null;
	private boolean secureMode = false;

	private BleClient(Context context) {
		this.context = context;
	}

	static BleClient getInstance(Context context) {
		if (instance == null) {
			instance = new BleClient(context);
		}
		return instance;
	}

	/**
	 * Returns null when the write fails or stalls, or when no complete frame arrives within
	 * timeout milliseconds.
	 */
	private BandPacket sendAndReceive(byte[] data, boolean isEncode, int timeout) {
		// A reply that came after an earlier request had timed out is dropped, so that it is not
		// taken for this request's reply.
		this.receivedBytes = null;
		this.partialBytes = null;
		if (!sendBytes(data, isEncode)) {
			return null;
		}
		return receiveFrame(timeout);
	}

	/**
	 * Returns true only after the write callback has seen every chunk succeed; false on no link, a
	 * status other than 3 or 4, empty data, or a 3000 ms stall.
	 */
	private boolean sendBytes(byte[] data, boolean needEscape) {
		if (gatt == null || !this.writeReady || this.sendCharacteristic == null) {
			return false;
		}
		// Status 3 is accepted because sendVerification must send before the link is bound.
		if (this.status != 3 && this.status != 4) {
			return false;
		}

		BandLog.d("BandCore", "sendBytes");
		if (data == null || data.length == 0) {
			return false;
		}
		if (needEscape) {
			data = escapeBytes(data);
		}
		BandLog.d("BandCore", BandLog.toHexString(data, "Send"));

		// Splits the frame into chunks
		int chunkSize = 20;
		int totalLen = data.length;
		byte[] first = null;
		int end;
		byte[] chunk;
		// Worked case: a 45-byte escaped frame gives ceil(45 / 20) = 3 chunks of 20, 20 and 5
		// bytes.
		int count = (int) Math.ceil(totalLen / (float) chunkSize);
		long lastTime;
		// Cleared before the first write so flags left over from the previous frame cannot end
		// this wait early.
		this.writeAck = false;
		this.writeDone = false;
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				end = chunkSize;
				// Only the last chunk is short: for i = 2 of 45 bytes, 45 - 40 = 5, so bytes 40 to
				// 44 are copied.
				if (totalLen - i * chunkSize < end) {
					end = totalLen - i * chunkSize;
				}
				chunk = Arrays.copyOfRange(data, i * chunkSize, i * chunkSize + end);
				// The first chunk is written below; the others are queued before that write so the
				// callback finds them when it fires.
				if (i == 0) {
					first = Arrays.copyOf(chunk, chunk.length);
				} else {
					this.chunkQueueLock.lock();
					this.chunkQueue.add(chunk);
					this.chunkQueueLock.unlock();
				}
			}
			lastTime = System.currentTimeMillis();

			BandLog.d("BandCore", BandLog.toHexString(first, "send detail"));
			this.sendCharacteristic.setValue(first);
			this.gatt.writeCharacteristic(this.sendCharacteristic);
		} else {
			byte[] frameBytes = Arrays.copyOf(data, totalLen);
			lastTime = System.currentTimeMillis();

			BandLog.d("BandCore", BandLog.toHexString(frameBytes, "send detail"));
			this.sendCharacteristic.setValue(frameBytes);
			this.gatt.writeCharacteristic(this.sendCharacteristic);
		}

		// wait for writing to be done
		while (true) {
			if (this.writeDone) {
				break;
			}
			if (System.currentTimeMillis() - lastTime >= 3000) {
				break;
			}
			if (this.writeAck) {
				this.writeAck = false;
				lastTime = System.currentTimeMillis();
			}
		}
		if (!this.writeDone) {
			// gatt timeout: the chunks not sent must not go out after the next frame's first chunk
			this.chunkQueueLock.lock();
			this.chunkQueue.clear();
			this.chunkQueueLock.unlock();
			return false;
		}
		return true;
	}

	/**
	 * 根据收发序列号计算出下一包序列号
	 */
	private byte[] buildSequenceBytes(int seqHi, int seqLo) {
		// Starting at zero, the first shift adds nothing, so the value is just seqHi * 256 +
		// seqLo.
		int lastSid = 0;
		lastSid = (lastSid << 8 & 0xFF00) + (seqHi & 0xFF);
		lastSid = (lastSid << 8 & 0xFF00) + (seqLo & 0xFF);
		lastSid += 1;
		byte[] newId = new byte[2];
		newId[1] = (byte) (lastSid & 0xFF);
		lastSid >>= 8;
		newId[0] = (byte) (lastSid & 0xFF);
		return newId;
	}

	private void restartScan(BluetoothAdapter.LeScanCallback callback) {
		// Stopping first makes the scan start afresh with the given callback.
		this.bluetoothAdapter.stopLeScan(callback);
		this.bluetoothAdapter.startLeScan(callback);
	}

	/**
	 * 接收到数据后解析
	 */
	private void onBytesReceived(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		// A piece that begins with 0xC0 and has more bytes starts a new frame and drops any
		// partial one; a lone 0xC0 piece, such as a closing marker sent alone, is appended
		// instead.
		if (data[0] == (byte) 0xC0 && data.length > 1) {
			this.partialBytes = data;
		} else if (this.partialBytes == null) {
			// A piece that arrives with no frame started is dropped.
			return;
		} else {
			int originLength = this.partialBytes.length;
			byte[] newBytes = new byte[originLength + data.length];
			System.arraycopy(this.partialBytes, 0, newBytes, 0, originLength);
			System.arraycopy(data, 0, newBytes, originLength, data.length);
			this.partialBytes = newBytes;
		}

		if (this.partialBytes.length < 9) {
			return;
		}

		// Inside the frame 0xC0 is always escaped by escapeBytes' scheme, so a trailing 0xC0 can
		// only be the closing marker.
		if (this.partialBytes[this.partialBytes.length - 1] != (byte) 0xC0) {
			return;
		}

		// partialBytes is left in place here; receiveFrame or sendAndReceive clear it along with
		// receivedBytes.
		this.receivedBytes = unescapeBytes(this.partialBytes);
		BandLog.d("BandCore", BandLog.toHexString(this.receivedBytes, "recv"));
	}

	/**
	 * Returns null when notifications were never enabled, the status is not 3 or 4, or no frame
	 * arrives within timeout milliseconds.
	 */
	private BandPacket receiveFrame(int timeout) {
		if (this.gatt == null || !this.notifyEnabled) {
			return null;
		}
		if (this.status != 3 && this.status != 4) {
			return null;
		}
		long time = System.currentTimeMillis();
		BandPacket frame = null;
		while (true) {
			if (System.currentTimeMillis() - time >= timeout) {
				break;
			}
			if (this.receivedBytes != null) {
				break;
			}
		}
		if (this.receivedBytes != null) {
			byte[] duplicate = Arrays.copyOf(this.receivedBytes, this.receivedBytes.length);
			BandLog.d("BandCore", "recvBytes--->" + BandLog.toHexString(duplicate, "Recv"));

			// Both are cleared so the next reply is rebuilt from its own start marker.
			this.receivedBytes = null;
			this.partialBytes = null;

			// build a frame
			frame = new BandPacket();
			// Layout after unescaping: bytes 0 to 7 are header fields, the last byte is the
			// checksum, and the bytes between are payload; a 12-byte frame gives payloadLen 3 from
			// bytes 8 to 10 and the checksum at 11.
			frame.setHead(duplicate[0]);
			frame.setSub(duplicate[1]);
			frame.setSeqHi(duplicate[2]);
			frame.setSeqLo(duplicate[3]);
			frame.setStatus1(duplicate[4]);
			frame.setStatus2(duplicate[5]);
			frame.setReserved1(duplicate[6]);
			frame.setReserved2(duplicate[7]);
			int payloadLen = duplicate.length - 9;
			byte[] payload = null;
			// A frame of only header and checksum gets a null payload.
			if (payloadLen > 0) {
				payload = new byte[payloadLen];
				System.arraycopy(duplicate, 8, payload, 0, payloadLen);
			}
			frame.setPayload(payload);
			frame.setChecksum(duplicate[duplicate.length - 1]);
			// Every parsed reply is stored, so the next request's sequence follows from it,
			// whichever method asked.
			this.lastResponse = frame;
		}
		return frame;
	}

	private void stopScan(BluetoothAdapter.LeScanCallback callback) {
		this.bluetoothAdapter.stopLeScan(callback);
	}

	/** 转译 */
	private byte[] escapeBytes(byte[] bytes) {
		int len = bytes.length;
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < len; i++) {
			if (bytes[i] == (byte) 0xC0) {
				list.add((byte) 0xDB);
				list.add((byte) 0xDC);
			} else if (bytes[i] == (byte) 0xDB) {
				list.add((byte) 0xDB);
				list.add((byte) 0xDD);
			} else {
				list.add(bytes[i]);
			}
		}
		// add frame markers
		list.add(0, (byte) 0xC0);
		list.add((byte) 0xC0);
		int size = list.size();
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * A value other than 0, 2, 3 or 4, such as the scan loop's 1, is stored in status but returns
	 * before lastStatus, so lastStatus keeps the last link state for cancelScan to restore.
	 */
	private void setStatus(int newStatus) {
		this.status = newStatus;

		switch (this.status) {
		case 0:
			BandLog.d("BandCore", "setDevStatus--->STATUS_DISCONNECTED");
			this.connectedDevice = null;
			this.connectingDevice = null;
			break;
		case 2:
			BandLog.d("BandCore", "setDevStatus--->STATUS_CONNECTING");
			break;
		case 3:
			BandLog.d("BandCore", "setDevStatus--->STATUS_CONNECTED");
			// connectingDevice is kept at 3, since sendVerification still checks the GATT device
			// against it.
			this.connectedDevice = BleDevice.copyOf(this.connectingDevice);
			break;
		case 4:
			BandLog.d("BandCore", "setDevStatus--->STATUS_BINDED");
			// At 4 the target moves to connectedDevice and connectingDevice is cleared, so later
			// events are matched against connectedDevice.
			if (this.connectingDevice != null) {
				this.connectedDevice = BleDevice.copyOf(this.connectingDevice);
				this.connectingDevice = null;
			}
			break;
		default:
			return;
		}
		this.lastStatus = newStatus;
	}

	/** 反转义 */
	private byte[] unescapeBytes(byte[] bytes) {
		int len = bytes.length;
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < len; i++) {
			if (bytes[i] == (byte) 0xC0) {
				continue;
			}
			// A 0xDB in last position fails the bounds check and is kept as a plain byte.
			if (bytes[i] == (byte) 0xDB && i < len - 1) {
				// an escape byte followed by an unknown code is dropped
				if (bytes[i + 1] == (byte) 0xDC) {
					list.add((byte) 0xC0);
					i++;
				} else if (bytes[i + 1] == (byte) 0xDD) {
					list.add((byte) 0xDB);
					i++;
				}
			} else {
				list.add(bytes[i]);
			}
		}
		int size = list.size();
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * Builds a new GATT callback on each call; the executor is made once and reused across calls.
	 */
	private void initGatt() {
		if (this.executor == null) {
			this.executor = Executors.newSingleThreadExecutor();
		}
		this.gattCallback = new BluetoothGattCallback() {
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				BandLog.d("BandCore", "onCharacteristicChanged");
				byte[] value = characteristic.getValue();
				BandLog.d("BandCore", BandLog.toHexString(value, "recv Ori"));
				// The value is taken on the callback thread and passed on, so rebuilding happens
				// off that thread in arrival order.
				BleClient.this.executor.execute(new Runnable() {
					// 通过线程池单线程来处理接收到的数据
					@Override
					public void run() {
						BleClient.this.onBytesReceived(value);
					}
				});
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				BandLog.d("BandCore", "onCharacteristicRead");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// A successfully read characteristic also has notifications turned on locally.
					BleClient.this.gatt.setCharacteristicNotification(characteristic, true);
					BandLog.d("BandCore", BandLog.toHexString(characteristic.getValue(), "read"));
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					int status) {
				BandLog.i("BandCore", "onCharacteristicWrite status=" + status);
				super.onCharacteristicWrite(gatt, characteristic, status);
				// Each successful write sends the next queued chunk, so chunks go out one at a
				// time in order; a write that does not succeed sets neither flag, and sendBytes
				// gives up after 3000 ms.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					BleClient.this.writeAck = true;
					BleClient.this.chunkQueueLock.lock();
					if (!BleClient.this.chunkQueue.isEmpty()) {
						byte[] chunk = BleClient.this.chunkQueue.remove(0);
						BandLog.d("BandCore", BandLog.toHexString(chunk, "send more"));
						BleClient.this.sendCharacteristic.setValue(chunk);
						BleClient.this.gatt.writeCharacteristic(BleClient.this.sendCharacteristic);
					} else {
						BleClient.this.writeDone = true;
					}
					BleClient.this.chunkQueueLock.unlock();
				}
			}

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int connStatus, int newState) {
				BandLog.d("BandCore", "onConnectionStateChange--->status=" + connStatus + " newState=" + newState
						+ " GATT_SUCCESS=0 STATE_CONNECTED=2 STATE_DISCONNECTED=0");
				if (connStatus == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

					// A link from any device that is not the current target, by address and name,
					// is dropped.
					if (gatt.getDevice() != null && (BleClient.this.connectingDevice == null
							|| !gatt.getDevice().getAddress().equals(BleClient.this.connectingDevice.getAddress())
							|| !gatt.getDevice().getName().equals(BleClient.this.connectingDevice.getName()))) {

						gatt.disconnect();
						return;
					}

					boolean rc = BleClient.this.gatt.discoverServices();
					BandLog.d("BandCore", "Attempting to start service discovery:" + rc);
					// If discovery cannot start, disconnecting leads into the disconnected branch
					// below, which reports the failure.
					if (!rc) {
						gatt.disconnect();
					}

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					gatt.close();

					if (BleClient.this.status == 2 || BleClient.this.status == 3) {

						if (gatt.getDevice() != null && BleClient.this.connectingDevice != null
								&& gatt.getDevice().getAddress().equals(BleClient.this.connectingDevice.getAddress())
								&& gatt.getDevice().getName().equals(BleClient.this.connectingDevice.getName())) {

							if (BleClient.this.bandCallback != null) {
								BleClient.this.bandCallback.onConnectFailed();
							}
						}
					} else if (BleClient.this.status == 4) {
						BleClient.this.frameQueueLock.lock();
						BleClient.this.frameQueue.clear();
						BleClient.this.frameQueueLock.unlock();
						BleClient.this.chunkQueueLock.lock();
						BleClient.this.chunkQueue.clear();
						BleClient.this.chunkQueueLock.unlock();

						if (gatt.getDevice() != null && BleClient.this.connectedDevice != null
								&& gatt.getDevice().getAddress().equals(BleClient.this.connectedDevice.getAddress())
								&& gatt.getDevice().getName().equals(BleClient.this.connectedDevice.getName())) {

							if (BleClient.this.bandCallback != null) {
								BleClient.this.bandCallback.onDisconnected();
							}
						}
					}

					// Status 0 also clears both device fields.
					BleClient.this.setStatus(0);
				} else {
					gatt.disconnect();
					gatt.close();

					if (BleClient.this.status == 2 || BleClient.this.status == 3) {

						if (gatt.getDevice() != null && BleClient.this.connectingDevice != null
								&& gatt.getDevice().getAddress().equals(BleClient.this.connectingDevice.getAddress())
								&& gatt.getDevice().getName().equals(BleClient.this.connectingDevice.getName())) {

							if (BleClient.this.bandCallback != null) {
								BleClient.this.bandCallback.onConnectFailed();
							}
						}
					} else if (BleClient.this.status == 4) {
						if (gatt.getDevice() != null && BleClient.this.connectedDevice != null
								&& gatt.getDevice().getAddress().equals(BleClient.this.connectedDevice.getAddress())
								&& gatt.getDevice().getName().equals(BleClient.this.connectedDevice.getName())) {

							if (BleClient.this.bandCallback != null) {
								BleClient.this.bandCallback.onDisconnected();
							}
						}
					}
					// The closed GATT reports nothing more, so the state goes back to 0 here.
					BleClient.this.setStatus(0);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BandLog.d("BandCore", "onServicesDiscovered");

				// Discovery results from a device other than the target are dropped the same way
				// as in onConnectionStateChange.
				if (gatt.getDevice() != null && (BleClient.this.connectingDevice == null
						|| !gatt.getDevice().getAddress().equals(BleClient.this.connectingDevice.getAddress())
						|| !gatt.getDevice().getName().equals(BleClient.this.connectingDevice.getName()))) {

					gatt.disconnect();
					return;
				}

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Both characteristics are searched for in every service, whatever the service
					// UUID.
					for (BluetoothGattService service2 : gatt.getServices()) {
						BandLog.d("BandCore", "----- service uuid : " + service2.getUuid().toString());
						for (BluetoothGattCharacteristic chara : service2.getCharacteristics()) {
							BandLog.d("BandCore", "        chara uuid : " + chara.getUuid().toString());
							if (chara.getUuid().equals(BleClient.recvUuid)) {
								Log.d("BandCore", "        RECV chara uuid : " + chara.getUuid().toString());
								// enable notification
								BleClient.this.gatt.setCharacteristicNotification(chara, true);
								BluetoothGattDescriptor descriptor = chara
										.getDescriptor(BleClient.descriptorUuid);
								String property = PropertyUtil.describe(chara.getProperties());
								BandLog.v("BandCore", "\t\t\t--->property = " + property);
								if (property.contains("NOTIFY")) {
									BandLog.v("BandCore", "\t\t\t--->Bind Recv = NOTIFY");
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								} else {
									if (property.contains("INDICATE")) {
										BandLog.v("BandCore", "\t\t\t--->Bind Recv = INDICATE");
										descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
									}
								}
								gatt.writeDescriptor(descriptor);
								// Set once the descriptor write is issued, without waiting for its
								// result.
								BleClient.this.notifyEnabled = true;
							}
							if (chara.getUuid().equals(BleClient.sendUuid)) {
								Log.d("BandCore", "       SEND  chara uuid : " + chara.getUuid().toString());
								String property2 = PropertyUtil.describe(chara.getProperties());
								BandLog.v("BandCore", "\t\t\t--->property = " + property2);
								if (property2.contains("WRITE_NO_RESPONSE")) {
									BandLog.v("BandCore", "\t\t\t--->Bind Send = WRITE_TYPE_NO_RESPONSE");
									// No-response is preferred when both are offered.
									chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								} else if (property2.contains("WRITE_WITH_RESPONSE")) {
									BandLog.v("BandCore", "\t\t\t--->Bind Send = WRITE_TYPE_DEFAULT");
									chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
								}
								BleClient.this.sendCharacteristic = chara;
								BleClient.this.writeReady = true;
							}
						}
					}
					// Only with both characteristics found does status become 3; status 4 comes
					// later from sendVerification.
					if (BleClient.this.writeReady && BleClient.this.notifyEnabled
							&& BleClient.this.sendCharacteristic != null) {
						BandLog.d("BandCore", "----- connect ok -----");
						BleClient.this.setStatus(3);
						if (BleClient.this.bandCallback != null) {
							BleClient.this.bandCallback.onConnected();
						}
					} else {
						gatt.disconnect();
						// A failure is reported here only while still at status 2.
						if (BleClient.this.status == 2 && BleClient.this.bandCallback != null) {
							BleClient.this.setStatus(0);
							BleClient.this.bandCallback.onConnectFailed();
						}
					}
					return;
				}
				// A failed discovery disconnects, and the disconnect callback then reports the
				// failure.
				gatt.disconnect();
			}
		};
	}

	/**
	 * Sends request 01 03 with the next sequence and returns the reply payload. Throws
	 * DEVICE_DISCONNECTED when not bound or on no reply, LAST_SSC_LOST when no earlier reply
	 * exists, and CMD_ERROR with the status bytes as hex, e.g. 0x6A and 0x82 give "6A82".
	 */
	synchronized ArrayList<Byte> readData(int timeout) throws BandException {
		if (!isBluetoothReady() || this.status != 4) {
			throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
		}

		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0x01);
		frame.setSub((byte) 0x00);
		if (this.lastResponse != null) {
			byte[] nextSeqBytes = buildSequenceBytes(this.lastResponse.getSeqHi(), this.lastResponse.getSeqLo());
			frame.setSeqHi(nextSeqBytes[0]);
			frame.setSeqLo(nextSeqBytes[1]);
		} else {
			throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_LAST_SSC_LOST);
		}
		frame.setStatus1((byte) 0x01);
		frame.setStatus2((byte) 0x03);
		frame.setReserved1((byte) 0x00);
		frame.setReserved2((byte) 0x00);

		frame.build();

		// lastResponse is not set here, but receiveFrame stores the parsed reply there, so the
		// sequence still advances.
		BandPacket response = sendAndReceive(frame.toBytes(), true, timeout);
		if (response != null && (0xFF & response.getStatus1()) == 0x00 && (0xFF & response.getStatus2()) == 0x00) {
			return response.getPayloadList();
		} else {
			if (response == null) {
				throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
			} else {
				throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_CMD_ERROR,
						String.format("%02X%02X", response.getStatus1(), response.getStatus2()));
			}
		}
	}

	/**
	 * Sends request 01 04 with data as payload; every failure returns null instead of throwing.
	 */
	synchronized ArrayList<Byte> writeData(ArrayList<Byte> data, int timeout) {
		if (!isBluetoothReady() || this.status != 4) {
			return null;
		}
		if (data == null) {
			return null;
		}
		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0x01);
		frame.setSub((byte) 0x00);
		if (this.lastResponse != null) {
			byte[] nextSeqBytes = buildSequenceBytes(this.lastResponse.getSeqHi(), this.lastResponse.getSeqLo());
			frame.setSeqHi(nextSeqBytes[0]);
			frame.setSeqLo(nextSeqBytes[1]);
		} else {
			return null;
		}
		frame.setStatus1((byte) 0x01);
		frame.setStatus2((byte) 0x04);

		frame.setPayloadList(data);
		frame.build();

		BandPacket response = sendAndReceive(frame.toBytes(), true, timeout);

		// A failed exchange sets lastResponse to null, after which readData throws LAST_SSC_LOST,
		// writeData returns null, and readInfo starts again at sequence 0000.
		this.lastResponse = response;
		if (response != null && (0xFF & response.getStatus1()) == 0x00 && (0xFF & response.getStatus2()) == 0x00) {
			return response.getPayloadList();
		} else {
			return null;
		}
	}

	/**
	 * Binds a connected link: sends request 00 05 at sequence 0000 with payload 0x02 followed by
	 * data, waits up to 25000 ms, and on a 00 00 reply moves to status 4 and calls onBound.
	 */
	void sendVerification(byte[] data) {
		if (this.gatt != null && this.connectingDevice != null) {
			BandLog.d("BandCore", "gett.addr" + this.gatt.getDevice().getAddress() + " current.addr"
					+ this.connectingDevice.getAddress() + " gett.name" + this.gatt.getDevice().getName()
					+ " current.name" + this.connectingDevice.getName());
		}

		// Checked again after the long wait below, since the target or link may change meanwhile;
		// a mismatch disconnects without reporting.
		if (this.connectingDevice == null || (this.gatt != null && !(this.gatt.getDevice().getAddress()
				.equals(this.connectingDevice.getAddress())
				&& this.gatt.getDevice().getName().equals(this.connectingDevice.getName())))) {
			disconnect();
			return;
		}

		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0x01);
		frame.setSub((byte) 0x00);
		frame.setSeqHi((byte) 0x00);
		frame.setSeqLo((byte) 0x00);
		frame.setStatus1((byte) 0x00);
		frame.setStatus2((byte) 0x05);
		frame.setReserved1((byte) 0x00);
		frame.setReserved2((byte) 0x17);

		ArrayList<Byte> payload = new ArrayList<Byte>();
		payload.add((byte) 0x02);
		for (byte b : data) {
			payload.add(b);
		}
		frame.setPayloadList(payload);
		frame.build();

		BandPacket response = sendAndReceive(frame.toBytes(), true, 25000);

		if (this.connectingDevice == null || (this.gatt != null && !(this.gatt.getDevice().getAddress()
				.equals(this.connectingDevice.getAddress())
				&& this.gatt.getDevice().getName().equals(this.connectingDevice.getName())))) {
			disconnect();
			return;
		}

		if (response != null && (0xFF & response.getStatus1()) == 0x00 && (0xFF & response.getStatus2()) == 0x00) {
			setStatus(4);
			this.bandCallback.onBound();
		} else {
			// Any other outcome resets status, drops the link and reports a failed connect.
			setStatus(0);
			disconnect();
			this.bandCallback.onConnectFailed();
		}
	}

	/**
	 * Each call while not ready stops the scan loop and reports 1001 or 1002 through onError
	 * again, including calls made from isConnected and the request methods.
	 */
	boolean isBluetoothReady() {
		if (this.bluetoothAdapter == null) {

			if (this.scanTask != null)
				this.scanTask.running = false;

			if (bandCallback != null) {
				bandCallback.onError(1001, "该设备无蓝牙模块");
			}

			return false;
		} else if (!this.bluetoothAdapter.isEnabled()) {

			if (this.scanTask != null)
				this.scanTask.running = false;

			if (this.bandCallback != null) {
				bandCallback.onError(1002, "蓝牙未开启");
			}

			return false;
		}
		return true;
	}

	public boolean startScan(BluetoothAdapter.LeScanCallback callback) {
		if (!isBluetoothReady()) {
			return false;
		}

		// The callback is replaced even when the loop is running, so the running loop uses it from
		// its next restart.
		this.scanCallback = callback;

		// A live loop is left alone; otherwise a new thread is started on the same task object.
		if (this.scanThread != null && this.scanThread.isAlive() && this.scanTask.running) {
			return true;
		}

		if (this.scanTask == null) {
			this.scanTask = new ScanTask();
		}

		this.scanTask.running = true;
		this.scanThread = new Thread(this.scanTask);

		this.scanThread.start();

		return true;
	}

	/**
	 * Returns false on a null argument or a missing Bluetooth service or adapter; in those cases
	 * the GATT callback, queues and locks are not built.
	 */
	boolean init(BandCallback callback, PrefsStore prefsStore) {
		if (callback == null) {
			return false;
		}
		if (prefsStore == null) {
			return false;
		}
		this.bandCallback = callback;
		this.prefsStore = prefsStore;

		this.mainHandler = new Handler(Looper.getMainLooper());
		// initialize ble service.
		this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (this.bluetoothManager == null) {
			return false;
		}
		// initialize adapter.
		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			return false;
		}
		initGatt();
		this.unusedLock = new ReentrantLock();
		this.frameQueue = new ArrayList<BandPacket>();
		this.chunkQueue = new ArrayList<byte[]>();
		this.frameQueueLock = new ReentrantLock();
		this.chunkQueueLock = new ReentrantLock();
		this.stateLock = new ReentrantLock();
		this.pendingLock = new ReentrantLock();
		return true;
	}

	boolean connect(final BleDevice device) {
		// Allowed only from 0 or 1; cancelScan may turn 1 back into lastStatus, so the second
		// check refuses when a link state was restored.
		if (!isBluetoothReady() || (this.status != 0 && this.status != 1)) {
			return false;
		}
		cancelScan();
		if (this.status != 0) {
			return false;
		}
		// Cleared so discovery must find both characteristics again for this link.
		this.writeReady = false;
		this.notifyEnabled = false;
		String addr = device.getAddress();
		if (addr == null || addr.length() <= 0) {
			return false;
		}

		setStatus(2);
		this.connectingDevice = device;

		// connectGatt runs on the main looper, so gatt still holds its earlier value until that
		// post runs; autoConnect false asks for a direct connection.
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothDevice device = BleClient.this.bluetoothAdapter.getRemoteDevice(addr);
				BleClient.this.gatt = device.connectGatt(BleClient.this.context, false, BleClient.this.gattCallback);
			}
		});

		return true;
	}

	/**
	 * Enabling sends 01 02 at sequence 0000 and takes the reply's first two payload bytes as the
	 * new sequence; disabling sends 01 01 at the next sequence and clears lastResponse when the
	 * reply has a payload. secureMode stays false on any exception.
	 */
	synchronized boolean setSecureMode(boolean enable, int timeout) throws BandException {
		if (!isBluetoothReady() || this.status != 4) {
			throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
		}
		this.secureMode = false;

		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0x01);
		frame.setSub((byte) 0x00);
		if (enable) {
			frame.setSeqHi((byte) 0x00);
			frame.setSeqLo((byte) 0x00);
			frame.setStatus1((byte) 0x01);
			frame.setStatus2((byte) 0x02);
		} else {
			if (this.lastResponse != null) {
				byte[] nextSeqBytes = buildSequenceBytes(this.lastResponse.getSeqHi(), this.lastResponse.getSeqLo());
				frame.setSeqHi(nextSeqBytes[0]);
				frame.setSeqLo(nextSeqBytes[1]);
			} else {
				throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_LAST_SSC_LOST);
			}
			frame.setStatus1((byte) 0x01);
			frame.setStatus2((byte) 0x01);
		}
		frame.setReserved1((byte) 0x00);
		frame.setReserved2((byte) 0x00);
		frame.build();
		BandPacket response = sendAndReceive(frame.toBytes(), true, timeout);
		if (response == null || (0xFF & response.getStatus1()) != 0x00 || (0xFF & response.getStatus2()) != 0x00) {
			if (response == null) {
				throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_DEVICE_DISCONNECTED);
			} else {
				throw new BandException(BandException.ErrorCode.GD_CMD_EXCEPTION_CMD_ERROR,
						String.format("%02X%02X", response.getStatus1(), response.getStatus2()));
			}
		}
		// success
		if (response.getPayload() != null) {
			if (enable) { // enter secure mode
				// lastResponse is the reply itself here, since receiveFrame stored it, so its
				// sequence is overwritten with the two payload bytes.
				this.lastResponse.setSeqHi(response.getPayload()[0]);
				this.lastResponse.setSeqLo(response.getPayload()[1]);
			} else { // exit secure mode
				// With lastResponse cleared, the next readInfo starts at sequence 0000.
				this.lastResponse = null;
			}
		}
		this.secureMode = enable;
		return true;
	}

	/**
	 * Unlike readData and writeData it needs no earlier reply: without one it starts at sequence
	 * 0000. Sends request 00 01 and returns the payload, or null on any failure.
	 */
	synchronized ArrayList<Byte> readInfo(int timeout) {
		if (!isBluetoothReady() || this.status != 4) {
			return null;
		}
		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0x01);
		frame.setSub((byte) 0x00);
		if (this.lastResponse == null) {
			frame.setSeqHi((byte) 0x00);
			frame.setSeqLo((byte) 0x00);
		} else {
			byte[] nextSeqBytes = buildSequenceBytes(this.lastResponse.getSeqHi(), this.lastResponse.getSeqLo());
			frame.setSeqHi(nextSeqBytes[0]);
			frame.setSeqLo(nextSeqBytes[1]);
		}

		frame.setStatus1((byte) 0x00);
		frame.setStatus2((byte) 0x01);
		frame.build();

		BandPacket response = sendAndReceive(frame.toBytes(), true, timeout);

		this.lastResponse = response;
		if (response == null || (0xFF & response.getStatus1()) != 0x00 || (0xFF & response.getStatus2()) != 0x00) {
			return null;
		}
		return response.getPayloadList();
	}

	/**
	 * Stops the loop and the LE scan; at status 1 it returns to lastStatus when the system still
	 * lists a GATT link matching connectedDevice, else to 0. E.g. bound at 4, the scan sets 1, and
	 * cancelling restores 4 if the band is still linked.
	 */
	public void cancelScan() {
		if (this.scanThread != null && this.scanThread.isAlive()) {
			this.scanTask.running = false;
		}

		stopScan(this.scanCallback);

		if (this.status == 1) {
			int newStatus = 0;
			BluetoothDevice connectedDevice = getConnectedDevice();
			if (connectedDevice != null) {
				newStatus = this.lastStatus;
			}
			setStatus(newStatus);
		}
	}

	boolean disconnect() {
		// Cleared first, so GATT events for the old target no longer match it and no failed
		// connect is reported for it.
		this.connectingDevice = null;

		if (!isBluetoothReady() || this.gatt == null) {
			setStatus(0);
			return false;
		}

		// Status reaches 0 through the disconnect callback; it is set here only when Bluetooth is
		// off or there is no GATT.
		this.gatt.disconnect();

		return true;
	}

	/**
	 * Sends request 20 01 with head 0xAC, waits 3000 ms, and accepts only a reply that echoes 0xAC
	 * with status 00 00.
	 */
	void requestProfile() {
		this.deviceProfile = null;
		BandPacket frame = new BandPacket();
		frame.setHead((byte) 0xAC);
		frame.setSub((byte) 0x00);
		frame.setSeqHi((byte) 0x00);
		frame.setSeqLo((byte) 0x00);
		frame.setStatus1((byte) 0x20);
		frame.setStatus2((byte) 0x01);
		frame.setReserved1((byte) 0x00);
		frame.setReserved2((byte) 0x00);
		frame.build();
		BandPacket response = sendAndReceive(frame.toBytes(), true, 3000);
		DevFuncUtil.DevFuncTable profile = null;
		if (response != null && (0xFF & response.getHead()) == 0xAC
				&& (0xFF & response.getStatus1()) == 0x00 && (0xFF & response.getStatus2()) == 0x00) {
			int length = 0;
			// The two length bytes form a big-endian count: 0x01, 0x2C give 300, which is passed
			// with the payload to the table parser.
			length = (length << 8 & 0xFF00) + (response.getLengthHi() & 0xFF);
			length = (length << 8 & 0xFF00) + (response.getLengthLo() & 0xFF);
			profile = DevFuncUtil.parseDevFuncTable(response.getPayload(), length);

		}
		if (profile != null && profile.isFullTable) {
			this.deviceProfile = profile;
		}

		// only a complete table is reported, otherwise null
		this.bandCallback.onDeviceProfile(this.deviceProfile);
	}

	/**
	 * Bluetooth went off: the scan loop stops, the link is dropped without waiting for GATT, and
	 * the state goes back to 0. A bound band is reported as disconnected.
	 */
	void handleBluetoothOff() {
		if (this.scanTask != null) {
			this.scanTask.running = false;
		}
		if (this.gatt != null) {
			this.gatt.close();
			this.gatt = null;
		}
		this.chunkQueueLock.lock();
		this.chunkQueue.clear();
		this.chunkQueueLock.unlock();
		this.writeReady = false;
		this.notifyEnabled = false;
		// Clearing this makes readData and writeData refuse until a new reply arrives, and
		// readInfo restart at 0000.
		this.lastResponse = null;
		this.secureMode = false;
		// Checked before setStatus(0), which would lose the bound state.
		if (this.status == 4 && this.bandCallback != null) {
			this.bandCallback.onDisconnected();
		}
		setStatus(0);
	}

	boolean isConnected() {
		// Status 3 is not enough; only a bound link counts.
		return isBluetoothReady() && this.status == 4;
	}

	/**
	 * Returns null when there is no GATT, manager or connectedDevice, or when no device in the
	 * system's GATT list matches.
	 */
	BluetoothDevice getConnectedDevice() {
		BluetoothDevice bt = null;
		if (this.gatt != null && this.bluetoothManager != null) {
			BandLog.d("BandCore", "getConnectedDevice--->111111");
			if (this.connectedDevice == null) {
				return null;
			}
			// A device matches only when both address and name are equal.
			List<BluetoothDevice> devs = this.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice dev : devs) {
				BandLog.d("BandCore", "getConnectedDevice--->dev.getAddress()=" + dev.getAddress()
						+ " mCurDevice.getmAddress()=" + this.connectedDevice.getAddress());
				if (dev.getAddress().equals(this.connectedDevice.getAddress())
						&& dev.getName().equals(this.connectedDevice.getName())) {

					bt = dev;
					break;
				}
			}
		}
		return bt;
	}

}
