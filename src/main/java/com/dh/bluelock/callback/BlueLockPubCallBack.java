/*
 * Defines every result BlueLockPub reports; BlueLockPub invokes these through each, on
 * resultCallBack first and then on each added callback. The first int is the status: 0 where
 * BlueLockPub raises the event itself, otherwise the signed status byte of the lock's reply.
 */
package com.dh.bluelock.callback;

import com.dh.bluelock.object.LEDevice;

/**
 * Results of BlueLockPub: start, scan, connection and the lock commands.
 */
public interface BlueLockPubCallBack
{
	/**
	 * Status 0 when the bound service's initBluetooth returns true, -1 otherwise.
	 */
	public abstract void onBleInit(int status);

	/**
	 * Called once per advertisement, so one lock can arrive many times; rssi is also stored on the
	 * device.
	 */
	public abstract void scanDeviceCallBack(LEDevice device, int status, int rssi);

	public abstract void scanDeviceEndCallBack(int status);

	/**
	 * BlueLockPub sends (0, 2) when connected, (-1, 0) when service.connect returns false, and
	 * (-9, 0) when finishScan runs.
	 */
	public abstract void connectDeviceCallBack(int status, int resultCode);

	public abstract void connectingDeviceCallBack(int status);

	public abstract void disconnectDeviceCallBack(int status, int resultCode);

	public abstract void servicefoundCallBack(int status, int resultCode);

	public abstract void readVerInfoCallBack(int status, String version1, String version2, int value);

	public abstract void readDeviceInfoCallBack(int status, String info, int value);

	public abstract void readDeviceConfigCallBack(int status, int value1, int value2, int value3, int value4);

	public abstract void readDeviceConfigCallBack(int status, int value1, int value2, int value3, int value4, int value5);

	public abstract void setDeviceConfigCallBack(int status);

	public abstract void modifyDevicePasswordCallBack(int status);

	public abstract void initDevicePasswordCallBack(int status);

	public abstract void adjustSensitivityCallBack(int status);

	public abstract void modifyDeviceNamCallBack(int status);

	public abstract void readInputStatusCallBack(int status, int inputStatus);

	/**
	 * resultCode is the reply's first field, or 0 if there is none; args holds the later fields as
	 * strings.
	 */
	public abstract void openCloseDeviceCallBack(int status, int resultCode, String... args);

	public abstract void resetDeviceCallBack(int status);

	public abstract void registeDeviceCallBack(int status);

	public abstract void readPaswdAndCardKeyCallBack(int status, int value1, int value2, String key, int value3);

	public abstract void addPaswdAndCardKeyCallBack(int status);

	public abstract void deletePaswdAndCardKeyCallBack(int status);

	/**
	 * Values come straight from the reply fields; missing ones arrive as 0.
	 */
	public abstract void readClockCallBack(int status, int year, int month, int day, int hour, int minute, int second);

	public abstract void setClockCallBack(int status);

	public abstract void configWifiCallBack(int status);

	public abstract void configServerCallBack(int status);

	public abstract void configWifiHeartBeatCallBack(int status);
}
