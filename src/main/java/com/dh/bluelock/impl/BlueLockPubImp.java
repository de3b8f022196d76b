/*
 * Declares the command set for talking to a lock: radio initialisation, scanning, connecting,
 * reading and writing device settings, opening and closing, password and card keys, the clock,
 * Wi-Fi and server settings. Most device commands return void and take the LEDevice plus the
 * device password, usually with a user id; outcomes are reported through BlueLockPubCallBack
 * methods whose names mirror the commands, such as readClock and readClockCallBack. The
 * generateVisit methods differ: they take no LEDevice and return a String built from a device id,
 * its password and time inputs. Callbacks are registered through setResultCallBack,
 * addResultCallBack and removeResultCallBack.
 */
package com.dh.bluelock.impl;

import android.content.Context;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;

import java.util.Date;
import java.util.List;

public interface BlueLockPubImp
{
  /**
   * Returns an int status, unlike the void device commands; the callback side also declares
   * onBleInit(int status).
   */
  public abstract int bleInit(Context context);

  /**
   * LockDeviceScanner passes 6500 here and starts the next round when scanDeviceEndCallBack
   * arrives, so continuous scanning needs a new call from that callback.
   */
  public abstract void scanDevice(int scanTime);

  public abstract void stopScanDevice();

  /**
   * Result arrives in connectDeviceCallBack; LockDeviceScanner reads status 0 with resultCode 1 or
   * 2 as connected.
   */
  public abstract void connectDevice(LEDevice device);

  public abstract void disconnectDevice(LEDevice device);
  
  public abstract void readVerInfo(LEDevice device);
  
  public abstract void readDeviceInfo(LEDevice device, String strDevicePasswd);
  
  public abstract void readDeviceConfig(LEDevice device, String strDevicePasswd, String strUserId);

  /**
   * The four trailing ints are written together; the read side, readDeviceConfigCallBack, delivers
   * four or five int values.
   */
  public abstract void setDeviceConfig(LEDevice device, String strDevicePasswd, String strUserId, 
                                       int doubleGate, int foreverOpenTime, int keepDropOn, int timeOutSecond);
  
  public abstract void modifyDevicePassword(LEDevice device, String strDevicePasswd, String strNewPasswd, String strCnfPasswd);

  /**
   * Takes a default password instead of the current one, unlike modifyDevicePassword; both pass
   * the new password twice, as new and confirm.
   */
  public abstract void initDevicePassword(LEDevice device, String strDefualtPasswd, String strNewPasswd, String strCnfPasswd);

  public abstract void adjustSensitivity(LEDevice device, String strUserId, String strDevicePasswd, int degree);

  public abstract void modifyDeviceName(LEDevice device, String strDevicePasswd, String strNewName, String strRemark);

  public abstract void readInputStatus(LEDevice device, String strDevicePasswd, String strIsOpen);

  /**
   * The second overload adds an int mode; openCloseDeviceCallBack is the callback named for open
   * and close results.
   */
  public abstract void openDevice(LEDevice device, String strDevicePasswd, String strUserId);

  public abstract void openDevice(LEDevice device, String strDevicePasswd, String strUserId, int mode);

  public abstract void closeDevice(LEDevice device, String strDevicePasswd, String strUserId);

  public abstract void resetDevice(LEDevice device, String strDevicePasswd, String strUserId);

  public abstract void openDeviceUserId(LEDevice device, String strDevicePasswd, String strOemId, String strUserId, String strCertification);

  public abstract void openDeviceExt(LEDevice device, String strDevicePasswd, String strUserId);

  public abstract void openLockWithUserSign(LEDevice device, String strDevicePasswd, int userSign);

  public abstract void closeDeviceUserId(LEDevice device, String strDevicePasswd, String strUserId, String strCertification);

  public abstract void registeDevice(LEDevice device, String strDevicePasswd, String strUserId, String strPackageCode);

  /**
   * Synchronous query: the status comes back as the int return value rather than through a
   * callback.
   */
  public abstract int getDeviceStatus(LEDevice device);
  
  public abstract String getBleSerial();

  public abstract void readPaswdAndCardKey(LEDevice device, String strDevicePasswd, String strUserId, int offset);
  
  /**
   * Two user ids appear: strUserId, as in the other commands, and userId, which sits with userAttr
   * and paswdOrCardKey among the key's own fields; jwDate and pdDate are plain ints.
   */
  public abstract void addPaswdAndCardKey(LEDevice device, String strDevicePasswd, String strUserId, int userAttr,
		  								  String paswdOrCardKey, String userId, int paswdMode, int jwDate, int pdDate);

