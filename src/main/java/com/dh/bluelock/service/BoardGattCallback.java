/*
 * Turns the board's GATT events into service state changes and reply messages. Connection changes
 * update the service's connection state, retry up to two reconnects while services have never been
 * found, and post message 1 to the reply handler. Service discovery marks the link ready. Reads
 * and notifications on the data characteristic are rebuilt into whole frames: a packet beginning
 * with the 55AA head either carries a full frame or starts a PacketBuffer that later packets fill.
 * Each finished frame is posted as message 3, which the service reports as arrived data. All state
 * lives in fields of the shared service object.
 */
package com.dh.bluelock.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.dh.bluelock.object.PacketBuffer;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.FrameCodec;

final class BoardGattCallback extends BluetoothGattCallback {
	final BluetoothBoardService service;

	BoardGattCallback(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt,
			int status, int newState) {
		FrameCodec.logDebug("*********DeviceAddr: " + service.deviceAddress + " oldState: " + status
				+ " newState: " + newState);
		// The raw state is stored before any branch, so getConnectionState and the command
		// handler's connected check see it even on the retry path that returns early.
		service.connectionState = newState;
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			service.lastConnectTime = System.currentTimeMillis();
			// Resetting the counter gives each new connection a fresh budget for
			// rediscoverServices.
			service.discoverRetries = 0;

			if ((service.writeCharacteristic == null || service.notifyCharacteristic == null)) {
				service.resolveCharacteristics();
			}
			FrameCodec.logDebug("Connected to GATT server.\n"
					+ "Attempting to start service discovery:");
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

			// Auto-reconnect only runs while discovery has never succeeded on this link and fewer
			// than two retries were made; disconnect() sets the count to 2 to skip it. Trace: a
			// count of 0 reconnects plainly and becomes 1, a count of 1 refreshes the cache first
			// and becomes 2, and a third drop falls through to closing.
			if (!service.servicesReady && service.retryCount < 2) {
				if (service.retryCount > 0) {
					service.refreshCache();
					FrameCodec.logDebug("clearCache BLE");
				}
				service.retryCount++;
				// The address and gatt are still set here, so connect() takes its reuse path and
				// calls connect on the same gatt; returning skips the connection-state message.
				service.connect(gatt.getDevice().getAddress());
				FrameCodec.logDebug("connect retryTime:  " +service.retryCount);
				return;
			}

			// Nulling the characteristics before closeGatt keeps isReady false even if the close
			// call throws.
			service.writeCharacteristic = null;
			service.notifyCharacteristic = null;

			FrameCodec.logDebug("Disconnected from GATT server.");
			service.closeGatt();
		}
		// The state goes out as a string and the service reports it as a connDevice event.
		final Message msg = new Message();
		msg.what = 1;
		msg.obj = "" + service.connectionState;
		service.replyHandler.sendMessage(msg);
	}

	// New services discovered
	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt,
			int status) {
		service.resolveCharacteristics();
		if (status == BluetoothGatt.GATT_SUCCESS) {
				service.retryCount = 0;
				// Marking services ready stops the disconnect handler from auto-reconnecting, and
				// clearing the count restarts the retry budget.
				service.servicesReady = true;

				service.resolveCharacteristics();
				final Message msg = new Message();
				msg.what = 2;
				msg.obj = "" + service.connectionState;
				service.replyHandler.sendMessage(msg);
		} else {
			// refreshCache tries the gatt's refresh method by reflection and ignores any error if
			// it is absent.
			service.refreshCache();
			FrameCodec.logDebug("onServicesDiscovered received: " + status);
		}
	}

	// Result of a characteristic read
	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		service.resolveCharacteristics();
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (BluetoothBoardService.HEART_RATE_UUID.equals(characteristic.getUuid())) {
				// Bit 0 of the first byte selects the width of the value at offset 1: a flag of
				// 0x01 reads it as UINT16, 0x00 as UINT8. The result is only logged.
				int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				int format = -1;
				if ((flag & 0x01) != 0) {
					format = BluetoothGattCharacteristic.FORMAT_UINT16;
					FrameCodec.logDebug("Heart rate format UINT16.");
				} else {
					format = BluetoothGattCharacteristic.FORMAT_UINT8;
					FrameCodec.logDebug("Heart rate format UINT8.");
				}

				final int heartRate = characteristic.getIntValue(format, 1);
				FrameCodec.logDebug(String.format("Received heart rate: %d",
						heartRate));
			} else {
				// For all other profiles, the data is formatted in HEX.
				final byte[] data = characteristic.getValue();

				if(data != null && data.length > 0)
				{
					final StringBuilder makeCmdBytesSb = new StringBuilder(
							data.length > 30 ? 30 : data.length);
					// Only the first 30 bytes go into this spaced hex string, which is used just
					// to read the frame head, type and length.
					int i = 0;							
					for (byte byteChar : data) {
						makeCmdBytesSb.append(String.format("%02X ", byteChar));
						if (++i >= 30)
							break;
					}

					String cmd = FrameCodec.getFrameType(makeCmdBytesSb
							.toString());
					String frameHead = FrameCodec
							.getFrameHead(makeCmdBytesSb.toString());
					// A packet that starts a frame begins with the 55AA head; any other packet is
					// treated as a continuation.
					if ("55AA".equals(frameHead)) {

						int contentLength = data.length;
						int actualLength = FrameCodec
								.getFrameLength(makeCmdBytesSb
										.toString());// + 3 is header

						// The length field leaves out the three header bytes. Example: a field of
						// 30 gives 33 expected bytes, so a 20-byte packet starts a buffer and the
						// rest must arrive later.
						actualLength = actualLength + 3;

						// the frame continues in following packets
						if (actualLength > contentLength) {

							// The buffer is seeded with this first packet and the expected total;
							// any frame already being buffered is replaced.
							service.frameBuffer = new PacketBuffer(actualLength,
									data);
							return;
						}

						final StringBuilder sbTemp;
						// Unencrypted frames are passed on as spaced hex pairs, so bytes 0x55 0xAA
						// become "55 AA ". Encrypted frames keep the three header bytes as hex and
						// append the decrypted rest.
						if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
							sbTemp = new StringBuilder(
									data.length);
							for (byte byteChar : data) {
								sbTemp.append(String.format("%02X ",
										byteChar));
							}
						} else {

							frameHead = FrameCodec
									.headerHexOfFirstThreeBytes(data);
							cmd = CryptoUtil.decryptBytes(data,
									data.length - 3);
							String send = frameHead + cmd;

							sbTemp = new StringBuilder(
									send.length());
							sbTemp.append(send);
						}

						FrameCodec.logDebug("receive decrypt data: "
								+ sbTemp.toString());

						final Message msg = new Message();
						msg.what = 3;
						msg.obj = sbTemp.toString();
						// Message 3 makes the service clear pending resends and report dataArrive
						// with this text.
						service.replyHandler.sendMessage(msg);

					} else {
						
						// A continuation packet that arrives with no frame buffered is dropped.
						if (service.frameBuffer != null) {
							service.frameBuffer.append(data);
							if (service.frameBuffer.isFull()) {

								// Once full, the whole buffered frame goes through the same plain
								// or decrypt path as a single-packet frame.
								byte[] allData = service.frameBuffer.getBuffer();

								final StringBuilder sbTemp;
								if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
									sbTemp = new StringBuilder(
											allData.length);
									for (byte byteChar : allData) {
										sbTemp.append(String.format(
												"%02X ", byteChar));
									}
								} else {

									frameHead = FrameCodec
											.headerHexOfFirstThreeBytes(allData);
									cmd = CryptoUtil.decryptBytes(
											allData, allData.length - 3);
									String send = frameHead + cmd;

									sbTemp = new StringBuilder(
											send.length());
									sbTemp.append(send);
								}

								final Message msg = new Message();
								msg.what = 3;
								msg.obj = sbTemp.toString();
								service.replyHandler.sendMessage(msg);

								// Clearing the buffer lets the next 55AA packet start a fresh
								// frame; until the buffer is full, each packet just returns.
								service.frameBuffer = null;
								return;
							}
						}
						return;
					}
				}
			}
			return;
		}
		// Only a failed read reaches here, and it refreshes the gatt cache.
		service.refreshCache();
	}

	// characteristic notified from BLE hardware
	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Resolving here lets a notification that arrives before the characteristics were found
		// trigger the lookup.
		if ((service.writeCharacteristic == null || service.notifyCharacteristic == null)) {
			service.resolveCharacteristics();
		}
		// Mirrors onCharacteristicRead's parsing without a status check: heart-rate values are
		// only logged, and data packets are framed and buffered the same way.
		if (BluetoothBoardService.HEART_RATE_UUID.equals(characteristic.getUuid())) {
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				FrameCodec.logDebug("Heart rate format UINT16.");
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				FrameCodec.logDebug("Heart rate format UINT8.");
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			FrameCodec.logDebug(String.format("Received heart rate: %d",
					heartRate));

		} else {

			// For all other profiles, the data is formatted in HEX.
			final byte[] data = characteristic.getValue();

			if (data != null && data.length > 0) {

				final StringBuilder makeCmdBytesSb = new StringBuilder(
						data.length > 30 ? 30 : data.length);
				int i = 0;
				for (byte byteChar : data) {
					makeCmdBytesSb.append(String.format("%02X ", byteChar));
					if (++i >= 30)
						break;
				}

				String cmd = FrameCodec.getFrameType(makeCmdBytesSb
						.toString());
				String frameHead = FrameCodec.getFrameHead(makeCmdBytesSb
						.toString());
				if ("55AA".equals(frameHead)) {

					int contentLength = data.length;
					int actualLength = FrameCodec
							.getFrameLength(makeCmdBytesSb.toString());// + 3 is header

					actualLength = actualLength + 3;

					// the frame continues in following packets
					if (actualLength > contentLength) {

						// A new 55AA head here also discards any partial frame left in the buffer.
						service.frameBuffer = new PacketBuffer(actualLength, data);
						return;
					}

					final StringBuilder sbTemp;
					if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
						sbTemp = new StringBuilder(
								data.length);
						for (byte byteChar : data) {
							sbTemp.append(String.format("%02X ", byteChar));
						}
					} else {

						frameHead = FrameCodec
								.headerHexOfFirstThreeBytes(data);
						cmd = CryptoUtil.decryptBytes(data, data.length - 3);
						String send = frameHead + cmd;

						sbTemp = new StringBuilder(
								send.length());
						sbTemp.append(send);
					}

					FrameCodec.logDebug("receive decrypt data: "
							+ sbTemp.toString());

					final Message msg = new Message();
					msg.what = 3;
					msg.obj = sbTemp.toString();
					service.replyHandler.sendMessage(msg);

				} else {

					if (service.frameBuffer != null) {
						service.frameBuffer.append(data);
						if (service.frameBuffer.isFull()) {

							byte[] allData = service.frameBuffer.getBuffer();

							final StringBuilder sbTemp;
							if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
								sbTemp = new StringBuilder(
										allData.length);
								for (byte byteChar : allData) {
									sbTemp.append(String.format("%02X ",
											byteChar));
								}
							} else {

								frameHead = FrameCodec
										.headerHexOfFirstThreeBytes(allData);
								cmd = CryptoUtil.decryptBytes(
										allData, allData.length - 3);
								String send = frameHead + cmd;

								sbTemp = new StringBuilder(
										send.length());
								sbTemp.append(send);
							}

							final Message msg = new Message();
							msg.what = 3;
							msg.obj = sbTemp.toString();
							service.replyHandler.sendMessage(msg);

							// Completed frames from notifications are posted as message 3 just
							// like reads, and then the buffer is released.
							service.frameBuffer = null;
							return;
						}
					}
					return;
				}
			}
		}

	}
}
