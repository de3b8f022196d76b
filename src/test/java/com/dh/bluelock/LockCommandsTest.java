/*
 * Runs each command family against a lock connected before every test and checks the callback name
 * and values. Several tests chain commands so a later read shows what an earlier write stored, and
 * the password test shows how statuses change once the password changes.
 */
package com.dh.bluelock;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** Commands to a connected lock, answered by the stand-in lock from its state. */
public class LockCommandsTest extends LockTestBase {
	@Before
	public void connectLock() {
		connect();
	}

	@Test
	public void infoAndSettings() {
		assertEquals("readVerInfoCallBack[0, HW-1.0, SW-2.1, 11]", reply(() -> pub.readVerInfo(device)));
		assertEquals("setDeviceConfigCallBack[0]", reply(() -> pub.setDeviceConfig(device, PSW, "u1", 1, 5, 0, 30)));
		// Reads back the four values set just above, in the same order.
		assertEquals("readDeviceConfigCallBack[0, 1, 5, 0, 30]", reply(() -> pub.readDeviceConfig(device, PSW, "u1")));
		assertEquals("modifyDeviceNamCallBack[0]", reply(() -> pub.modifyDeviceName(device, PSW, "BackDoor", "r")));
		assertEquals("adjustSensitivityCallBack[0]", reply(() -> pub.adjustSensitivity(device, "u1", PSW, 3)));
		// The name and sensitivity come from the two commands just before.
		assertEquals("readDeviceInfoCallBack[0, BackDoor, 3]", reply(() -> pub.readDeviceInfo(device, PSW)));
		assertEquals("readInputStatusCallBack[0, 0]", reply(() -> pub.readInputStatus(device, PSW, "1")));
		assertEquals("registeDeviceCallBack[0]", reply(() -> pub.registeDevice(device, PSW, "u1", "pkg")));
		assertEquals("setDefaultDeviceCallBack[0]", reply(() -> pub.setDefaultDevice(device, PSW, "u1")));
		assertEquals("resetDeviceCallBack[0]", reply(() -> pub.resetDevice(device, PSW, "u1")));
		// After resetDevice the configuration reads as all zeros.
		assertEquals("readDeviceConfigCallBack[0, 0, 0, 0, 0]", reply(() -> pub.readDeviceConfig(device, PSW, "u1")));
	}

	@Test
	public void passwordsAndAWrongOne() {
		// A wrong current password, "000000", gives status 1.
		assertEquals("initDevicePasswordCallBack[1]", reply(() -> pub.initDevicePassword(device, "000000", "1", "1")));
		// New passwords "1" and "2" differ and give 2; matching "9" and "9" give 0, after which
		// readClock with PSW gets status 1 and zeros until initDevicePassword from "9" sets PSW
		// again.
		assertEquals("modifyDevicePasswordCallBack[2]", reply(() -> pub.modifyDevicePassword(device, PSW, "1", "2")));
		assertEquals("modifyDevicePasswordCallBack[0]", reply(() -> pub.modifyDevicePassword(device, PSW, "9", "9")));
		assertEquals("readClockCallBack[1, 0, 0, 0, 0, 0, 0]", reply(() -> pub.readClock(device, PSW, "u1")));
		assertEquals("initDevicePasswordCallBack[0]", reply(() -> pub.initDevicePassword(device, "9", PSW, PSW)));
	}

