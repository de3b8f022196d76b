/*
 * Drives BlueLockPub through a whole session under Robolectric. startHost registers a real
 * BluetoothBoardService as the binder that bindService returns. run then sets a printing callback
 * and steps through scan, connect, open, set clock, read clock and disconnect. BlueLockPub calls
 * only start work, so each step is followed by idle, which advances the main looper so posted work
 * such as scanEnd runs before the next call.
 */
package com.dh.bluelock.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.dh.bluelock.impl.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.stub.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The README's example, run under Robolectric: an app finds the stand-in lock, connects, opens it,
 * sets and reads its clock and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueLockExample {
	/** The Android host's part: Bluetooth permissions, an enabled adapter, the service to bind. */
	public static BluetoothBoardService startHost(Application app) {
		// Grants the scan and connect permissions so the shadowed application holds them when the
		// Bluetooth calls run.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothBoardService service = Robolectric.setupService(BluetoothBoardService.class);
		// Without this registration, the bindService call in BlueLockPub.bleInit would have no
		// binder to deliver, and service would stay null.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothBoardService.class), service.onBind(null));
		return service;
	}

	public static void idle(long millis) {
		// idleFor moves the main looper's clock forward and runs every task that falls due within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		startHost(app);
		// The last argument equals the password that the connect and command calls below pass.
		new StandInLock("00:11:22:33:44:55", "0B20261212FrontDoor", -58, "123456");
		// Keyed by address and insertion-ordered, so repeated advertisements of one lock keep only
		// the first entry, and the first lock found comes out first.
		final Map<String, LEDevice> found = new LinkedHashMap<String, LEDevice>();
		BlueLockPub pub = BlueLockPub.bleLockInit(app);
		pub.setResultCallBack(new BlueLockPubCallBackBase() {
			@Override
			public void scanDeviceCallBack(LEDevice device, int status, int rssi) {
				// put returns null only for an address not seen before, so each lock is printed
				// once.
				if (found.put(device.getDeviceAddr(), device) == null) {
					System.out.println("found lock: type " + device.getDeviceType() + ", id " + device.getDeviceId()
							+ ", name " + device.getDeviceName() + ", RSSI " + rssi);
				}
			}

			@Override
			public void connectDeviceCallBack(int status, int resultCode) {
				System.out.println("connectDeviceCallBack: status " + status + ", state " + resultCode);
			}

			@Override
			public void servicefoundCallBack(int status, int resultCode) {
				System.out.println("servicefoundCallBack: status " + status + ", result " + resultCode);
			}

			@Override
			public void openCloseDeviceCallBack(int status, int resultCode, String... args) {
				System.out.println("openCloseDeviceCallBack: status " + status + ", open " + resultCode
						+ ", " + Arrays.toString(args));
			}

			@Override
			public void readClockCallBack(int status, int year, int month, int day, int hour, int minute, int second) {
				System.out.println(String.format("readClockCallBack: status %d, %d-%02d-%02d %02d:%02d:%02d",
						status, year, month, day, hour, minute, second));
			}

			@Override
			public void disconnectDeviceCallBack(int status, int resultCode) {
				System.out.println("disconnectDeviceCallBack: status " + status + ", state " + resultCode);
			}
		});
		// Gives the queued service binding time to arrive, since connectDevice later needs
		// BlueLockPub's service to be set.
		idle(100);
		pub.scanDevice(1000);
		// 1100 ms passes the 1000 ms at which scanEnd was posted, so the scan has stopped before a
		// lock is picked.
		idle(1100);
		// Throws NoSuchElementException if no lock advertised during the scan.
		LEDevice lock = found.values().iterator().next();
		pub.connectDevice(lock, "123456");
		idle(500);
		// Plain commands are sent without waiting for a connection, so they must follow the
		// connect and its wait.
		pub.openDevice(lock, "123456", "guest");
		idle(500);
		pub.setClock(lock, "123456", "guest", 2026, 12, 12, 8, 30, 0);
		idle(500);
		pub.readClock(lock, "123456", "guest");
		idle(500);
		pub.disconnectDevice(lock);
		idle(100);
	}
}
