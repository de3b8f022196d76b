/*
 * Acts as one shared front for a bound BluetoothBoardService: bleLockInit binds it, and
 * onServiceConnected routes the service's events into onEvent. Scans run on the main looper, ended
 * by a delayed scanEnd task. Plain commands go straight to the service, while oneKey commands are
 * sent at once to a connected lock or kept in pendingFrame until a LockScanner connects and
 * services are found. Replies come back as hex, are split into a status byte and fields, and
 * onReply passes them to the matching callback through each.
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.callback.BlueLockPubCallBackExt;
import com.dh.bluelock.callback.ServiceCallback;
import com.dh.bluelock.impl.BlueLockPubImp;
import com.dh.bluelock.impl.IBeaconInterface;
import com.dh.bluelock.impl.LockDeviceScanner;
import com.dh.bluelock.impl.LockScanner;
import com.dh.bluelock.impl.OneKeyInterface;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.service.LocalBinder;
import com.dh.bluelock.util.FrameCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static com.dh.bluelock.util.Constants.*;

/**
 * The SDK's entry: finds BLE door locks, connects to one through BluetoothBoardService and runs
 * the lock commands; results come back through BlueLockPubCallBack(Ext).
 */
public class BlueLockPub implements BlueLockPubImp, OneKeyInterface,
		IBeaconInterface, ServiceCallback {
	/** Length in milliseconds of one scanBeaconDevice round. */
	private static final int BEACON_SCAN_TIME = 2000;

	/**
	 * Replaced by a new instance whenever bleLockInit gets a context whose application context is
	 * a different object.
	 */
	private static BlueLockPub instance;

	/**
	 * Always an application context, set by bleInit; adapter() and the scanners use it.
	 */
	private Context context;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; connect, disconnect and
	 * send dereference it, so they need the binding done, which onBleInit signals.
	 */
	private BluetoothBoardService service;
	/**
	 * A single slot that setResultCallBack overwrites; each calls it before the list.
	 */
	private BlueLockPubCallBack resultCallBack;
	/**
	 * Copy-on-write, so adding or removing a scanner while each is walking the list does not
	 * disturb that walk.
	 */
	private final List<BlueLockPubCallBack> callBacks = new CopyOnWriteArrayList<BlueLockPubCallBack>();
	/**
	 * Bound to the main looper, so scanEnd always runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The device of the last connect. */
	private LEDevice connectedDevice;

	/** A one-key frame kept until LockScanner has connected its lock. */
	private String pendingFrame;
	/**
	 * The scanner of the latest pending oneKey; it is taken out of callBacks once its frame is
	 * sent or finishScan runs.
	 */
	private LockScanner lockScanner;
	/**
	 * Set only while setLockMode(1) is in force; preOneKey and getOperateLEDevice read it.
	 */
	private LockDeviceScanner lockDeviceScanner;
	/** Set by oneKeyReadDeviceInfo to read the config after the info. */
	private String configPasswd;
	/**
	 * Rounds left for scanBeaconDevice; scanEnd decrements it after every scan, plain ones too, so
	 * it goes below zero, which also means no rescan.
	 */
	private int beaconRounds;
	private boolean beaconContinue;

	/** One shared instance for each application; the first call starts it. */
	public static synchronized BlueLockPub bleLockInit(Context context) {
		// The comparison is by reference: a context whose application context is the stored object
		// reuses the instance, any other builds and binds a new one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BlueLockPub();
			instance.bleInit(context);
		}
		return instance;
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((LocalBinder) binder).getService();
			final int status = service.initBluetooth() ? 0 : -1;
			// Registering before onBleInit goes out means a caller that connects from inside
			// onBleInit already has its events routed to onEvent.
			service.setCallback(BlueLockPub.this);
			each(cb -> cb.onBleInit(status));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only getDeviceStatus checks service for null here, reporting 0; the other calls need
			// a new connection first.
			service = null;
		}
	};

	@Override
	public int bleInit(Context context) {
		this.context = context.getApplicationContext();
		Intent intent = new Intent(this.context, BluetoothBoardService.class);
		// 0 only means bindService accepted the request; the service arrives later in
		// onServiceConnected.
		return this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? 0 : -1;
	}

	@Override
	public void setResultCallBack(BlueLockPubCallBack callback) {
		resultCallBack = callback;
	}

	@Override
	public void addResultCallBack(BlueLockPubCallBack callback) {
		callBacks.add(callback);
	}

	@Override
	public void removeResultCallBack(BlueLockPubCallBack callback) {
		callBacks.remove(callback);
	}

	/**
	 * Dispatch order is fixed: resultCallBack, then the list in registration order; a callback
	 * both set and added hears every event twice.
	 */
	private void each(Consumer<BlueLockPubCallBack> event) {
		if (resultCallBack != null) {
			event.accept(resultCallBack);
		}
		for (BlueLockPubCallBack callback : callBacks) {
			event.accept(callback);
		}
	}

	/**
	 * Narrows each's walk to callbacks that also implement BlueLockPubCallBackExt; the others hear
	 * nothing of these results.
	 */
	private void eachExt(Consumer<BlueLockPubCallBackExt> event) {
		each(cb -> {
			if (cb instanceof BlueLockPubCallBackExt) {
				event.accept((BlueLockPubCallBackExt) cb);
			}
		});
	}

	private BluetoothAdapter adapter() {
		// The adapter is looked up afresh on every call rather than kept.
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * A new LEDevice is built per advertisement, so callers deduplicate by address themselves, as
	 * the example does; status is always 0.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
		final LEDevice dev = new LEDevice(device.getAddress(), device.getName());
		dev.setRssi(rssi);
		each(cb -> cb.scanDeviceCallBack(dev, 0, rssi));
	};

	private final Runnable scanEnd = () -> {
		adapter().stopLeScan(leScanCallback);
		each(cb -> cb.scanDeviceEndCallBack(0));
		// The decrement always runs first, so scanBeaconDevice(3, false) goes 3 to 2 (rescan), 2
		// to 1 (rescan), 1 to 0 (stop): three rounds in all. With beaconContinue true it rescans
		// until stopScanDevice.
		if (--beaconRounds > 0 || beaconContinue) {
			scanDevice(BEACON_SCAN_TIME);
		}
	};

	@Override
	public void scanDevice(int scanTime) {
		// Removing a pending scanEnd first keeps at most one end task, so a repeated call restarts
		// the timer instead of an older end cutting the new scan short.
		handler.removeCallbacks(scanEnd);
		adapter().startLeScan(leScanCallback);
		handler.postDelayed(scanEnd, scanTime);
	}

	@Override
	public void stopScanDevice() {
		// Clearing the beacon state means a later plain scanDevice does not turn into repeated
		// rounds; a stopped scan reports no scanDeviceEndCallBack.
		beaconRounds = 0;
		beaconContinue = false;
		handler.removeCallbacks(scanEnd);
		adapter().stopLeScan(leScanCallback);
	}

	@Override
	public void scanBeaconDevice(int scanCount, boolean isContinueScanDevice) {
		beaconRounds = scanCount;
		beaconContinue = isContinueScanDevice;
		// Only the first round starts here; scanEnd schedules the rest, and a scanCount of 0 or 1
		// without continuing gives one round.
		scanDevice(BEACON_SCAN_TIME);
	}

	/** LockScanner gave up: its kept frame is dropped and the callbacks hear -9. */
	public void finishScan() {
		pendingFrame = null;
		// The field still points at the scanner; only its registration is dropped.
		removeResultCallBack(lockScanner);
		each(cb -> cb.connectDeviceCallBack(-9, 0));
	}

	@Override
	public void connectDevice(LEDevice device) {
		// Connects with the password already stored on the device.
		connectDeviceInMode(device, device.getDevicePsw(), 0);
	}

	public void connectDevice(LEDevice device, String strDevicePasswd) {
		connectDeviceInMode(device, strDevicePasswd, 0);
	}

	public void connectDeviceInMode(LEDevice device, String strDevicePasswd, int mode) {
		// Stores the password on the caller's LEDevice, so connectDevice(device) and preOneKey
		// later read it from there.
		device.setDevicePsw(strDevicePasswd);
		if (service.connect(device.getDeviceAddr())) {
			// The connected state itself is reported later, through onEvent as
			// connectDeviceCallBack(0, 2).
			connectedDevice = device;
		} else {
			each(cb -> cb.connectDeviceCallBack(-1, 0));
		}
	}

	@Override
	public void disconnectDevice(LEDevice device) {
		// The device argument is not consulted; connectedDevice stays set, so getDeviceStatus then
		// follows the service's own state.
		service.disconnect();
	}

	@Override
	public void oneKeyDisconnectDevice(LEDevice device) {
		disconnectDevice(device);
	}

	@Override
	public int getDeviceStatus(LEDevice device) {
		// Returns 0 unless the service is bound and the device's address equals the last connected
		// one's; oneKey treats the state 2 as connected.
		if (service == null || connectedDevice == null
				|| !connectedDevice.getDeviceAddr().equals(device.getDeviceAddr())) {
			return 0;
		}
		return service.getConnectionState();
	}

	@Override
	public String getBleSerial() {
		// Empty string until a device has been connected.
		return connectedDevice == null ? "" : connectedDevice.getDeviceId();
	}

	@Override
	public void onEvent(String type, String alarmType, String value) {
		if ("connDevice".equals(type)) {
			// Only the values "2" and "0" are mapped; any other connection state is dropped.
			if ("2".equals(value)) {
				each(cb -> cb.connectDeviceCallBack(0, 2));
			} else if ("0".equals(value)) {
				each(cb -> cb.disconnectDeviceCallBack(0, 0));
			}
		} else if ("serviceAction".equals(type)) {
			each(cb -> cb.servicefoundCallBack(0, 1));
			// Here the one-key path ends: once services are found the kept frame goes out, the
			// slot is cleared so it is sent once, and the scanner is unregistered.
			if (pendingFrame != null) {
				service.sendCommand(pendingFrame);
				pendingFrame = null;
				removeResultCallBack(lockScanner);
			}
		} else if ("dataArrive".equals(type)) {
			// alarmType carries the frame type and value the whole frame, both in hex.
			onReply(FrameCodec.hexToInt(alarmType), FrameCodec.hexToBytes(value));
		}
	}

	private void send(int type, Object... fields) {
		// No connection check is made, so the plain command methods need an open connection with
		// services found.
		service.sendCommand(FrameCodec.buildFrame(type, fields));
	}

	/** Sends at once to a connected lock, else keeps the frame and lets LockScanner connect it. */
	private void oneKey(LEDevice device, int type, Object... fields) {
		String frame = FrameCodec.buildFrame(type, fields);
		// Sends now only if the state is 2 and the service also reports ready.
		if (getDeviceStatus(device) == 2 && service.isReady()) {
			service.sendCommand(frame);
			return;
		}
		// Replaces any earlier pending frame, so only the latest one-key command is sent once the
		// lock connects.
		pendingFrame = frame;
		List deviceList = new ArrayList();
		deviceList.add(device);
		lockScanner = new LockScanner(context, deviceList, false);
		// Registered as a callback so the scanner hears scan and connection results through each.
		addResultCallBack(lockScanner);
		lockScanner.startScan(0);
	}

	private static int num(List values, int index) {
		// A missing trailing field reads as 0: with three fields, num(v, 5) gives 0. The cast
		// expects readFields to have put an Integer at that index.
		return index < values.size() ? (Integer) values.get(index) : 0;
	}

	private static String str(List values, int index) {
		return index < values.size() ? (String) values.get(index) : "";
	}

	private static List list(List values, int index) {
		return index < values.size() ? (List) values.get(index) : new ArrayList();
	}

	/** Hands a reply, status byte first, to the callback of its frame type. */
	private void onReply(int type, byte[] frame) {
		// frame[4] is a signed byte, so a status byte of 0xFF reaches callbacks as -1; the fields
		// start at index 5.
		final int s = frame[4];
		final List v = FrameCodec.readFields(frame, 5);
		switch (type) {
		case CMD_READ_VER_INFO:
			each(cb -> cb.readVerInfoCallBack(s, str(v, 0), str(v, 1), num(v, 2)));
			break;
		case CMD_READ_DEVICE_INFO:
			each(cb -> cb.readDeviceInfoCallBack(s, str(v, 0), num(v, 1)));
			// Set only by oneKeyReadDeviceInfo with isContinueGetConfig: the config read follows
			// the info reply on the same connection, using the last connected device's user id,
			// and clearing the password makes it chain once.
			if (configPasswd != null) {
				send(CMD_READ_DEVICE_CONFIG, configPasswd, connectedDevice.getUserId());
				configPasswd = null;
			}
			break;
		// Both reads fill the four-value callback; the five-value overload answers only
		// CMD_CONFIG_DEVICE_EXT.
		case CMD_READ_DEVICE_CONFIG:
		case CMD_READ_IBEACON_CONFIG:
			each(cb -> cb.readDeviceConfigCallBack(s, num(v, 0), num(v, 1), num(v, 2), num(v, 3)));
			break;
		case CMD_CONFIG_DEVICE_EXT:
			each(cb -> cb.readDeviceConfigCallBack(s, num(v, 0), num(v, 1), num(v, 2), num(v, 3), num(v, 4)));
			break;
		// All four setters report through setDeviceConfigCallBack, so the callback alone does not
		// tell which one answered.
		case CMD_SET_DEVICE_CONFIG:
		case CMD_SERVICE_CONFIG:
		case CMD_SET_IBEACON_CONFIG:
		case CMD_SET_IBEACON_UUID:
			each(cb -> cb.setDeviceConfigCallBack(s));
			break;
		case CMD_MODIFY_PASSWORD:
			each(cb -> cb.modifyDevicePasswordCallBack(s));
			break;
		case CMD_INIT_PASSWORD:
			each(cb -> cb.initDevicePasswordCallBack(s));
			break;
		case CMD_ADJUST_SENSITIVITY:
			each(cb -> cb.adjustSensitivityCallBack(s));
			break;
		case CMD_MODIFY_NAME:
			each(cb -> cb.modifyDeviceNamCallBack(s));
			break;
		case CMD_READ_INPUT_STATUS:
			each(cb -> cb.readInputStatusCallBack(s, num(v, 0)));
			break;
		case CMD_OPEN_DEVICE:
		case CMD_CLOSE_DEVICE:
		case CMD_OPEN_DEVICE_USER_ID:
		case CMD_OPEN_DEVICE_EXT:
		case CMD_OPEN_WITH_USER_SIGN:
		case CMD_CLOSE_DEVICE_USER_ID:
			// The first field is the open result and every later field becomes a string: fields
			// [1, "A", 7] give resultCode 1 and args ["A", "7"]. With no fields resultCode is 0
			// and args is empty, since Math.max keeps the length from going negative.
			final String[] args = new String[Math.max(0, v.size() - 1)];
			for (int i = 0; i < args.length; i++) {
				args[i] = String.valueOf(v.get(i + 1));
			}
			each(cb -> cb.openCloseDeviceCallBack(s, num(v, 0), args));
			break;
		case CMD_RESET_DEVICE:
			each(cb -> cb.resetDeviceCallBack(s));
			break;
		case CMD_REGISTE_DEVICE:
			each(cb -> cb.registeDeviceCallBack(s));
			break;
		case CMD_READ_KEY:
			each(cb -> cb.readPaswdAndCardKeyCallBack(s, num(v, 0), num(v, 1), str(v, 2), num(v, 3)));
			break;
		case CMD_ADD_KEY:
			each(cb -> cb.addPaswdAndCardKeyCallBack(s));
			break;
		case CMD_DELETE_KEY:
			each(cb -> cb.deletePaswdAndCardKeyCallBack(s));
			break;
		case CMD_READ_CLOCK:
			each(cb -> cb.readClockCallBack(s, num(v, 0), num(v, 1), num(v, 2), num(v, 3), num(v, 4), num(v, 5)));
			break;
		case CMD_SET_CLOCK:
			each(cb -> cb.setClockCallBack(s));
			break;
		// SSID and Wi-Fi password replies share configWifiCallBack.
		case CMD_CONFIG_WIFI_SSID:
		case CMD_CONFIG_WIFI_PASSWORD:
			each(cb -> cb.configWifiCallBack(s));
			break;
		case CMD_CONFIG_SERVER:
			each(cb -> cb.configServerCallBack(s));
			break;
		case CMD_CONFIG_WIFI_HEART_BEAT:
			each(cb -> cb.configWifiHeartBeatCallBack(s));
			break;
		// From here on, results reach only callbacks that implement BlueLockPubCallBackExt.
		case CMD_FLASH_ADD_KEY:
		case CMD_FLASH_ADD_WEEK_KEY:
			eachExt(cb -> cb.flashAddKeyCallBack(s));
			break;
		case CMD_FLASH_DELETE_KEY:
			eachExt(cb -> cb.flashDeleteKeyCallBack(s));
			break;
		case CMD_SET_DEFAULT_DEVICE:
			eachExt(cb -> cb.setDefaultDeviceCallBack(s));
			break;
		case CMD_READ_DEVICE_UNIT:
			// More than two fields selects the six-argument form; with exactly three, the last two
			// strings come out empty.
			if (v.size() > 2) {
				eachExt(cb -> cb.readDeviceUnitCallBack(s, str(v, 0), str(v, 1), str(v, 2), str(v, 3), str(v, 4)));
			} else {
				eachExt(cb -> cb.readDeviceUnitCallBack(s, str(v, 0), str(v, 1)));
			}
			break;
		case CMD_CONF_DEVICE_UNIT:
			eachExt(cb -> cb.confDeviceIdAndUnitCallBack(s));
			break;
		case CMD_READ_COMMUNITY_UNIT:
			eachExt(cb -> cb.readCommunityUnitCallBack(s, num(v, 0), num(v, 1), list(v, 2)));
			break;
		case CMD_CONF_COMMUNITY_UNIT:
			eachExt(cb -> cb.confCommunityUnitCallBack(s));
			break;
		case CMD_DEL_COMMUNITY_UNIT:
			eachExt(cb -> cb.delCommunityUnitCallBack(s));
			break;
		case CMD_READ_GPRS_APN:
			eachExt(cb -> cb.readGPRSAPNCallBack(s, str(v, 0)));
			break;
		case CMD_SET_GPRS_APN:
			eachExt(cb -> cb.setGPRSAPNCallBack(s));
			break;
		case CMD_SET_LORA_LOCK_CONF:
			eachExt(cb -> cb.setLoraLockConfCallBack(s));
			break;
		case CMD_READ_LORA_LOCK_CONF:
			eachExt(cb -> cb.readLoraLockConfCallBack(s, num(v, 0), num(v, 1), num(v, 2), num(v, 3), num(v, 4)));
			break;
		case CMD_SET_LORA_SLAVE_LIST:
			eachExt(cb -> cb.setLoraSlaveListCallBack(s));
			break;
		case CMD_READ_OPEN_RECORD:
			eachExt(cb -> cb.readLockRecordCallBack(s, num(v, 0), num(v, 1), list(v, 2)));
			break;
		case CMD_DEL_OPEN_RECORD:
			eachExt(cb -> cb.delLockRecordCallBack(s));
			break;
		// An unknown frame type is dropped without any callback.
		default:
			break;
		}
	}

	/**
	 * Each plain command below goes through send and needs an open connection; its oneKey twin
	 * connects first when needed. Fields go out in the order given, usually the password and then
	 * the user id.
	 */
	@Override
	public void readVerInfo(LEDevice device) {
		send(CMD_READ_VER_INFO);
	}

	@Override
	public void oneKeyReadVerInfo(LEDevice device) {
		oneKey(device, CMD_READ_VER_INFO);
	}

	@Override
	public void readDeviceInfo(LEDevice device, String strDevicePasswd) {
		send(CMD_READ_DEVICE_INFO, strDevicePasswd, device.getUserId());
	}

	@Override
	public void oneKeyReadDeviceInfo(LEDevice device, String strDevicePasswd, boolean isContinueGetConfig) {
		// configPasswd is reset on every call, so a call with false cancels a chain left by an
		// earlier one.
		configPasswd = isContinueGetConfig ? strDevicePasswd : null;
		oneKey(device, CMD_READ_DEVICE_INFO, strDevicePasswd, device.getUserId());
	}

	@Override
	public void readDeviceConfig(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_READ_DEVICE_CONFIG, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeyReadDeviceConfig(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_DEVICE_CONFIG, strDevicePasswd, userId);
	}

	@Override
	public void setDeviceConfig(LEDevice device, String strDevicePasswd, String strUserId,
			int doubleGate, int foreverOpenTime, int keepDropOn, int timeOutSecond) {
		send(CMD_SET_DEVICE_CONFIG, strDevicePasswd, strUserId, doubleGate, foreverOpenTime, keepDropOn, timeOutSecond);
	}

	@Override
	public void oneKeyConfigDevice(LEDevice device, String strDevicePasswd, String userId,
			int doubleGate, int foreverOpenTime, int keepDropOn, int timeOutSecond) {
		oneKey(device, CMD_SET_DEVICE_CONFIG, strDevicePasswd, userId, doubleGate, foreverOpenTime, keepDropOn, timeOutSecond);
	}

	@Override
	public void oneKeyConfigDevice(LEDevice device, String strDevicePasswd, String userId,
			int wiegandOut, int doorSensor, int doorbell, int doorDelayTime, int doorbellCont) {
		// Replies to this overload come back as the five-value readDeviceConfigCallBack.
		oneKey(device, CMD_CONFIG_DEVICE_EXT, strDevicePasswd, userId, wiegandOut, doorSensor, doorbell, doorDelayTime, doorbellCont);
	}

	@Override
	public void oneKeyServiceConfigDevice(LEDevice device, String strDevicePasswd, String userId,
			int value1, int value2) {
		oneKey(device, CMD_SERVICE_CONFIG, strDevicePasswd, userId, value1, value2);
	}

	@Override
	public void modifyDevicePassword(LEDevice device, String strDevicePasswd, String strNewPasswd, String strCnfPasswd) {
		// The user id comes from the device, not from a parameter.
		send(CMD_MODIFY_PASSWORD, strDevicePasswd, device.getUserId(), strNewPasswd, strCnfPasswd);
	}

	@Override
	public void oneKeyChangeDevPsw(LEDevice device, String strDevicePasswd, String userId, String newPasswd) {
		// newPasswd fills both the new and the confirm positions.
		oneKey(device, CMD_MODIFY_PASSWORD, strDevicePasswd, userId, newPasswd, newPasswd);
	}

	@Override
	public void initDevicePassword(LEDevice device, String strDefualtPasswd, String strNewPasswd, String strCnfPasswd) {
		send(CMD_INIT_PASSWORD, strDefualtPasswd, device.getUserId(), strNewPasswd, strCnfPasswd);
	}

	@Override
	public void oneKeyInitDevicePassword(LEDevice device, String strDevicePasswd, String userId, String newPasswd) {
		oneKey(device, CMD_INIT_PASSWORD, strDevicePasswd, userId, newPasswd, newPasswd);
	}

	@Override
	public void adjustSensitivity(LEDevice device, String strUserId, String strDevicePasswd, int degree) {
		// The parameters list the user id first, but the frame carries the password first, as
		// everywhere else.
		send(CMD_ADJUST_SENSITIVITY, strDevicePasswd, strUserId, degree);
	}

	@Override
	public void oneKeyAdjustSensitivity(LEDevice device, String strDevicePasswd, String userId, int degree) {
		oneKey(device, CMD_ADJUST_SENSITIVITY, strDevicePasswd, userId, degree);
	}

	@Override
	public void modifyDeviceName(LEDevice device, String strDevicePasswd, String strNewName, String strRemark) {
		send(CMD_MODIFY_NAME, strDevicePasswd, device.getUserId(), strNewName, strRemark);
	}

	@Override
	public void oneKeyChangeDevName(LEDevice device, String strDevicePasswd, String devName, String remark) {
		// The user id is taken from the device here, unlike most oneKey commands.
		oneKey(device, CMD_MODIFY_NAME, strDevicePasswd, device.getUserId(), devName, remark);
	}

	@Override
	public void readInputStatus(LEDevice device, String strDevicePasswd, String strIsOpen) {
		send(CMD_READ_INPUT_STATUS, strDevicePasswd, device.getUserId(), strIsOpen);
	}

	@Override
	public void openDevice(LEDevice device, String strDevicePasswd, String strUserId) {
		// Delegates with mode 0.
		openDevice(device, strDevicePasswd, strUserId, 0);
	}

	@Override
	public void openDevice(LEDevice device, String strDevicePasswd, String strUserId, int mode) {
		send(CMD_OPEN_DEVICE, strDevicePasswd, strUserId, mode);
	}

	@Override
	public void oneKeyOpenDevice(LEDevice device, String strDevicePasswd, String userId) {
		oneKeyOpenDevice(device, strDevicePasswd, userId, 0);
	}

	@Override
	public void oneKeyOpenDevice(LEDevice device, String strDevicePasswd, String userId, int mode) {
		oneKey(device, CMD_OPEN_DEVICE, strDevicePasswd, userId, mode);
	}

	@Override
	public void closeDevice(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_CLOSE_DEVICE, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeyCloseDevice(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_CLOSE_DEVICE, strDevicePasswd, userId);
	}

	@Override
	public void resetDevice(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_RESET_DEVICE, strDevicePasswd, strUserId);
	}

	@Override
	public void openDeviceUserId(LEDevice device, String strDevicePasswd, String strOemId,
			String strUserId, String strCertification) {
		// The frame order differs from the parameter order: the user id goes before the OEM id.
		send(CMD_OPEN_DEVICE_USER_ID, strDevicePasswd, strUserId, strOemId, strCertification);
	}

	@Override
	public void oneKeyOpenDeviceUserId(LEDevice device, String strDevicePasswd, String userId,
			String key, String value) {
		oneKey(device, CMD_OPEN_DEVICE_USER_ID, strDevicePasswd, userId, key, value);
	}

	@Override
	public void openDeviceExt(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_OPEN_DEVICE_EXT, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeyOpenDeviceEx(LEDevice device, String strDevicePasswd, String userId, String extData) {
		oneKey(device, CMD_OPEN_DEVICE_EXT, strDevicePasswd, userId, extData);
	}

	@Override
	public void openLockWithUserSign(LEDevice device, String strDevicePasswd, int userSign) {
		send(CMD_OPEN_WITH_USER_SIGN, strDevicePasswd, device.getUserId(), userSign);
	}

	@Override
	public void oneKeyopenLockWithUserSign(LEDevice device, String strDevicePasswd, int userSign) {
		oneKey(device, CMD_OPEN_WITH_USER_SIGN, strDevicePasswd, device.getUserId(), userSign);
	}

	@Override
	public void closeDeviceUserId(LEDevice device, String strDevicePasswd, String strUserId, String strCertification) {
		send(CMD_CLOSE_DEVICE_USER_ID, strDevicePasswd, strUserId, strCertification);
	}

	@Override
	public void registeDevice(LEDevice device, String strDevicePasswd, String strUserId, String strPackageCode) {
		send(CMD_REGISTE_DEVICE, strDevicePasswd, strUserId, strPackageCode);
	}

	@Override
	public void oneKeyRegisteDevice(LEDevice device, String strDevicePasswd, String userId, String packageCode) {
		oneKey(device, CMD_REGISTE_DEVICE, strDevicePasswd, userId, packageCode);
	}

	@Override
	public void readPaswdAndCardKey(LEDevice device, String strDevicePasswd, String strUserId, int offset) {
		send(CMD_READ_KEY, strDevicePasswd, strUserId, offset);
	}

	@Override
	public void oneKeyReadPaswdAndCardKey(LEDevice device, String strDevicePasswd, String strUserId, int offset) {
		oneKey(device, CMD_READ_KEY, strDevicePasswd, strUserId, offset);
	}

	/** The key frame: paswdMode, then the start (ks), end (jw) and pd dates. */
	@Override
	public void addPaswdAndCardKey(LEDevice device, String strDevicePasswd, String strUserId, int userAttr,
			String paswdOrCardKey, String userId, int paswdMode, int jwDate, int pdDate) {
		// The 0 fills the start-date slot, so this form sends no start date.
		send(CMD_ADD_KEY, strDevicePasswd, strUserId, userAttr, paswdOrCardKey, userId, paswdMode, 0, jwDate, pdDate);
	}

	@Override
	public void oneKeyAddPaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, int ksDate, int jwDate, int pdDate) {
		// Here the 0 fills the paswdMode slot and ksDate supplies the start.
		oneKey(device, CMD_ADD_KEY, strDevicePasswd, userId, userAttr, paswdOrCardKey, userId2, 0, ksDate, jwDate, pdDate);
	}

	@Override
	public void oneKeyAddPaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, Date beginTime) {
		// Dates are passed to FrameCodec.buildFrame as Date objects; the end and pd slots are 0.
		oneKey(device, CMD_ADD_KEY, strDevicePasswd, userId, userAttr, paswdOrCardKey, userId2, 0, beginTime, 0, 0);
	}

	@Override
	public void oneKeyAddPaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, Date beginTime, Date endTime) {
		// Only the pd slot is 0 in this form.
		oneKey(device, CMD_ADD_KEY, strDevicePasswd, userId, userAttr, paswdOrCardKey, userId2, 0, beginTime, endTime, 0);
	}

	@Override
	public void deletePaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr, String paswdOrCardKey) {
		send(CMD_DELETE_KEY, strDevicePasswd, userId, userAttr, paswdOrCardKey);
	}

	@Override
	public void oneKeyDeletePaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey) {
		oneKey(device, CMD_DELETE_KEY, strDevicePasswd, userId, userAttr, paswdOrCardKey);
	}

	@Override
	public void flashAddKey(LEDevice device, String strDevicePasswd, String strUserId, int scheduleIndex,
			List pwdCardKey, List pwdCardUserId) {
		// Each list travels as one list field of the frame.
		send(CMD_FLASH_ADD_KEY, strDevicePasswd, strUserId, scheduleIndex, pwdCardKey, pwdCardUserId);
	}

	@Override
	public void oneKeyFlashAddKey(LEDevice device, String strDevicePasswd, String userId, int scheduleIndex,
			List pwdCardKey, List pwdCardUserId) {
		oneKey(device, CMD_FLASH_ADD_KEY, strDevicePasswd, userId, scheduleIndex, pwdCardKey, pwdCardUserId);
	}

	@Override
	public void oneKeyFlashAddKey(LEDevice device, String strDevicePasswd, String userId, int scheduleIndex,
			List pwdCardKey, List pwdCardWeek, List dateInterval) {
		// The weekly form has its own frame type, but its reply also comes back as
		// flashAddKeyCallBack.
		oneKey(device, CMD_FLASH_ADD_WEEK_KEY, strDevicePasswd, userId, scheduleIndex, pwdCardKey, pwdCardWeek, dateInterval);
	}

	@Override
	public void flashDeleteKey(LEDevice device, String strDevicePasswd, String strUserId, int pswOrCard, String paswdOrCardKey) {
		send(CMD_FLASH_DELETE_KEY, strDevicePasswd, strUserId, pswOrCard, paswdOrCardKey);
	}

	@Override
	public void oneKeyFlashDeleteKey(LEDevice device, String strDevicePasswd, String userId, int pswOrCard,
			String paswdOrCardKey) {
		oneKey(device, CMD_FLASH_DELETE_KEY, strDevicePasswd, userId, pswOrCard, paswdOrCardKey);
	}

	@Override
	public void readClock(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_READ_CLOCK, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeyReadClock(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_CLOCK, strDevicePasswd, userId);
	}

	@Override
	public void setClock(LEDevice device, String strDevicePasswd, String strUserId, int year, int month,
			int day, int hour, int minute, int second) {
		send(CMD_SET_CLOCK, strDevicePasswd, strUserId, year, month, day, hour, minute, second);
	}

	@Override
	public void oneKeySetClock(LEDevice device, String strDevicePasswd, String userId, Date date) {
		// Calendar.getInstance uses the default time zone, so the fields are local time; MONTH
		// counts from 0, hence the + 1, so March (2) is sent as 3.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		oneKey(device, CMD_SET_CLOCK, strDevicePasswd, userId, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	@Override
	public void configWifiSSID(LEDevice device, String strDevicePasswd, String strUserId, String strSSID) {
		send(CMD_CONFIG_WIFI_SSID, strDevicePasswd, strUserId, strSSID);
	}

	@Override
	public void configWifiPassword(LEDevice device, String strDevicePasswd, String strUserId, String strWifiPasswd) {
		send(CMD_CONFIG_WIFI_PASSWORD, strDevicePasswd, strUserId, strWifiPasswd);
	}

	@Override
	public void configServer(LEDevice device, String strDevicePasswd, String strUserId, int interval,
			int timeoutInterval, int cycleCount, int numOfReleaseFailed, int numOfPing, String serverAddr) {
		send(CMD_CONFIG_SERVER, strDevicePasswd, strUserId, interval, timeoutInterval, cycleCount,
				numOfReleaseFailed, numOfPing, serverAddr);
	}

	@Override
	public void oneKeyConfigServer(LEDevice device, String strDevicePasswd, String userId, int interval,
			int timeoutInterval, int cycleCount, int numOfReleaseFailed, int numOfPing, String serverAddr) {
		oneKey(device, CMD_CONFIG_SERVER, strDevicePasswd, userId, interval, timeoutInterval, cycleCount,
				numOfReleaseFailed, numOfPing, serverAddr);
	}

	@Override
	public void configWifiHeartBeat(LEDevice device, String strDevicePasswd, String strUserId, int isEncryptSSID, int encryptType) {
		send(CMD_CONFIG_WIFI_HEART_BEAT, strDevicePasswd, strUserId, isEncryptSSID, encryptType);
	}

	@Override
	public void setDefaultDevice(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_SET_DEFAULT_DEVICE, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeySetDefaultDevice(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_SET_DEFAULT_DEVICE, strDevicePasswd, userId);
	}

	@Override
	public void readIbeaconConfig(LEDevice device, String strDevicePasswd, String strUserId) {
		send(CMD_READ_IBEACON_CONFIG, strDevicePasswd, strUserId);
	}

	@Override
	public void oneKeyReadIbeaconConfig(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_IBEACON_CONFIG, strDevicePasswd, userId);
	}

	@Override
	public void setIbeaconConfig(LEDevice device, String strDevicePasswd, String strUserId, int switcher,
			int advertisementInterval, int sessionInterval, int major) {
		send(CMD_SET_IBEACON_CONFIG, strDevicePasswd, strUserId, switcher, advertisementInterval, sessionInterval, major);
	}

	@Override
	public void oneKeySetIbeaconConfig(LEDevice device, String strDevicePasswd, String userId, int switcher,
			int advertisementInterval, int sessionInterval, int major) {
		oneKey(device, CMD_SET_IBEACON_CONFIG, strDevicePasswd, userId, switcher, advertisementInterval, sessionInterval, major);
	}

	@Override
	public void setIbeaconUUID(LEDevice device, String strDevicePasswd, String strUserId, String uuid) {
		send(CMD_SET_IBEACON_UUID, strDevicePasswd, strUserId, uuid);
	}

	@Override
	public void oneKeySetIbeaconUUID(LEDevice device, String strDevicePasswd, String userId, String uuid) {
		oneKey(device, CMD_SET_IBEACON_UUID, strDevicePasswd, userId, uuid);
	}

	@Override
	public void oneKeyReadDeviceUnit(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_DEVICE_UNIT, strDevicePasswd, userId);
	}

	@Override
	public void oneKeyConfDeviceIdAndUnit(LEDevice device, String strDevicePasswd, String userId,
			int sectionNum, int deviceNum, String unitName) {
		oneKey(device, CMD_CONF_DEVICE_UNIT, strDevicePasswd, userId, sectionNum, deviceNum, unitName);
	}

	/** params, when given, are the unit's supportClb, autoClb and clbAll. */
	@Override
	public void oneKeyConfDeviceIdAndUnit(LEDevice device, String strDevicePasswd, String userId,
			int sectionNum, int deviceNum, String unitName, String... params) {
		// The params travel as one list field, so even with no params an empty list is appended,
		// unlike the overload above.
		oneKey(device, CMD_CONF_DEVICE_UNIT, strDevicePasswd, userId, sectionNum, deviceNum, unitName,
				Arrays.asList(params));
	}

	@Override
	public void oneKeyReadCommunityUnit(LEDevice device, String strDevicePasswd, String userId, int keyIndex) {
		oneKey(device, CMD_READ_COMMUNITY_UNIT, strDevicePasswd, userId, keyIndex);
	}

	@Override
	public void oneKeyConfCommunityUnit(LEDevice device, String strDevicePasswd, String userId, List objDevUnits) {
		oneKey(device, CMD_CONF_COMMUNITY_UNIT, strDevicePasswd, userId, objDevUnits);
	}

	@Override
	public void oneKeyDelCommunityUnit(LEDevice device, String strDevicePasswd, String userId, int startAddr, int count) {
		oneKey(device, CMD_DEL_COMMUNITY_UNIT, strDevicePasswd, userId, startAddr, count);
	}

	@Override
	public void oneKeyReadOpenRecord(LEDevice device, String strDevicePasswd, String lockRecId, int lockRecIndex) {
		// lockRecId takes the position the user id holds in the other commands.
		oneKey(device, CMD_READ_OPEN_RECORD, strDevicePasswd, lockRecId, lockRecIndex);
	}

	@Override
	public void oneKeyDelOpenRecord(LEDevice device, String strDevicePasswd, String userId, int index) {
		oneKey(device, CMD_DEL_OPEN_RECORD, strDevicePasswd, userId, index);
	}

	@Override
	public void oneKeyReadGPRSAPN(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_GPRS_APN, strDevicePasswd, userId);
	}

	@Override
	public void oneKeySetGPRSAPN(LEDevice device, String strDevicePasswd, String userId, String apn) {
		oneKey(device, CMD_SET_GPRS_APN, strDevicePasswd, userId, apn);
	}

	@Override
	public void oneKeySetLoraLockConf(LEDevice device, String strDevicePasswd, String userId, List confList) {
		oneKey(device, CMD_SET_LORA_LOCK_CONF, strDevicePasswd, userId, confList);
	}

	@Override
	public void oneKeyReadLoraLockConf(LEDevice device, String strDevicePasswd, String userId) {
		oneKey(device, CMD_READ_LORA_LOCK_CONF, strDevicePasswd, userId);
	}

	@Override
	public void oneKeySetLoraSlaveList(LEDevice device, String strDevicePasswd, String userId, List slaveList) {
		oneKey(device, CMD_SET_LORA_SLAVE_LIST, strDevicePasswd, userId, slaveList);
	}

	@Override
	public void setLockMode(int mode, List deviceList, boolean needCmpRssi) {
		// Any running LockDeviceScanner is stopped and unregistered first, so at most one is
		// active; mode 1 starts a new one, and any other mode leaves none.
		if (lockDeviceScanner != null) {
			lockDeviceScanner.stopScan();
			removeResultCallBack(lockDeviceScanner);
			lockDeviceScanner = null;
		}
		if (mode == 1) {
			lockDeviceScanner = new LockDeviceScanner(context, deviceList, needCmpRssi);
			addResultCallBack(lockDeviceScanner);
			lockDeviceScanner.startScan();
		}
	}

	@Override
	public void preOneKey() {
		// Needs setLockMode(1) beforehand, since lockDeviceScanner is used without a null check.
		// No match means no connect and no callback.
		LEDevice device = lockDeviceScanner.findMatchingDevice();
		if (device != null) {
			connectDevice(device, device.getDevicePsw());
		}
	}

	@Override
	public LEDevice getOperateLEDevice() {
		// Null whenever setLockMode has not left a scanner running.
		return lockDeviceScanner == null ? null : lockDeviceScanner.getLeDevice();
	}

	/** Every visit code comes from all its arguments: eight digits, or with isAscii false their hex. */
	private static String visitCode(boolean isAscii, Object... args) {
		StringBuilder text = new StringBuilder();
		for (Object arg : args) {
			// Each argument is followed by '|', and Dates are written as epoch milliseconds, so
			// ("A", 5) becomes "A|5|"; a null argument is written as "null".
			text.append(arg instanceof Date ? ((Date) arg).getTime() : arg).append('|');
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					text.toString().getBytes(StandardCharsets.UTF_8));
			// The first eight hash bytes form a big-endian long; floorMod keeps the remainder in 0
			// to 99999999 even when that long is negative, and %08d pads it, so 42 becomes
			// "00000042". The hex form spends two characters per ASCII digit, sixteen in all.
			String code = String.format("%08d", Math.floorMod(ByteBuffer.wrap(hash).getLong(), 100000000L));
			return isAscii ? code : FrameCodec.bytesToHex(code.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is an algorithm every Java platform must provide, so this branch is not
			// expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String generateVisitPassword(String deviceId, String devicePasswd, int offsetMinute) {
		// Takes no time input, so the same id, password and offset always give the same code.
		return visitCode(true, deviceId, devicePasswd, offsetMinute);
	}

	@Override
	public String generateVisitPassword(String deviceId, String devicePasswd, Date currentTime, int offSetMinutes) {
		return visitCode(true, deviceId, devicePasswd, currentTime, offSetMinutes);
	}

	@Override
	public String generateVisitCodeWithIds(String devId, String devPassword, Date currentTime, int oemId,
			int jwDate, int ksDate, int expireCount) {
		// These overloads differ only in which arguments enter the hash, and every value adds its
		// own separator, so adding pdDate changes the code even when it is 0.
		return visitCode(true, devId, devPassword, currentTime, oemId, jwDate, ksDate, expireCount);
	}

	@Override
	public String generateVisitCodeWithIds(String devId, String devPassword, Date currentTime, int oemId,
			int jwDate, int ksDate, int pdDate, int expireCount) {
		return visitCode(true, devId, devPassword, currentTime, oemId, jwDate, ksDate, pdDate, expireCount);
	}

	@Override
	public String generateVisitCodeWithDate(String devId, String devPassword, int mode, int n, Date beginDate,
			Date endDate, Date currentTime) {
		return visitCode(true, devId, devPassword, mode, n, beginDate, endDate, currentTime);
	}

	@Override
	public String generateVisitCodeWithDate(String devId, String devPassword, int mode, int n, Date beginDate,
			Date endDate, Date currentTime, int expireCount) {
		return visitCode(true, devId, devPassword, mode, n, beginDate, endDate, currentTime, expireCount);
	}

	@Override
	public String generateVisitCodeWithDate(String devId, String devPassword, Date currentTime, int days,
			boolean isAscii) {
		// The only generator that passes isAscii through; the others always return the eight
		// digits.
		return visitCode(isAscii, devId, devPassword, currentTime, days);
	}

	@Override
	public String generateVisitCodeWithTime(String devId, String devPassword, Date currentTime, int year,
			int month, int day, int beginHour, int endHour) {
		return visitCode(true, devId, devPassword, currentTime, year, month, day, beginHour, endHour);
	}

	@Override
	public String generateVisitCodeWithTimeV3(String devId, String devPassword, Date currentTime,
			int currentUseOnly, int startDate, int expireDate, int expireCount) {
		return visitCode(true, devId, devPassword, currentTime, currentUseOnly, startDate, expireDate, expireCount);
	}

	@Override
	public String generateVisitCodeWithTime(String devId, String devPassword, Date beginTime, Date endTime,
			int dayOfWeek, int interval) {
		// Times are hashed to the millisecond, so Dates one millisecond apart give unrelated
		// codes.
		return visitCode(true, devId, devPassword, beginTime, endTime, dayOfWeek, interval);
	}
}
