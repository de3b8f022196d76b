/*
 * Checks that lock mode 1 with a target list connects a target when preOneKey runs, provided the
 * advert is strong enough, and scans again after an open and disconnect. It also checks that every
 * visit-code generator yields an eight-digit code that changes with each argument.
 */
package com.dh.bluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.util.FrameCodec;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Auto mode through LockDeviceScanner, and visit codes. */
public class AutoModeAndVisitCodeTest extends LockTestBase {
	/**
	 * Builds a target with the shared address, password and user id and an empty name; rssi is the
	 * threshold, and with the advert at -58 as the scan test reads it, -70 lets the lock through
	 * while -50 does not.
	 */
	private LEDevice target(int rssi) {
		LEDevice target = new LEDevice(ADDRESS, "");
		target.setDevicePsw(PSW);
		target.setUserId("u1");
		target.setRssi(rssi);
		return target;
	}

	@Test
	public void autoModeConnectsTheMatchAndScansAgainAfterAnOpen() {
		pub.setLockMode(1, Arrays.asList(target(-70)), true);
		idle(300);
		events.clear();
		pub.preOneKey();
		idle(300);
		assertTrue(events.contains("servicefoundCallBack[0, 1]"));
		LEDevice operated = pub.getOperateLEDevice();
		assertEquals(Arrays.asList(ADDRESS, PSW, "u1"), Arrays.asList(operated.getDeviceAddr(),
				operated.getDevicePsw(), operated.getUserId()));
		List<String> calls = run(() -> pub.openDevice(operated, PSW, "u1"));
		// Scan calls are dropped because auto mode starts scanning again after the disconnect, so
		// only the open and disconnect replies are checked in order.
		calls.removeIf(call -> call.startsWith("scan"));
		assertEquals(Arrays.asList("openCloseDeviceCallBack[0, 1, [u1]]", "disconnectDeviceCallBack[0, 0]"), calls);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(!shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Mode 0 removes every LE scan callback from the adapter and clears the operated device.
		pub.setLockMode(0, null, false);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertNull(pub.getOperateLEDevice());
	}

	@Test
	public void autoModeSkipsAMatchWeakerThanItsRssi() {
		pub.setLockMode(1, Arrays.asList(target(-50)), true);
		idle(300);
		pub.preOneKey();
		idle(300);
		// Status 0 is the value the connection test reads for an unknown or disconnected lock.
		assertEquals(0, pub.getDeviceStatus(target(-50)));
		assertNull(pub.getOperateLEDevice());
	}

	@Test
	public void visitCodesComeFromAllTheirArguments() {
		// The two times are one hour apart, 3,600,000 ms.
		Date now = new Date(1796000000000L);
		Date later = new Date(1796003600000L);
		List<String> codes = Arrays.asList(
				pub.generateVisitPassword("20261212", PSW, 30),
				pub.generateVisitPassword("20261212", PSW, now, 30),
				pub.generateVisitPassword("20261212", PSW, later, 30),
				pub.generateVisitPassword("20261213", PSW, now, 30),
				pub.generateVisitPassword("20261212", "654321", now, 30),
				pub.generateVisitPassword("20261212", PSW, now, 31),
				pub.generateVisitCodeWithIds("20261212", PSW, now, 1, 2, 3, 4),
				pub.generateVisitCodeWithIds("20261212", PSW, now, 1, 2, 3, 4, 5),
				pub.generateVisitCodeWithDate("20261212", PSW, 1, 2, now, later, now),
				pub.generateVisitCodeWithDate("20261212", PSW, 1, 2, now, later, now, 3),
				pub.generateVisitCodeWithDate("20261212", PSW, now, 7, true),
				pub.generateVisitCodeWithTime("20261212", PSW, now, 2026, 12, 12, 8, 18),
				pub.generateVisitCodeWithTimeV3("20261212", PSW, now, 0, 2, 3, 4),
				pub.generateVisitCodeWithTime("20261212", PSW, now, later, 5, 60));
		Set<String> distinct = new HashSet<String>(codes);
		assertEquals(codes.size(), distinct.size());
		for (String code : codes) {
			assertTrue(code, code.matches("\\d{8}"));
		}
		// A new Date with the same time gives the same code, so the result depends on the time
		// value, not on the object.
		assertEquals(codes.get(1), pub.generateVisitPassword("20261212", PSW, new Date(now.getTime()), 30));
		String ascii = pub.generateVisitCodeWithDate("20261212", PSW, now, 7, true);
		// With false the code comes back as the hex of its ASCII digits, e.g. "12345678" as
		// "3132333435363738", which hexToBytes turns back.
		String hex = pub.generateVisitCodeWithDate("20261212", PSW, now, 7, false);
		assertNotEquals(ascii, hex);
		assertEquals(ascii, new String(FrameCodec.hexToBytes(hex)));
	}
}