  /**
   * Takes only userId, not strUserId; the key to delete is identified by userAttr and
   * paswdOrCardKey.
   */
  public abstract void deletePaswdAndCardKey(LEDevice device, String strDevicePasswd, String userId, int userAttr, String paswdOrCardKey);
  
  public abstract void readClock(LEDevice device, String strDevicePasswd, String strUserId);
  
  /**
   * Takes the date as six separate ints; readClockCallBack returns the same six fields.
   */
  public abstract void setClock(LEDevice device, String strDevicePasswd, String strUserId, int year, int month, int day, int hour, int minute, int second);
  
  /**
   * SSID and Wi-Fi password are set by two separate commands, each with the same device password
   * and user id.
   */
  public abstract void configWifiSSID(LEDevice device, String strDevicePasswd, String strUserId, String strSSID);
  
  public abstract void configWifiPassword(LEDevice device, String strDevicePasswd, String strUserId, String strWifiPasswd);
  
  public abstract void configServer(LEDevice device, String strDevicePasswd, String strUserId, int interval, int timeoutInterval, int cycleCount, int numOfReleaseFailed, int numOfPing, String serverAddr);
  
  public abstract void configWifiHeartBeat(LEDevice device, String strDevicePasswd, String strUserId, int isEncryptSSID, int encryptType);
  
  /**
   * Both lists are raw Lists, so element types are not checked at compile time.
   */
  public abstract void flashAddKey(LEDevice device, String strDevicePasswd, String strUserId, int scheduleIndex,
		  							List pwdCardKey, List pwdCardUserId);
  
  public abstract void setDefaultDevice(LEDevice device, String strDevicePasswd, String strUserId);
  
  public abstract void flashDeleteKey(LEDevice device, String strDevicePasswd, String strUserId, int pswOrCard, String paswdOrCardKey);
  
  /**
   * This overload takes only a minute offset; the next one also takes the reference Date
   * explicitly.
   */
  public abstract String generateVisitPassword(String deviceId, String devicePasswd, int offsetMinute);
  
  public abstract String generateVisitPassword(String deviceId, String devicePasswd,
			Date currentTime, int offSetMinutes);

	/**
	 * The two generateVisitCodeWithIds forms differ only by the extra pdDate before expireCount;
	 * since every value is a plain int, argument order must be exact.
	 */
	public abstract String generateVisitCodeWithIds(String devId, String devPassword,
			Date currentTime, int oemId, int jwDate, int ksDate,
			int expireCount);
	
	public abstract String generateVisitCodeWithIds(String devId, String devPassword,
			Date currentTime, int oemId, int jwDate, int ksDate,
			int pdDate, int expireCount);
	
	/**
	 * Three generateVisitCodeWithDate forms: a date range with mode and n, the same plus
	 * expireCount, and a day count with an isAscii flag.
	 */
	public abstract String generateVisitCodeWithDate(String devId, String devPassword, int mode, 
			int n, Date beginDate, Date endDate, Date currentTime);
	
	public abstract String generateVisitCodeWithDate(
			String devId, String devPassword, int mode, int n, Date beginDate,
			Date endDate, Date currentTime, int expireCount);
	
	public abstract String generateVisitCodeWithDate(
			String devId, String devPassword, Date currentTime, int days,
			boolean isAscii);
	
	public abstract String generateVisitCodeWithTime(
			String devId, String devPassword, Date currentTime, 
			int year, int month, int day, int beginHour, int endHour);
	
	public abstract String generateVisitCodeWithTimeV3(String devId, String devPassword,
			Date currentTime, int currentUseOnly, int startDate, int expireDate, int expireCount);
	
	public abstract String generateVisitCodeWithTime(String devId, String devPassword,
			Date beginTime, Date endTime, int dayOfWeek, int interval);

	/**
	 * set takes a single callback, whereas add and remove each take one callback to add or drop.
	 */
	public abstract void setResultCallBack(BlueLockPubCallBack callback);

	public abstract void addResultCallBack(BlueLockPubCallBack callback);

	public abstract void removeResultCallBack(BlueLockPubCallBack callback);

	/**
	 * Arguments match the operateLockMode, deviceList and needCmpRssi fields of
	 * BlueLockPubCallBackBase, which LockDeviceScanner uses to choose a device.
	 */
	public abstract void setLockMode(int mode, List deviceList,
			boolean needCmpRssi);

	/**
	 * Takes no arguments, so the implementation keeps the current target itself.
	 */
	public abstract LEDevice getOperateLEDevice();

	public abstract void preOneKey();
	
}
