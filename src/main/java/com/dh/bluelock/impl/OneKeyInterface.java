/*
 * Declares the oneKey command set, one method per lock operation, with parameter lists close to
 * the matching BlueLockPubImp commands: the target LEDevice first, then usually the device
 * password and a user id, then operation values. Every method returns void, so outcomes can come
 * back only through callbacks such as those in BlueLockPubCallBackBase. Several operations have
 * overloads that take the same setting in different forms, for example dates as ints or as Date
 * objects, so the argument types pick the variant.
 */
package com.dh.bluelock.impl;

import com.dh.bluelock.object.LEDevice;

import java.util.Date;
import java.util.List;

public interface OneKeyInterface {
	/**
	 * Unlike readDeviceInfo, takes an isContinueGetConfig flag and no user id.
	 */
	public abstract void oneKeyReadDeviceInfo(LEDevice device,
			String strDevicePasswd, boolean isContinueGetConfig);

	/**
	 * Besides oneKeyDisconnectDevice, the only method that takes neither password nor user id,
	 * like readVerInfo in BlueLockPubImp.
	 */
	public abstract void oneKeyReadVerInfo(LEDevice device);

	/**
	 * Two overloads with four and five ints; because all are ints, the argument count picks the
	 * overload and the order must match exactly.
	 */
	public abstract void oneKeyConfigDevice(LEDevice device,
			String strDevicePasswd, String userId, int doubleGate,
			int foreverOpenTime, int keepDropOn, int timeOutSecond);
	
	public abstract void oneKeyConfigDevice(LEDevice device,
			String strDevicePasswd, String userId, int wiegandOut, int doorSensor, 
			int doorbell, int doorDelayTime, int doorbellCont);

	public abstract void oneKeyReadDeviceConfig(LEDevice device,
			String strDevicePasswd, String userId);

	/**
	 * Takes the new password once, whereas modifyDevicePassword in BlueLockPubImp takes new and
	 * confirm values.
	 */
	public abstract void oneKeyChangeDevPsw(LEDevice device,
			String strDevicePasswd, String userId, String newPasswd);

	public abstract void oneKeyInitDevicePassword(LEDevice device,
			String strDevicePasswd, String userId, String newPasswd);

	public abstract void oneKeyAdjustSensitivity(LEDevice device,
			String strDevicePasswd, String userId, int degree);

	public abstract void oneKeyChangeDevName(LEDevice device,
			String strDevicePasswd, String devName, String remark);

