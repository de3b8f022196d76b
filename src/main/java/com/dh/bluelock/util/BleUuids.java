/*
 * Lists the UUID strings of one GATT service, its characteristics and a descriptor, each a 16-bit
 * short value set into the Bluetooth base UUID.
 */
package com.dh.bluelock.util;

/**
 * GATT UUIDs of the lock board.
 */
public final class BleUuids
{
	public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static final String DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
	public static final String CONFIG = "0000ffe2-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
