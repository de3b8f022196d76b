/*
 * Abstract adapter that implements both lock callback interfaces with empty bodies, so a subclass
 * overrides only the events it needs; openCloseDeviceCallBack alone stays abstract and must be
 * written by every concrete subclass. It also carries shared scan-and-connect state (mode,
 * selected device, wanted-device list, signal check flag) that subclasses such as
 * LockDeviceScanner update inside the callbacks and that outside code reads through the getters
 * and setters. The context constructor obtains the BlueLockPub instance that subclasses call to
 * scan and connect.
 */
package com.dh.bluelock.impl;

import android.content.Context;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.callback.BlueLockPubCallBackExt;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.util.List;

public abstract class BlueLockPubCallBackBase implements
		BlueLockPubCallBack, BlueLockPubCallBackExt {

	protected int operateLockMode; // 1: scanning; 2: connected
	protected Context mContext;
	/**
	 * Assigned only by the context constructor; the no-argument constructor leaves it null, so a
	 * subclass built that way cannot scan or connect through it.
	 */
	protected BlueLockPub blckPub;
	/**
	 * Device chosen as the operation target; LockDeviceScanner treats non-null as "target
	 * selected" and ignores further scan results until it is cleared.
	 */
	protected LEDevice leDev;
	/**
	 * Raw List of LEDevice entries to look for; LockDeviceScanner.findMatchingDevice reads each
	 * entry's id, address, signal threshold, password and user id.
	 */
	protected List deviceList;
	/**
	 * When true, a found device is accepted only if its current signal is at least the wanted
	 * entry's stored signal value.
	 */
	protected boolean needCmpRssi;
	
	/**
	 * Only the no-argument constructor sets this to true; instances built with the context
	 * constructor start false until setValid is called.
	 */
	private boolean isValid;

	public BlueLockPubCallBackBase() {
		this.isValid = true;
	}

	/**
	 * Subclasses that scan or connect need this constructor, since it is the only place blckPub is
	 * assigned.
	 */
	public BlueLockPubCallBackBase(Context context) {
		this.mContext = context;
		this.blckPub = BlueLockPub.bleLockInit(this.mContext);
	}

	@Override
	public void onBleInit(int status) {
	}

	@Override
	public void scanDeviceCallBack(LEDevice device, int status,
			int rssi) {
	}

	@Override
	public void scanDeviceEndCallBack(int status) {
	}

	@Override
	public void connectDeviceCallBack(int status, int resultCode) {
	}

	@Override
	public void connectingDeviceCallBack(int status) {
	}

	@Override
	public void disconnectDeviceCallBack(int status, int resultCode) {
	}

	@Override
	public void servicefoundCallBack(int status, int resultCode) {
	}

	@Override
	public void readVerInfoCallBack(int status, String version1,
			String version2, int value) {
	}
	@Override
	public void readDeviceInfoCallBack(int status, String info,
			int value) {
	}

	@Override
	public void readDeviceConfigCallBack(int status, int value1,
			int value2, int value3, int value4) {
	}
	
	/**
	 * Second overload with a fifth value; like the four-value form it does nothing unless
	 * overridden.
	 */
	@Override
	public void readDeviceConfigCallBack(int status, int value1,
			int value2, int value3, int value4, int value5) {
	}
	
	
	@Override
	public void setDeviceConfigCallBack(int status) {
	}

	@Override
	public void modifyDevicePasswordCallBack(int status) {
	}

	@Override
	public void initDevicePasswordCallBack(int status) {
	}

	@Override
	public void adjustSensitivityCallBack(int status) {
	}

	@Override
	public void modifyDeviceNamCallBack(int status) {
	}

	@Override
	public void readInputStatusCallBack(int status, int inputStatus) {
	}

	/**
	 * Kept abstract so each concrete callback must decide what follows an open or close result;
	 * LockDeviceScanner uses it to disconnect the target.
	 */
	@Override
	public abstract void openCloseDeviceCallBack(int status, int resultCode,
			String... args);

	@Override
	public void resetDeviceCallBack(int status) {
	}

	@Override
	public void registeDeviceCallBack(int status) {
	}

	@Override
	public void readPaswdAndCardKeyCallBack(int status, int value1,
			int value2, String key, int value3) {
	}
	
	@Override
	public void addPaswdAndCardKeyCallBack(int status) {
	}

	@Override
	public void deletePaswdAndCardKeyCallBack(int status) {
	}

	@Override
	public void readClockCallBack(int status, int year, int month,
			int day, int hour, int minute, int second) {
	}

	@Override
	public void setClockCallBack(int status) {
	}

	@Override
	public void configWifiCallBack(int status) {
	}

	@Override
	public void configServerCallBack(int status) {
	}

	@Override
	public void configWifiHeartBeatCallBack(int status) {
	}

	/**
	 * Returns the target picked by the subclass, or null while none is selected.
	 */
	public LEDevice getLeDevice() {
		return this.leDev;
	}

	public void setLeDevice(LEDevice leDevice) {
		this.leDev = leDevice;
	}

	public List getDeviceList() {
		return this.deviceList;
	}

	public int getOperateLockMode() {
		return this.operateLockMode;
	}
	
	public void setOperateLockMode(int mode) {
		this.operateLockMode = mode;
	}

	public void setDeviceList(List deviceList) {
		this.deviceList = deviceList;
	}

	public boolean isNeedCmpRssi() {
		return needCmpRssi;
	}

	public void setNeedCmpRssi(boolean needCmpRssi) {
		this.needCmpRssi = needCmpRssi;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	@Override
	public void flashAddKeyCallBack(int status){}
	
	@Override
	public void flashReadKeyWithIndexCallBack(int status){}
	
	@Override
	public void flashDeleteKeyCallBack(int status){}

	@Override
	public void setDefaultDeviceCallBack(int status){}

	@Override
	public void confDeviceIdAndUnitCallBack(int status){}

	@Override
	public void readDeviceUnitCallBack(int status, String unitId, String unitName){}
	
	/**
	 * Extended overload with three more strings, separate from the two-string form; overriding one
	 * does not affect the other.
	 */
	@Override
	public void readDeviceUnitCallBack(int status, String unitId, String unitName, String supportClb, String autoClb, String clbAll){}
	
	/**
	 * units is a raw List, so element types are not checked; this base ignores the paging values
	 * and the list.
	 */
	@Override
	public void readCommunityUnitCallBack(int status, int pageIndex,
			int pageSize, List units){}
	
	@Override
	public void confCommunityUnitCallBack(int status){}

	@Override
	public void delCommunityUnitCallBack(int status){}

	@Override
	public void readGPRSAPNCallBack(int status, String apn){}

	@Override
	public void setGPRSAPNCallBack(int status) {}
	
	@Override
	public void setLoraLockConfCallBack(int status) {}
	
	@Override
	public void readLoraLockConfCallBack(int status, int requireResponse, int powerFreqencyNibble, int powerFreqencyNibbleScanPeriod, int lockIdentity, int lockNetworkID) {}

	@Override
	public void setLoraSlaveListCallBack(int status) {}
	
	@Override
	public void readLockRecordCallBack(int status, int index, int count, List records) {}

	@Override
	public void delLockRecordCallBack(int status) {}
}
