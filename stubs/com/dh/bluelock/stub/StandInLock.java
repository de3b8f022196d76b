package com.dh.bluelock.stub;

import static com.dh.bluelock.util.Constants.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.util.BleUuids;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.FrameCodec;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a BLE door lock (a device, which can't be had here), for tests and the example
 * only, on Robolectric's Bluetooth shadows. It advertises its name and RSSI to running LE scans,
 * accepts GATT connections with the DATA characteristic, joins the chunks written to it into
 * frames and answers each from its own state, in notifications of at most 20 bytes.
 */
public class StandInLock {
	public static final byte DONE = 0;
	public static final byte WRONG_PASSWORD = 1;
	public static final byte REFUSED = 2;
	private static final String HARDWARE_VERSION = "HW-1.0";
	private static final String SOFTWARE_VERSION = "SW-2.1";

	private final String address;
	private final int rssi;
	private final BluetoothDevice device;
	private final BluetoothGattService gattService;
	private final BluetoothGattCharacteristic data;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback client;

	private String password;
	private String name;
	private int sensitivity;
	private int open;
	/** What each set-command sent last, by its frame type. */
	private final Map<Integer, List> settings = new HashMap<Integer, List>();
	/** Each key as [key, attribute]. */
	private final List<List> keys = new ArrayList<List>();
	private final List units = new ArrayList();
	private final List<String> records = new ArrayList<String>();
	/** Every frame received, decrypted, in hex. */
	public final List<String> received = new ArrayList<String>();

	/** advertisedName: type (2 hex digits), id (8) and name, or a short name alone, as LEDevice splits it. */
	public StandInLock(String address, String advertisedName, int rssi, String password) {
		this.address = address;
		this.rssi = rssi;
		this.password = password;
		this.name = new LEDevice(address, advertisedName).getDeviceName();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(advertisedName);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		gattService = new BluetoothGattService(BluetoothBoardService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		data = new BluetoothGattCharacteristic(BluetoothBoardService.DATA_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(data);
		handler.post(advertise);
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				scan.onLeScan(device, rssi, new byte[0]);
			}
			handler.postDelayed(this, 100);
		}
	};

	/** Takes a new GATT connection: hears its writes, then connects and offers the service. */
	private void accept(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		gatt = newGatt;
		client = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				client.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				client.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(c.getValue());
			}
		});
		handler.post(() -> {
			shadow.addDiscoverableService(gattService);
			shadow.notifyConnection(address);
		});
	}

	/** Joins chunks until a frame is whole by its LL, then answers it unless its checksum is wrong. */
	private void receive(byte[] chunk) {
		incoming.write(chunk, 0, chunk.length);
		byte[] frame = incoming.toByteArray();
		if (frame.length < 3 || frame.length < (frame[2] & 0xFF) + 3) {
			return;
		}
		incoming.reset();
		String plain = FrameCodec.headerHexOfFirstThreeBytes(frame)
				+ CryptoUtil.decryptBytes(frame, frame.length - 3);
		received.add(plain);
		int end = plain.length() - 2;
		if (!FrameCodec.checksumHex(plain.substring(4, end)).equals(plain.substring(end))) {
			return;
		}
		byte[] request = FrameCodec.hexToBytes(plain);
		int type = request[3] & 0xFF;
		Object[] reply = answer(type, FrameCodec.readFields(request, 4));
		if (reply == null) {
			return;
		}
		final byte[] out = FrameCodec.hexToBytes(FrameCodec.buildFrame(type, reply));
		handler.post(() -> {
			for (int i = 0; i < out.length; i += 20) {
				data.setValue(Arrays.copyOfRange(out, i, Math.min(i + 20, out.length)));
				client.onCharacteristicChanged(gatt, data);
			}
		});
	}

	private static Object[] reply(byte status, Object... values) {
		Object[] all = new Object[values.length + 1];
		all[0] = status;
		System.arraycopy(values, 0, all, 1, values.length);
		return all;
	}

	private static Object[] done(Object... values) {
		return reply(DONE, values);
	}

	private Object[] stored(int setType) {
		List values = settings.get(setType);
		return done(values == null ? new Object[0] : values.toArray());
	}

	private Object[] removeKey(Object key) {
		return keys.removeIf(k -> k.get(0).equals(key)) ? done() : reply(REFUSED);
	}

	/** The reply to a request [password, user id, arguments...], status first; null for none. */
	private Object[] answer(int type, List request) {
		if (type != CMD_READ_VER_INFO && !password.equals(request.get(0))) {
			return reply(WRONG_PASSWORD);
		}
		String userId = request.size() > 1 ? (String) request.get(1) : "";
		List args = request.size() > 2 ? new ArrayList(request.subList(2, request.size())) : new ArrayList();
		switch (type) {
		case CMD_READ_VER_INFO:
			return done(HARDWARE_VERSION, SOFTWARE_VERSION, FrameCodec.hexToInt(device.getName().substring(0, 2)));
		case CMD_READ_DEVICE_INFO:
			return done(name, sensitivity);
		case CMD_MODIFY_NAME:
			name = (String) args.get(0);
			return done();
		case CMD_ADJUST_SENSITIVITY:
			sensitivity = (Integer) args.get(0);
			return done();
		case CMD_MODIFY_PASSWORD:
		case CMD_INIT_PASSWORD:
			if (!args.get(0).equals(args.get(1))) {
				return reply(REFUSED);
			}
			password = (String) args.get(0);
			return done();
		case CMD_READ_INPUT_STATUS:
			return done(open);
		case CMD_OPEN_DEVICE:
		case CMD_OPEN_DEVICE_USER_ID:
		case CMD_OPEN_DEVICE_EXT:
		case CMD_OPEN_WITH_USER_SIGN:
			open = 1;
			records.add(userId);
			return done(open, userId);
		case CMD_CLOSE_DEVICE:
		case CMD_CLOSE_DEVICE_USER_ID:
			open = 0;
			return done(open, userId);
		case CMD_RESET_DEVICE:
			settings.clear();
			keys.clear();
			units.clear();
			records.clear();
			return done();
		case CMD_READ_KEY:
			int offset = (Integer) args.get(0);
			if (offset >= keys.size()) {
				return done(offset, keys.size());
			}
			return done(offset, keys.size(), keys.get(offset).get(0), keys.get(offset).get(1));
		case CMD_ADD_KEY:
			keys.add(Arrays.asList(args.get(1), args.get(0)));
			return done();
		case CMD_DELETE_KEY:
		case CMD_FLASH_DELETE_KEY:
			return removeKey(args.get(1));
		case CMD_FLASH_ADD_KEY:
		case CMD_FLASH_ADD_WEEK_KEY:
			for (Object key : (List) args.get(1)) {
				keys.add(Arrays.asList(key, args.get(0)));
			}
			return done();
		case CMD_READ_CLOCK:
			return stored(CMD_SET_CLOCK);
		case CMD_READ_DEVICE_CONFIG:
			return stored(CMD_SET_DEVICE_CONFIG);
		case CMD_READ_IBEACON_CONFIG:
			return stored(CMD_SET_IBEACON_CONFIG);
		case CMD_READ_GPRS_APN:
			return stored(CMD_SET_GPRS_APN);
		case CMD_READ_LORA_LOCK_CONF:
			List conf = settings.get(CMD_SET_LORA_LOCK_CONF);
			return done(conf == null ? new Object[0] : ((List) conf.get(0)).toArray());
		case CMD_CONFIG_DEVICE_EXT:
			return done(args.toArray());
		case CMD_READ_DEVICE_UNIT:
			List unit = settings.get(CMD_CONF_DEVICE_UNIT);
			if (unit == null) {
				return done();
			}
			List values = new ArrayList(Arrays.asList(unit.get(0) + "-" + unit.get(1), unit.get(2)));
			if (unit.size() > 3) {
				values.addAll((List) unit.get(3));
			}
			return done(values.toArray());
		case CMD_READ_COMMUNITY_UNIT:
			return done(args.get(0), units.size(), units);
		case CMD_CONF_COMMUNITY_UNIT:
			units.addAll((List) args.get(0));
			return done();
		case CMD_DEL_COMMUNITY_UNIT:
			int start = Math.min((Integer) args.get(0), units.size());
			units.subList(start, Math.min(start + (Integer) args.get(1), units.size())).clear();
			return done();
		case CMD_READ_OPEN_RECORD:
			int index = Math.min((Integer) args.get(0), records.size());
			return done(index, records.size(), new ArrayList(records.subList(index, records.size())));
		case CMD_DEL_OPEN_RECORD:
			if ((Integer) args.get(0) >= records.size()) {
				return reply(REFUSED);
			}
			records.remove((int) (Integer) args.get(0));
			return done();
		case CMD_SET_DEVICE_CONFIG:
		case CMD_SERVICE_CONFIG:
		case CMD_REGISTE_DEVICE:
		case CMD_SET_CLOCK:
		case CMD_CONFIG_WIFI_SSID:
		case CMD_CONFIG_WIFI_PASSWORD:
		case CMD_CONFIG_SERVER:
		case CMD_CONFIG_WIFI_HEART_BEAT:
		case CMD_SET_DEFAULT_DEVICE:
		case CMD_CONF_DEVICE_UNIT:
		case CMD_SET_GPRS_APN:
		case CMD_SET_LORA_LOCK_CONF:
		case CMD_SET_LORA_SLAVE_LIST:
		case CMD_SET_IBEACON_CONFIG:
		case CMD_SET_IBEACON_UUID:
			settings.put(type, args);
			return done();
		default:
			return null;
		}
	}
}
