package com.dh.bluelock.service;

import android.app.Service;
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
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dh.bluelock.callback.ServiceCallback;
import com.dh.bluelock.object.PacketBuffer;
import com.dh.bluelock.util.BleUuids;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.FrameCodec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothBoardService extends Service {
	/**
	 * Both characteristics resolve from DATA_UUID, so writes and notifications share one
	 * characteristic; isReady needs both non-null.
	 */
	private final static String TAG = BluetoothBoardService.class
			.getSimpleName();

	/**
	 * GATT UUIDs used to talk to the board.
	 */
	public final static UUID DATA_UUID = UUID.fromString(BleUuids.DATA);
	public final static UUID SERVICE_UUID = UUID.fromString(BleUuids.SERVICE);
	public final static UUID CONFIG_UUID = UUID.fromString(BleUuids.CONFIG);
	public final static UUID HEART_RATE_UUID = UUID.fromString(BleUuids.HEART_RATE);

	BluetoothGattCharacteristic writeCharacteristic;

	BluetoothGattCharacteristic notifyCharacteristic;

	BluetoothAdapter bluetoothAdapter;

	String deviceAddress;

	BluetoothGatt bluetoothGatt;

	private BluetoothManager bluetoothManager;

	Handler replyHandler;

	Handler commandHandler;

	private ServiceCallback serviceCallback;

	private final IBinder binder = new LocalBinder(this);

	int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	long lastConnectTime;

	/**
	 * Counts automatic reconnects after an early drop. The callback retries while this is below 2,
	 * so disconnect() sets it to 2 to stop them.
	 */
	int retryCount = 0;

	/**
	 * Set once service discovery succeeds; while it is false, a disconnect triggers a reconnect
	 * attempt.
	 */
	boolean servicesReady = false;

	private final int MAX_DISCOVER_RETRIES = 2;

	/**
	 * Counts rediscoverServices calls since the last STATE_CONNECTED, which resets it.
	 */
	int discoverRetries;

	/**
	 * Holds at most one command: sendCommand clears it before adding, a reply (what 3) clears it,
	 * and message 13 resends what is left.
	 */
	List pendingMessages;

	/**
	 * Collects a 55AA frame longer than one packet until PacketBuffer reports it full; null while
	 * no frame is being collected.
	 */
	PacketBuffer frameBuffer;

	@Override
	public void onCreate() {
		super.onCreate();
		pendingMessages = Collections.synchronizedList(new ArrayList());
		commandHandler = new CommandHandler(this);
		replyHandler = new ReplyHandler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Implements callback methods for GATT events that the app cares about. For
	 * example,connection change and services discovered.
	 */
	private final BluetoothGattCallback gattCallback = new BoardGattCallback(
			this);

	/**
	 * Calls the hidden BluetoothGatt.refresh() through reflection to drop the cached service
	 * table. Any failure, including a missing method, is ignored.
	 */
	final void refreshCache() {
		try {
			BluetoothGatt bluetoothGatt = this.bluetoothGatt;
			Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				localMethod.invoke(bluetoothGatt);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Runs only while a characteristic is unset. On success it enables notifications, switches
	 * writes to no-response and posts what 4 after 20 ms. If the service or characteristics are
	 * missing, it schedules message 12 in 1 s and runs discovery again.
	 */
	final void resolveCharacteristics() {
		if (this.writeCharacteristic == null
				|| this.notifyCharacteristic == null) {
			if (null == this.bluetoothGatt) {
				return;
			}

			BluetoothGattService bluetoothGattService = this.bluetoothGatt
					.getService(SERVICE_UUID);
			if (bluetoothGattService != null) {
				writeCharacteristic = bluetoothGattService
						.getCharacteristic(DATA_UUID);
				notifyCharacteristic = bluetoothGattService
						.getCharacteristic(DATA_UUID);

				if (writeCharacteristic == null
						|| notifyCharacteristic == null) {
					if (bluetoothGatt != null) {
						// Replace any pending 12 so only one discovery timer runs.
						commandHandler
								.removeMessages(12);
						commandHandler.sendEmptyMessageDelayed(
								12, 1000);
						rediscoverServices();
						return;
					}
				}
				if (notifyCharacteristic != null) {
					final BluetoothGattCharacteristic characteristic = notifyCharacteristic;
					if (bluetoothAdapter != null && bluetoothGatt != null) {
						bluetoothGatt.setCharacteristicNotification(characteristic, true);

						// The local notification flag alone is not enough; writing the client
						// configuration descriptor tells the board to start sending.
						if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
							BluetoothGattDescriptor descriptor = characteristic
									.getDescriptor(UUID
											.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							bluetoothGatt.writeDescriptor(descriptor);
						}

						if (DATA_UUID.equals(characteristic.getUuid())) {
							BluetoothGattDescriptor descriptor = characteristic
									.getDescriptor(UUID
											.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

							bluetoothGatt.writeDescriptor(descriptor);
						}
					}
				}

				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				final Message msg = new Message();
				msg.what = 4;
				msg.obj = "1";
				replyHandler.sendMessageDelayed(msg, 20);
				FrameCodec.logDebug("service found.");
				Log.e(TAG, "service found.");
			}

			if ((writeCharacteristic == null || notifyCharacteristic == null)) {
				if (bluetoothGatt == null) {
					return;
				}

				commandHandler.removeMessages(12);
				commandHandler.sendEmptyMessageDelayed(
						12, 1000);
				this.bluetoothGatt.discoverServices();
				return;
			}
		}
	}

	/**
	 * True only when both characteristics are resolved on a live GATT object.
	 */
	public final boolean isReady() {
		if (bluetoothGatt != null && writeCharacteristic != null
				&& notifyCharacteristic != null) {
			return true;
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular
		// example, close() is
		// invoked when the UI is disconnected from the Service.
		closeGatt();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public final boolean initBluetooth() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) this
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		// When Bluetooth is off, this asks the user to turn it on but still returns true before
		// the adapter is enabled.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// NEW_TASK is required to start an activity from a Service context.
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
		}
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public final boolean connect(final String address) {
		try {
			pendingMessages.clear();
			FrameCodec.logDebug("*********connect new Addr: " + address
					+ " oldAddr: " + deviceAddress);
			// A null address, as after closeGatt, fails here rather than throwing.
			if (bluetoothAdapter == null || address == null) {
				return false;
			}

			// Previously connected device. Try to reconnect.
			if (deviceAddress != null && address.equals(deviceAddress)
					&& bluetoothGatt != null) {
				// Same address and a live GATT object: reuse it rather than opening a second
				// client.
				if (bluetoothGatt.connect()) {
					bluetoothGatt.discoverServices();

					connectionState = BluetoothProfile.STATE_CONNECTING;
					return true;
				}
				return false;
			}

			final BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				return false;
			}
			// We want to directly connect to the device, so we are setting the
			// autoConnect
			// parameter to false.
			retryCount = 0;// clear connection retry count
			servicesReady = false; // clear connection status
			// Release the old client and its cached characteristics before the new one is opened.
			closeGatt();
			bluetoothGatt = device.connectGatt(this, false, gattCallback);

			bluetoothGatt.discoverServices();
			Log.d(TAG, "Trying to create a new connection.");
			deviceAddress = address;
			connectionState = BluetoothProfile.STATE_CONNECTING;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public final void disconnect() {
		try {
			FrameCodec.logDebug("*********disconnect addr: " + deviceAddress);
			if (bluetoothAdapter == null) {
				return;
			}

			retryCount = 2; // no automatic reconnect after this disconnect

			FrameCodec.logDebug("start mBluetoothGatt disconnect ");
			if (this.bluetoothGatt == null) {
				return;
			}
			this.bluetoothGatt.disconnect();
		} catch (Exception localException) {
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public final void closeGatt() {
		try {
			FrameCodec.logDebug("*********call close method");
			if (bluetoothGatt == null) {
				return;
			}

			FrameCodec.logDebug("*********close addr: "
					+ bluetoothGatt.getDevice().getAddress());

			// With the address cleared, a later connect to the same device opens a new GATT
			// instead of reusing this one.
			deviceAddress = null;
			bluetoothGatt.close();
			bluetoothGatt = null;
			writeCharacteristic = null;
			notifyCharacteristic = null;
		} catch (Exception ex) {
		}
	}

	public final int getConnectionState() {
		return connectionState;
	}

	/**
	 * Runs discovery at most MAX_DISCOVER_RETRIES + 1 = 3 times, and the third run also refreshes
	 * the cache. Further calls do nothing until the next connect resets the count.
	 */
	final void rediscoverServices() {
		if (bluetoothGatt == null || discoverRetries > MAX_DISCOVER_RETRIES) {
			return;
		}
		bluetoothGatt.discoverServices();
		discoverRetries++;
		if (discoverRetries > MAX_DISCOVER_RETRIES) {
			refreshCache();
		}
	}

	/**
	 * Sends cmd, a hex string, to the board. When not connected, it only starts a reconnect to the
	 * last address and drops cmd. Otherwise cmd becomes the single pending entry and message 13
	 * resends it after 2 s, or 4 s for "22" and "26", plus 1.5 s for board type 0, unless a reply
	 * clears it first.
	 */
	public final void sendCommand(String cmd) {
		FrameCodec.logDebug("send org cmd: " + cmd);
		
		if(BluetoothProfile.STATE_CONNECTED != connectionState)
		{
			connect(this.deviceAddress);
			
			return;
		}

		if(null == writeCharacteristic)
		{
			resolveCharacteristics();
		}

		if(null == writeCharacteristic)
		{
			bluetoothGatt.discoverServices();
		}
		
		// Re-frames the command. The first 6 hex chars are the header, and its last byte becomes
		// the payload length in bytes. The payload's last byte becomes a checksum over length plus
		// payload, and everything after the header is encrypted again. Example: a 20-char payload
		// gives length 10 as two hex digits.
		if (Constants.NEED_ENCRYPT_OR_DECRYPT) {
			String frameHeader = cmd.substring(0, 6);
			String s = cmd.substring(6, cmd.length());
			String realData = CryptoUtil.decrypt(s);
			String lenStr = FrameCodec.toPaddedHex(realData.length() / 2, 2);
			frameHeader = frameHeader.substring(0, 4) + lenStr;
			String checkData = lenStr
					+ realData.substring(0, realData.length() - 2);

			String checkStr = FrameCodec.checksumHex(checkData);
			cmd = frameHeader + realData.substring(0, realData.length() - 2)
					+ checkStr;

			frameHeader = cmd.substring(0, 6);
			s = cmd.substring(6, cmd.length());
			cmd = frameHeader + FrameCodec.bytesToHex(CryptoUtil.encrypt(s));

		}
		
		pendingMessages.clear();
		pendingMessages.add(cmd);
	
		commandHandler.removeMessages(13);
		
		int resendDelay = 2000;
		if(cmd.equals("22") || cmd.equals("26"))
		{
			resendDelay = 4000;
		}
		
		// Board type is the first two characters of the device name read as hex; it stays -1 if
		// reading it throws.
		int boardType = -1;
		try {
			boardType = FrameCodec.hexToInt(bluetoothGatt.getDevice().getName()
					.substring(0, 2));
		} catch (Exception e) {
		}
		if(boardType == 0)
		{
			resendDelay = resendDelay + 1500;
		}		
		
		commandHandler.sendEmptyMessageDelayed(13,
				resendDelay);
		
		if(null == writeCharacteristic)
		{
			return;
		}

		// Delay before the first write: 1200 ms for type 0, 100 ms for types 11 and 12, 10 ms
		// otherwise.
		int timeInterval = 10;
		switch (boardType) {
		case 0:
			timeInterval = 1200;
			break;
		case 11:
		case 12:
			timeInterval = 100;
			break;
		default:
			break;
		}
		
		FrameCodec.logDebug("timeIntaval: " + timeInterval);
		// commands longer than 40 hex chars (20 bytes) are sent in two parts
		if (cmd.length() <= 40)
		{
			Message msg = new Message();
			msg.what = 5;
			msg.obj = cmd;
			
			commandHandler.sendMessageDelayed(msg, timeInterval);

		} else {
			// The second part goes 10 ms after the first so the two writes stay in order.
			String part1 = cmd.substring(0, 40);

			String part2 = cmd.substring(40, cmd.length());
			Message msg = new Message();
			msg.what = 5;
			msg.obj = part1;
			
			commandHandler.sendMessageDelayed(msg, timeInterval);
		
			msg = new Message();
			msg.what = 5;
			msg.obj = part2;
		
			
			commandHandler.sendMessageDelayed(msg, timeInterval + 10);
		}
	}


	/**
	 * Called when a reply arrives, so the pending command is not resent.
	 */
	final void clearPending() {
		pendingMessages.clear();
		commandHandler.removeMessages(13);
	}

	/**
	 * Processes the data sent back from the Bluetooth device. It will perform
	 * different actions based on the type of the message.
	 * 
	 * @param what
	 *            type of message
	 * @param obj
	 *            body of the message.
	 */
	public final void dispatchMessage(int what, String obj) {
		// what codes: 1 connection state, 2 services discovered (ignored here), 3 received frame,
		// 4 characteristic setup done.
		switch (what) {
		case 4:
			notifyCallback("serviceAction", null, obj);
			break;
		case 1:
			notifyCallback("connDevice", null,
					String.valueOf(FrameCodec.hexToInt(obj)));
			break;
		case 2:
			break;
		case 3:
			clearPending();
			String cmd = FrameCodec.getFrameType(obj);
			notifyCallback("dataArrive", cmd, obj);
			FrameCodec.logDebug("cmd: " + cmd);
			break;
		}
	}

	/**
	 * Report back the event to the activity.
	 * 
	 * @param type
	 *            type of the data
	 * @param alarmType
	 *            type of the alarm
	 * @param value
	 *            The value of the data.
	 */
	private void notifyCallback(String type, String alarmType, String value) {
		// Listener exceptions are swallowed so they never reach the Handler's looper.
		if (serviceCallback != null) {
			try {
				serviceCallback.onEvent(type, alarmType, value);
			} catch (Exception ex) {
			}
		}
	}

	public final void setCallback(ServiceCallback listener) {
		this.serviceCallback = listener;
	}
}
