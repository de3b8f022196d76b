package com.dh.bluelock.callback;

/**
 * Hears the events of BluetoothBoardService: "connDevice" (value: the connection state),
 * "serviceAction" (the service was found) and "dataArrive" (alarmType: the frame type, value: the
 * decrypted frame in hex).
 */
public interface ServiceCallback
{
	/**
	 * BlueLockPub ignores types other than the three listed.
	 */
	public abstract void onEvent(String type, String alarmType, String value);
}
