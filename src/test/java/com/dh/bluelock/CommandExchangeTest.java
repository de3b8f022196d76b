/*
 * Checks that the service's sendCommand repairs a frame's LL and checksum before writing, that an
 * unanswered command is written a second time and a busy write is retried. It also checks that
 * FrameCodec builds, encrypts and reads back tagged fields and headers.
 */
package com.dh.bluelock;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothStatusCodes;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.FrameCodec;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/** The service's command exchange with the lock. */
public class CommandExchangeTest extends LockTestBase {
	/** A frame with a wrong LL ("01") and checksum ("00"), its body encrypted. */
	private static String frameWithWrongLengthAndChecksum(int type) {
		// Builds a valid frame, decrypts it after the 6 hex digits of 55 AA LL, sets the last
		// byte, the checksum, to 00, re-encrypts and prefixes LL 01; CTR keeps the body length, so
		// only those two fields are wrong.
		String body = FrameCodec.buildFrame(type, PSW, "u1");
		String plain = CryptoUtil.decrypt(body.substring(6));
		return "55AA01" + FrameCodec.bytesToHex(CryptoUtil.encrypt(plain.substring(0, plain.length() - 2) + "00"));
	}

	@Test
	public void sendCommandFixesLengthAndChecksumAndJoinsTheSplitReply() {
		assertEquals(true, Constants.NEED_ENCRYPT_OR_DECRYPT);
		connect();
		pub.setClock(device, PSW, "u1", 2026, 12, 12, 8, 30, 5);
		idle(400);
		String sent = frameWithWrongLengthAndChecksum(Constants.CMD_READ_CLOCK);
		assertEquals("readClockCallBack[0, 2026, 12, 12, 8, 30, 5]", reply(() -> service.sendCommand(sent)));
		String received = lock.received.get(1);
		// LL counts every byte after 55 AA LL, so a 20-byte frame carries LL 17, i.e. 0x11.
		assertEquals(received.length() / 2 - 3, FrameCodec.hexToInt(received.substring(4, 6)));
		assertEquals(FrameCodec.checksumHex(received.substring(4, received.length() - 2)),
				received.substring(received.length() - 2));
	}

	@Test
	public void anUnansweredCommandIsResentOnce() {
		connect();
		// Type 0x7F lies beyond the last command type, 0x2F; one write arrives within a second and
		// an identical second one by six seconds.
		service.sendCommand(frameWithWrongLengthAndChecksum(0x7F));
		idle(1000);
		assertEquals(1, lock.received.size());
		idle(5000);
		assertEquals(2, lock.received.size());
		assertEquals(lock.received.get(0), lock.received.get(1));
	}

	@Test
	public void aCommandWhoseResendFindsTheLinkBusyIsResentAgain() {
		connect();
		ShadowBluetoothGatt gatt = firstGatt(ADDRESS);
		// Writes report busy for the first 2500 ms; once they succeed the retried command gets its
		// reply within the next two seconds.
		gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		pub.readVerInfo(device);
		idle(2500);
		gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		assertEquals(Arrays.asList("readVerInfoCallBack[0, HW-1.0, SW-2.1, 11]"), run(() -> idle(2000)));
	}

	@Test
	public void aLockWithAOneLetterNameIsSentTo() {
		LEDevice shortName = otherLock("D");
		pub.connectDevice(shortName, PSW);
		idle(100);
		assertEquals("openCloseDeviceCallBack[0, 1, [u1]]", reply(() -> pub.openDevice(shortName, PSW, "u1")));
	}

	@Test
	public void frameFieldsAndHeadersReadBack() {
		// plain[4] is the bare Byte right after TT, so the tagged fields start at index 5; "Tür"
		// goes as tag 2 and length 4, since ü takes two UTF-8 bytes.
		String frame = FrameCodec.buildFrame(0x15, (byte) 3, -7, "Tür", Arrays.asList(1, "a"));
		byte[] plain = FrameCodec.hexToBytes(frame.substring(0, 6) + CryptoUtil.decrypt(frame.substring(6)));
		assertEquals(frame.length(), 2 * plain.length);
		assertEquals(3, plain[4]);
		assertEquals(Arrays.asList(-7, "Tür", Arrays.asList(1, "a")), FrameCodec.readFields(plain, 5));
		String spaced = "55 AA 0C 15 ";
		assertEquals(Arrays.asList("55AA", "15", 12), Arrays.asList(FrameCodec.getFrameHead(spaced),
				FrameCodec.getFrameType(spaced), FrameCodec.getFrameLength(spaced)));
		assertEquals(Arrays.asList("55AA", "15", 12), Arrays.asList(FrameCodec.getFrameHead("55AA0C15"),
				FrameCodec.getFrameType("55AA0C15"), FrameCodec.getFrameLength("55AA0C15")));
		// "A1 B2 " holds two bytes, so index 3 is missing and the type is empty.
		assertEquals("", FrameCodec.getFrameType("A1 B2 "));
	}
}
