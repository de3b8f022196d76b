/*
 * Holds results that BlueLockPub delivers through eachExt, so a callback hears them only if it
 * also implements this interface besides BlueLockPubCallBack; the first int is the reply's status
 * byte.
 */
package com.dh.bluelock.callback;

import java.util.List;

/**
 * Further results of BlueLockPub, heard only by callbacks that implement this interface too.
 */
public interface BlueLockPubCallBackExt
{
	public abstract void flashAddKeyCallBack(int status);

	public abstract void flashReadKeyWithIndexCallBack(int status);

	public abstract void flashDeleteKeyCallBack(int status);

	public abstract void setDefaultDeviceCallBack(int status);

	public abstract void confDeviceIdAndUnitCallBack(int status);

	public abstract void readDeviceUnitCallBack(int status, String unitId, String unitName);

	/**
	 * Chosen when the reply has more than two fields; absent trailing strings arrive empty.
	 */
	public abstract void readDeviceUnitCallBack(int status, String unitId, String unitName, String supportClb, String autoClb, String clbAll);

	/**
	 * units is an empty list when the reply lacks that field.
	 */
	public abstract void readCommunityUnitCallBack(int status, int pageIndex, int pageSize, List units);

	public abstract void confCommunityUnitCallBack(int status);

	public abstract void delCommunityUnitCallBack(int status);

	public abstract void readGPRSAPNCallBack(int status, String apn);

	public abstract void setGPRSAPNCallBack(int status);

	public abstract void setLoraLockConfCallBack(int status);

	public abstract void readLoraLockConfCallBack(int status, int requireResponse, int powerFreqencyNibble, int powerFreqencyNibbleScanPeriod, int lockIdentity, int lockNetworkID);

	public abstract void setLoraSlaveListCallBack(int status);

	public abstract void readLockRecordCallBack(int status, int index, int count, List records);

	public abstract void delLockRecordCallBack(int status);
}