	public abstract void oneKeyOpenDevice(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeyOpenDevice(LEDevice device,
			String strDevicePasswd, String userId, int mode);

	public abstract void oneKeyCloseDevice(LEDevice device,
			String strDevicePasswd, String userId);

	/**
	 * Takes two plain strings, key and value, where openDeviceUserId in BlueLockPubImp takes an
	 * OEM id and a certification string.
	 */
	public abstract void oneKeyOpenDeviceUserId(LEDevice device,
			String strDevicePasswd, String userId, String key, String value);

	public abstract void oneKeyOpenDeviceEx(LEDevice device,
			String strDevicePasswd, String userId, String extData);

	public abstract void oneKeyopenLockWithUserSign(LEDevice device,
			String strDevicePasswd, int userSign);

	/**
	 * First of three overloads: this one takes ksDate, jwDate and pdDate as ints, the others a
	 * begin Date alone or a begin and end Date; userId2 sits with userAttr and paswdOrCardKey
	 * among the key's fields, apart from the caller's userId.
	 */
	public abstract void oneKeyAddPaswdAndCardKey(LEDevice device,
			String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, int ksDate, int jwDate,
			int pdDate);

	public abstract void oneKeyAddPaswdAndCardKey(LEDevice device,
			String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, Date beginTime);

	public abstract void oneKeyAddPaswdAndCardKey(LEDevice device,
			String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey, String userId2, Date beginTime, Date endTime);

	public abstract void oneKeyDeletePaswdAndCardKey(LEDevice device,
			String strDevicePasswd, String userId, int userAttr,
			String paswdOrCardKey);

	public abstract void oneKeyReadPaswdAndCardKey(LEDevice device,
			String strDevicePasswd, String strUserId, int offset);

	/**
	 * Two overloads: pwdCardUserId in the first, or week and date-interval lists in the second;
	 * all are raw Lists.
	 */
	public abstract void oneKeyFlashAddKey(LEDevice device,
			String strDevicePasswd, String userId, int scheduleIndex, List pwdCardKey, List pwdCardUserId);

	public abstract void oneKeyFlashAddKey(LEDevice device,
			String strDevicePasswd, String userId, int scheduleIndex, List pwdCardKey,
			List pwdCardWeek, List dateInterval);

	public abstract void oneKeyFlashDeleteKey(LEDevice device,
			String strDevicePasswd, String userId, int pswOrCard, String paswdOrCardKey);

	/**
	 * Takes one Date where setClock in BlueLockPubImp takes six ints.
	 */
	public abstract void oneKeySetClock(LEDevice device,
			String strDevicePasswd, String userId, Date date);

	public abstract void oneKeyReadClock(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeyDisconnectDevice(LEDevice device);

	/**
	 * Same parameters as configServer in BlueLockPubImp, with serverAddr last after five ints.
	 */
	public abstract void oneKeyConfigServer(LEDevice device,
			String strDevicePasswd, String userId, int interval,
			int timeoutInterval, int cycleCount, int numOfReleaseFailed,
			int numOfPing, String serverAddr);

	public abstract void oneKeyServiceConfigDevice(LEDevice device,
			String strDevicePasswd, String userId, int value1,
			int value2);

	public abstract void oneKeySetDefaultDevice(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeyReadIbeaconConfig(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeySetIbeaconConfig(LEDevice device,
			String strDevicePasswd, String userId, int switcher, int advertisementInterval,
			int sessionInterval, int major);

	public abstract void oneKeySetIbeaconUUID(LEDevice device,
			String strDevicePasswd, String userId, String uuid);

	public abstract void oneKeyRegisteDevice(LEDevice device,
			String strDevicePasswd, String userId, String packageCode);

	public abstract void oneKeyReadDeviceUnit(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeyConfDeviceIdAndUnit(LEDevice device,
			String strDevicePasswd, String userId, int sectionNum,
			int deviceNum, String unitName);

	/**
	 * Varargs overload; a call with no extra strings matches the fixed form above, since Java
	 * prefers fixed-arity methods.
	 */
	public abstract void oneKeyConfDeviceIdAndUnit(LEDevice device,
			String strDevicePasswd, String userId, int sectionNum,
			int deviceNum, String unitName, String... params);

	/**
	 * Results match readCommunityUnitCallBack, which reports pageIndex, pageSize and a raw List of
	 * units.
	 */
	public abstract void oneKeyReadCommunityUnit(LEDevice device,
			String strDevicePasswd, String userId, int keyIndex);

	public abstract void oneKeyConfCommunityUnit(LEDevice device,
			String strDevicePasswd, String userId, List objDevUnits);

	/**
	 * Deletes by start address and count rather than by unit object.
	 */
	public abstract void oneKeyDelCommunityUnit(LEDevice device,
			String strDevicePasswd, String userId, int startAddr,
			int count);

	/**
	 * Takes lockRecId and lockRecIndex and no user id, unlike oneKeyDelOpenRecord.
	 */
	public abstract void oneKeyReadOpenRecord(LEDevice device,
			String strDevicePasswd, String lockRecId, int lockRecIndex);

	public abstract void oneKeyDelOpenRecord(LEDevice device,
			String strDevicePasswd, String userId, int index);

	public abstract void oneKeyReadGPRSAPN(LEDevice device,
			String strDevicePasswd, String userId);

	public abstract void oneKeySetGPRSAPN(LEDevice device,
			String strDevicePasswd, String userId, String apn);
	
	/**
	 * Lora settings go in as a raw List here, while readLoraLockConfCallBack reports five separate
	 * ints.
	 */
	public abstract void oneKeySetLoraLockConf(LEDevice device,
			String strDevicePasswd, String userId, List confList);
	
	public abstract void oneKeyReadLoraLockConf(LEDevice device,
			String strDevicePasswd, String userId);
	
	public abstract void oneKeySetLoraSlaveList(LEDevice device, 
			String strDevicePasswd, String userId, List slaveList);
}
