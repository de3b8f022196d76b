package com.dh.bluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.bluelock.object.LEDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** One-key calls through LockScanner, among them the unit, LoRa, record and iBeacon commands. */
public class OneKeyTest extends LockTestBase {
	/** A one-key call to the unconnected lock: LockScanner scans, connects, then the frame goes. */
	@Test
	public void oneKeyConnectsAndThenRuns() {
		// Only the last three callbacks are compared; any that come before them are not checked.
		List<String> calls = run(() -> pub.oneKeyOpenDevice(device, PSW, "u1"));
		assertEquals(Arrays.asList("connectDeviceCallBack[0, 2]", "servicefoundCallBack[0, 1]",
				"openCloseDeviceCallBack[0, 1, [u1]]"), calls.subList(calls.size() - 3, calls.size()));
		assertEquals(Arrays.asList("openCloseDeviceCallBack[0, 0, [u1]]"),
				run(() -> pub.oneKeyCloseDevice(device, PSW, "u1")));
		// The one-key disconnect gives exactly one callback.
		assertEquals("disconnectDeviceCallBack[0, 0]", reply(() -> pub.oneKeyDisconnectDevice(device)));
	}

	@Test
	public void aLockThatIsNotThereGivesMinusNine() {
		LEDevice gone = new LEDevice("66:55:44:33:22:11", "0B99999999Gone");
		events.clear();
		pub.oneKeyOpenDevice(gone, PSW, "u1");
		// The wait is far longer than run's 400 ms so that the failed attempt can finish and
		// report -9.
		idle(5000);
		assertTrue(events.contains("connectDeviceCallBack[-9, 0]"));
		connect();
		// The lock's received list stays empty even after a real connection and three more
		// seconds, so no frame from the failed call reaches it later.
		idle(3000);
		assertTrue(lock.received.isEmpty());
	}

	@Test
	public void infoThenConfigAndTheFiveValueConfig() {
		connect();
		pub.setDeviceConfig(device, PSW, "u1", 1, 5, 0, 30);
		idle(400);
		// FrontDoor is NAME without its two-digit type and eight-digit id. The four values stored
		// by setDeviceConfig above come back in the config read.
		assertEquals(Arrays.asList("readDeviceInfoCallBack[0, FrontDoor, 0]", "readDeviceConfigCallBack[0, 1, 5, 0, 30]"),
				run(() -> pub.oneKeyReadDeviceInfo(device, PSW, true)));
		assertEquals("readDeviceConfigCallBack[0, 1, 2, 3, 4, 5]",
				reply(() -> pub.oneKeyConfigDevice(device, PSW, "u1", 1, 2, 3, 4, 5)));
	}

	@Test
	public void units() {
		connect();
		assertEquals("confDeviceIdAndUnitCallBack[0]", reply(() -> pub.oneKeyConfDeviceIdAndUnit(device, PSW, "u1", 3, 12, "B")));
		assertEquals("readDeviceUnitCallBack[0, 3-12, B]", reply(() -> pub.oneKeyReadDeviceUnit(device, PSW, "u1")));
		pub.oneKeyConfDeviceIdAndUnit(device, PSW, "u1", 4, 1, "C", "1", "0", "1");
		idle(400);
		// The three extra strings are read back after the id-unit pair, which is reported joined
		// as 4-1.
		assertEquals("readDeviceUnitCallBack[0, 4-1, C, 1, 0, 1]", reply(() -> pub.oneKeyReadDeviceUnit(device, PSW, "u1")));
		assertEquals("confCommunityUnitCallBack[0]",
				reply(() -> pub.oneKeyConfCommunityUnit(device, PSW, "u1", Arrays.asList("u1", "u2", "u3"))));
		// Deleting from index 0 with count 1 removes u1, leaving [u2, u3]. The read below
		// therefore echoes offset 1 with count 2 and both remaining units.
		assertEquals("delCommunityUnitCallBack[0]", reply(() -> pub.oneKeyDelCommunityUnit(device, PSW, "u1", 0, 1)));
		assertEquals("readCommunityUnitCallBack[0, 1, 2, [u2, u3]]",
				reply(() -> pub.oneKeyReadCommunityUnit(device, PSW, "u1", 1)));
	}

	@Test
	public void networkAndLora() {
		connect();
		assertEquals("setGPRSAPNCallBack[0]", reply(() -> pub.oneKeySetGPRSAPN(device, PSW, "u1", "cmnet")));
		assertEquals("readGPRSAPNCallBack[0, cmnet]", reply(() -> pub.oneKeyReadGPRSAPN(device, PSW, "u1")));
		assertEquals("setLoraLockConfCallBack[0]",
				reply(() -> pub.oneKeySetLoraLockConf(device, PSW, "u1", Arrays.asList(1, 2, 3, 4, 5))));
		// The five values set as one list are read back as five separate arguments.
		assertEquals("readLoraLockConfCallBack[0, 1, 2, 3, 4, 5]", reply(() -> pub.oneKeyReadLoraLockConf(device, PSW, "u1")));
		assertEquals("setLoraSlaveListCallBack[0]",
				reply(() -> pub.oneKeySetLoraSlaveList(device, PSW, "u1", Arrays.asList("A1", "A2"))));
	}

	@Test
	public void openRecords() {
		connect();
		pub.oneKeyOpenDevice(device, PSW, "anna");
		idle(400);
		pub.oneKeyOpenDevice(device, PSW, "ben");
		idle(400);
		assertEquals("readLockRecordCallBack[0, 0, 2, [anna, ben]]", reply(() -> pub.oneKeyReadOpenRecord(device, PSW, "r", 0)));
		// Deleting index 0 removes anna, leaving only ben. Index 1 is then out of range, so the
		// next delete gives status 2.
		assertEquals("delLockRecordCallBack[0]", reply(() -> pub.oneKeyDelOpenRecord(device, PSW, "u1", 0)));
		assertEquals("delLockRecordCallBack[2]", reply(() -> pub.oneKeyDelOpenRecord(device, PSW, "u1", 1)));
		assertEquals("readLockRecordCallBack[0, 0, 1, [ben]]", reply(() -> pub.oneKeyReadOpenRecord(device, PSW, "r", 0)));
	}

	@Test
	public void iBeacon() {
		connect();
		assertEquals("setDeviceConfigCallBack[0]", reply(() -> pub.setIbeaconConfig(device, PSW, "u1", 1, 100, 200, 7)));
		assertEquals("readDeviceConfigCallBack[0, 1, 100, 200, 7]", reply(() -> pub.readIbeaconConfig(device, PSW, "u1")));
		assertEquals("setDeviceConfigCallBack[0]", reply(() -> pub.oneKeySetIbeaconUUID(device, PSW, "u1", "FDA50693")));
		events.clear();
		pub.scanBeaconDevice(2, false);
		idle(6000);
		// Only scan-end callbacks are counted; any other scan callbacks in events are ignored.
		assertEquals(2, events.stream().filter("scanDeviceEndCallBack[0]"::equals).count());
		pub.scanBeaconDevice(1, true);
		idle(7000);
		assertTrue(events.stream().filter("scanDeviceEndCallBack[0]"::equals).count() >= 5);
		pub.stopScanDevice();
		// Events are cleared after stopScanDevice, so any callback the stop itself causes is not
		// counted; the three quiet seconds show the scan does not restart.
		events.clear();
		idle(3000);
		assertTrue(events.isEmpty());
	}
}
