/*
 * Drives BlueLockPub end to end. It covers start and its single init report, callback registration
 * where set replaces and add appends, and scanning with its end report and an early stop. It also
 * covers LEDevice name splitting and parceling, and connecting, switching and refused connections.
 */
package com.dh.bluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.callback.BlueLockPubCallBackExt;
import com.dh.bluelock.impl.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 3: start, the callback list, scan and connection. */
public class BlueLockPubTest extends LockTestBase {
	@Test
	public void startBindsTheServiceAndReportsInit() {
		assertEquals(Arrays.asList("onBleInit[0]"), events);
		// A second bleLockInit returns the same instance rather than a new one.
		assertSame(pub, BlueLockPub.bleLockInit(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void setReplacesAddAndRemoveKeepAListAndExtGoesOnlyToExt() {
		connect();
		List<String> replaced = new ArrayList<String>();
		List<String> plain = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		List<String> ext = new ArrayList<String>();
		BlueLockPubCallBack removedCallBack = recorder(removed, BlueLockPubCallBack.class, BlueLockPubCallBackExt.class);
		pub.setResultCallBack(recorder(replaced, BlueLockPubCallBack.class));
		pub.addResultCallBack(recorder(plain, BlueLockPubCallBack.class));
		pub.addResultCallBack(removedCallBack);
		pub.addResultCallBack(recorder(ext, BlueLockPubCallBack.class, BlueLockPubCallBackExt.class));
		pub.removeResultCallBack(removedCallBack);
		pub.setDefaultDevice(device, PSW, "u1");
		idle(400);
		pub.setClock(device, PSW, "u1", 2026, 1, 2, 3, 4, 5);
		idle(400);
		assertEquals(Arrays.asList("setClockCallBack[0]"), plain);
		assertEquals(plain, replaced);
		assertEquals(Arrays.asList("setDefaultDeviceCallBack[0]", "setClockCallBack[0]"), ext);
		assertTrue(removed.isEmpty());
		assertTrue(events.contains("servicefoundCallBack[0, 1]"));
		assertTrue(!events.contains("setClockCallBack[0]"));
	}

	@Test
	public void scanReportsEachAdvertAndItsEnd() {
		List<LEDevice> found = new ArrayList<LEDevice>();
		pub.addResultCallBack(new BlueLockPubCallBackBase() {
			@Override
			public void scanDeviceCallBack(LEDevice dev, int status, int rssi) {
				found.add(dev);
			}

			@Override
			public void openCloseDeviceCallBack(int status, int resultCode, String... args) {
			}
		});
		pub.scanDevice(250);
		idle(300);
		LEDevice dev = found.get(0);
		// A long advertised name is split into a two-character type, an eight-character id and the
		// rest, as otherLock's "0C20261213BackDoor" gives "0C", "20261213" and "BackDoor".
		assertEquals(Arrays.asList("0B", "20261212", "FrontDoor", ADDRESS, -58), Arrays.asList(dev.getDeviceType(),
				dev.getDeviceId(), dev.getDeviceName(), dev.getDeviceAddr(), dev.getRssi()));
		assertTrue(events.contains("scanDeviceEndCallBack[0]"));

		// Stopping inside the 1000 ms window cancels the pending end report: nothing arrives in
		// the next second and no LE scan callback stays registered.
		pub.scanDevice(1000);
		idle(150);
		pub.stopScanDevice();
		events.clear();
		idle(1000);
		assertTrue(events.isEmpty());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void leDeviceSplitsLongNamesOnlyAndCrossesAParcel() {
		LEDevice shortName = new LEDevice(ADDRESS, "Door");
		assertEquals(Arrays.asList("", "", "Door"), Arrays.asList(shortName.getDeviceType(),
				shortName.getDeviceId(), shortName.getDeviceName()));
		device.setDevicePsw(PSW);
		device.setRssi(-40);
		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before CREATOR reads the fields back.
		parcel.setDataPosition(0);
		LEDevice copy = (LEDevice) LEDevice.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList("20261212", "FrontDoor", ADDRESS, PSW, -40), Arrays.asList(copy.getDeviceId(),
				copy.getDeviceName(), copy.getDeviceAddr(), copy.getDevicePsw(), copy.getRssi()));
	}

	@Test
	public void connectReportsStateAndServiceThenDisconnect() {
		// The second number of connectDeviceCallBack is the same 2 that getDeviceStatus returns
		// for a connected lock.
		assertEquals(Arrays.asList("connectDeviceCallBack[0, 2]", "servicefoundCallBack[0, 1]"), run(this::connect));
		assertEquals(2, pub.getDeviceStatus(device));
		assertEquals(0, pub.getDeviceStatus(new LEDevice("66:55:44:33:22:11", NAME)));
		// getBleSerial gives the eight-character id part of the connected lock's name.
		assertEquals("20261212", pub.getBleSerial());
		assertEquals("disconnectDeviceCallBack[0, 0]", reply(() -> pub.disconnectDevice(device)));
		assertEquals(0, pub.getDeviceStatus(device));
	}

	@Test
	public void connectingAnotherLockClosesTheFirstLink() {
		connect();
		// Connecting a second lock closes the first lock's GATT, and the version reply then comes
		// from the new lock, whose last field is 12 where the first lock answers 11.
		LEDevice back = otherLock("0C20261213BackDoor");
		assertEquals(Arrays.asList("connectDeviceCallBack[0, 2]", "servicefoundCallBack[0, 1]"),
				run(() -> pub.connectDevice(back, PSW)));
		assertTrue(firstGatt(ADDRESS).isClosed());
		assertEquals("readVerInfoCallBack[0, HW-1.0, SW-2.1, 12]", reply(() -> pub.readVerInfo(back)));
	}

	@Test
	public void connectWithNoAddressIsRefused() {
		LEDevice noAddress = new LEDevice();
		noAddress.setDeviceAddr(null);
		// A null address fails at once with status -1 and state 0.
		assertEquals("connectDeviceCallBack[-1, 0]", reply(() -> pub.connectDevice(noAddress)));
		// oneKeyReadVerInfo needs no prior connect: its last callback is the first lock's version
		// reply.
		List<String> calls = run(() -> pub.oneKeyReadVerInfo(device));
		assertEquals("readVerInfoCallBack[0, HW-1.0, SW-2.1, 11]", calls.get(calls.size() - 1));
	}
}
