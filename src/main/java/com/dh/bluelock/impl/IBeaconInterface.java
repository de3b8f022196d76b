/*
 * Declares iBeacon scanning plus reading and writing a lock's iBeacon settings and UUID; the three
 * device calls take password and user id and return nothing.
 */
package com.dh.bluelock.impl;

import com.dh.bluelock.object.LEDevice;

public interface IBeaconInterface {
	public abstract void scanBeaconDevice(int scanCount,
			boolean isContinueScanDevice);

	public abstract void readIbeaconConfig(LEDevice device,
			String strDevicePasswd, String strUserId);

	public abstract void setIbeaconConfig(LEDevice device,
			String strDevicePasswd, String strUserId, int switcher,
			int advertisementInterval, int sessionInterval, int major);

	public abstract void setIbeaconUUID(LEDevice device,
			String strDevicePasswd, String strUserId, String uuid);
}