	@Test
	public void openAndClose() {
		assertEquals("openCloseDeviceCallBack[0, 1, [u1]]", reply(() -> pub.openDevice(device, PSW, "u1")));
		// Input status 1 follows the open; closeDevice then reports 0.
		assertEquals("readInputStatusCallBack[0, 1]", reply(() -> pub.readInputStatus(device, PSW, "1")));
		// Each reply echoes the user id sent with that command, whichever user opened last.
		assertEquals("openCloseDeviceCallBack[0, 0, [u2]]", reply(() -> pub.closeDevice(device, PSW, "u2")));
		assertEquals("openCloseDeviceCallBack[0, 1, [u3]]", reply(() -> pub.openDevice(device, PSW, "u3", 1)));
		assertEquals("openCloseDeviceCallBack[0, 1, [u4]]",
				reply(() -> pub.openDeviceUserId(device, PSW, "oem", "u4", "cert")));
		assertEquals("openCloseDeviceCallBack[0, 1, [u5]]", reply(() -> pub.openDeviceExt(device, PSW, "u5")));
		assertEquals("openCloseDeviceCallBack[0, 0, [u6]]", reply(() -> pub.closeDeviceUserId(device, PSW, "u6", "c")));
		// openLockWithUserSign takes no user id argument, so the echoed id is the one stored on
		// the device.
		device.setUserId("u7");
		assertEquals("openCloseDeviceCallBack[0, 1, [u7]]", reply(() -> pub.openLockWithUserSign(device, PSW, 2)));
	}

	@Test
	public void keys() {
		assertEquals("addPaswdAndCardKeyCallBack[0]",
				reply(() -> pub.addPaswdAndCardKey(device, PSW, "u1", 2, "8888", "guest", 0, 100, 200)));
		assertEquals("flashAddKeyCallBack[0]", reply(() -> pub.flashAddKey(device, PSW, "u1", 5,
				Arrays.asList("1111", "2222"), Arrays.asList("a", "b"))));
		// Index 0 holds the added 8888 with its 2, and the count is 3, one added key plus two
		// flash keys; index 2 is 2222 with the 5 that flashAddKey passed.
		assertEquals("readPaswdAndCardKeyCallBack[0, 0, 3, 8888, 2]",
				reply(() -> pub.readPaswdAndCardKey(device, PSW, "u1", 0)));
		assertEquals("readPaswdAndCardKeyCallBack[0, 2, 3, 2222, 5]",
				reply(() -> pub.readPaswdAndCardKey(device, PSW, "u1", 2)));
		assertEquals("deletePaswdAndCardKeyCallBack[0]", reply(() -> pub.deletePaswdAndCardKey(device, PSW, "u1", 2, "8888")));
		assertEquals("flashDeleteKeyCallBack[0]", reply(() -> pub.flashDeleteKey(device, PSW, "u1", 1, "1111")));
		// Deleting 1111 a second time gives status 2.
		assertEquals("flashDeleteKeyCallBack[2]", reply(() -> pub.flashDeleteKey(device, PSW, "u1", 1, "1111")));
		// With 8888 and 1111 gone the count is 1 and 2222 moves to index 0; index 1 reads as an
		// empty key and 0.
		assertEquals("readPaswdAndCardKeyCallBack[0, 0, 1, 2222, 5]",
				reply(() -> pub.readPaswdAndCardKey(device, PSW, "u1", 0)));
		assertEquals("readPaswdAndCardKeyCallBack[0, 1, 1, , 0]",
				reply(() -> pub.readPaswdAndCardKey(device, PSW, "u1", 1)));
	}

	@Test
	public void clock() {
		assertEquals("setClockCallBack[0]", reply(() -> pub.setClock(device, PSW, "u1", 2026, 12, 12, 8, 30, 5)));
		// The clock reads back exactly as set, seconds included.
		assertEquals("readClockCallBack[0, 2026, 12, 12, 8, 30, 5]", reply(() -> pub.readClock(device, PSW, "u1")));
	}

	@Test
	public void network() {
		// SSID and password both answer through configWifiCallBack.
		assertEquals("configWifiCallBack[0]", reply(() -> pub.configWifiSSID(device, PSW, "u1", "home")));
		assertEquals("configWifiCallBack[0]", reply(() -> pub.configWifiPassword(device, PSW, "u1", "secret")));
		assertEquals("configServerCallBack[0]",
				reply(() -> pub.configServer(device, PSW, "u1", 30, 10, 3, 2, 4, "lock.example")));
		assertEquals("configWifiHeartBeatCallBack[0]", reply(() -> pub.configWifiHeartBeat(device, PSW, "u1", 1, 2)));
	}
}
