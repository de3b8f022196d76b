/*
 * Runs a staged Bluetooth scan through blckPub and connects to the first result that matches an
 * entry of deviceList. startScan sets scanStep to 1. ScanHandler reads the step to start each
 * scan, and each scan end moves it from 1 to 2 to 3 while nothing matches. A match sets leDev and
 * step 4, stops scanning and connects. If step 3 ends unmatched, -9 is passed to
 * openCloseDeviceCallBack and finishScan is called.
 */
package com.dh.bluelock.impl;

import android.content.Context;
import android.os.Handler;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.util.FrameCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 蓝牙锁扫描器
 */
public class LockScanner extends BlueLockPubCallBackBase
{
	private final String TAG = LockScanner.class.getName();
	
	/** 扫描蓝牙设备的结果 */
	private List scannedDevices;

	/** 扫描步骤消息 */
	public final int MSG_SCAN_STEP = 1;
	/** 扫描步骤消息的延迟时间(毫秒) */
	public final int SCAN_STEP_DELAY_MS = 10;
	/** 当前扫描步骤 */
	int scanStep = 0;

	/**
	 * Keeps the list strongest first, so findMatchingDevice tries the strongest device first.
	 */
	Comparator rssiComparator = new DeviceRssiComparator(this);

	private int scanMode;

	private Handler scanHandler;
	public LockScanner(Context context, List list, boolean needRssi)
	{
		super(context);
		this.deviceList = list;
		this.needCmpRssi = needRssi;

		scanMode = 0;
		scannedDevices = new ArrayList();
		scanHandler = new ScanHandler(this);// 按扫描步骤发起扫描
	}

	/** 开始扫描设备*/
	public final void startScan(int scanType)
	{
		// ScanHandler reads scanStep when the message arrives 10 ms later, and clearing leDev lets
		// scanDeviceCallBack accept results again.
		scanStep = 1;
		scanHandler.sendEmptyMessageDelayed(MSG_SCAN_STEP, SCAN_STEP_DELAY_MS);
		leDev = null;
		scanMode = scanType;
	}

	/** 停止扫描设备*/
	public final void stopScan()
	{
		blckPub.stopScanDevice();
		leDev = null;
	}

	/**
	 * 扫描到蓝牙的回调方法
	 */
	@Override
	public void scanDeviceCallBack(LEDevice dev, int status, int rssi)
	{
		// A non-null leDev means a device is already matched, so results are ignored until leDev
		// is cleared.
		if (leDev != null) //找到符合设备参数的蓝牙设备后
		{ 
			return;
		}

		FrameCodec.logDebug("scan dev: " + dev.getDeviceName());
		try
		{
			if (status == 0)
			{
				// An entry with the same address gets the new RSSI, yet dev is still appended, so
				// an address can appear more than once.
				for (int i = 0; i < scannedDevices.size(); i++)
				{
					if (((LEDevice) scannedDevices.get(i)).getDeviceAddr().equals(dev.getDeviceAddr()))
					{
						((LEDevice) scannedDevices.get(i)).setRssi(dev.getRssi());
					}
				}

				scannedDevices.add(dev);
				Collections.sort(scannedDevices, rssiComparator);
			}
		}
		catch (Exception e)
		{

		}
		// Matching per result runs only in steps 2 and 3; step 1 waits for its scan to end.
		if ((2 == scanStep) || (3 == scanStep))
		{
			connectMatchedDevice();
		}
		
	}

    @Override
	public void scanDeviceEndCallBack(int err)
	{
		FrameCodec.logDebug("scanStep: " + scanStep);
		switch (scanStep)
		{
		case 1:
			// A return of -34 means no match; on a match the step is already 4.
			if (-34 == connectMatchedDevice())
			{
				scanStep = 2;
				scannedDevices.clear();
				scanHandler.sendEmptyMessageDelayed(MSG_SCAN_STEP, SCAN_STEP_DELAY_MS);
			}
			return;
		case 2:
			scanStep = 3;
			scannedDevices.clear();
			scanHandler.sendEmptyMessageDelayed(MSG_SCAN_STEP, SCAN_STEP_DELAY_MS);
			return;
		// Step 3 is the final attempt, and only an unmatched end reaches here.
		case 3:
			scanStep = 0;
			openCloseDeviceCallBack(-9, 0);
			scannedDevices.clear();
			blckPub.finishScan();
			return;
		}
		scannedDevices.clear();
	}

    @Override
	public void disconnectDeviceCallBack(int err, int count)
	{
		// Only a matched device's disconnect clears state, which lets a later scan match again.
		if (leDev == null)
		{
			return;
		}
		leDev = null;
		scannedDevices.clear();
	}

	@Override
	public void openCloseDeviceCallBack(int err, int count, String... dataArg)
	{
		
	}

	/**
	 * Walks the scanned devices strongest first against every deviceList entry, and the first
	 * whose ID or address agrees wins. With needCmpRssi its RSSI must also reach the entry's, so
	 * an entry at -70 accepts -65 but not -75. The winner gets the entry's password and user ID
	 * and is stored in leDev; null means no match or an exception.
	 */
	private LEDevice findMatchingDevice()
	{
		try
		{
			int resultDevSize = scannedDevices.size();
			int paramDevCount = deviceList.size();

			for (int i = 0; i < resultDevSize; i++)
			{
				for (int j = 0; j < paramDevCount; j++)
				{
					if (((((LEDevice) deviceList.get(j))
                            .getDeviceId().equals(((LEDevice) scannedDevices
							            .get(i)).getDeviceId())) || (((LEDevice) deviceList
							.get(j)).getDeviceAddr().equals(((LEDevice) scannedDevices
                            .get(i)).getDeviceAddr()))) && ((!needCmpRssi) ||
						        (((LEDevice) scannedDevices.get(i)).getRssi() >= ((LEDevice) 
							            deviceList.get(j)).getRssi())))
					{
						((LEDevice) scannedDevices.get(i)).setDevicePsw(((LEDevice) deviceList
								.get(j)).getDevicePsw());
						((LEDevice) scannedDevices.get(i)).setUserId(((LEDevice) deviceList.get(j))
								.getUserId());
						leDev = (LEDevice) scannedDevices.get(i);
						return leDev;
					}
				}
			}

			return null;

		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns -34 when nothing matches, otherwise 0 after stopping the scan and connecting. Step 4
	 * keeps later scan ends from starting another scan. A non-empty user ID selects connectDevice;
	 * otherwise connectDeviceInMode is used with the scanMode from startScan.
	 */
	private int connectMatchedDevice()
	{
		leDev = findMatchingDevice();
		if (leDev != null)
		{
			scanStep = 4;
			blckPub.stopScanDevice();
			scannedDevices.clear();
			if ((leDev.getUserId() != null) && (!leDev.getUserId().isEmpty()))
			{
				FrameCodec.logDebug("getScannedLockAndConn");
				leDev.getDeviceId(); // 由原始名称补全设备ID
				blckPub.connectDevice(leDev, leDev.getDevicePsw());
			}else{
				leDev.getDeviceId(); // 由原始名称补全设备ID
				blckPub.connectDeviceInMode(leDev, leDev.getDevicePsw(), scanMode);
			}
		}
		else
		{
			return -34;
		}
		return 0;
	}

	@Override
	public void flashAddKeyCallBack(int err)
	{
		
	}

	@Override
	public void flashReadKeyWithIndexCallBack(int err)
	{
	
	}

	@Override
	public void flashDeleteKeyCallBack(int err)
	{
		
	}

	@Override
	public void setDefaultDeviceCallBack(int err)
	{
		
	}

	@Override
	public void confDeviceIdAndUnitCallBack(int err)
	{
		
	}

	@Override
	public void readCommunityUnitCallBack(int err, int vendor_id, int dev_id, List unitList)
	{
		
	}

	@Override
	public void confCommunityUnitCallBack(int err)
	{
		
	}

	@Override
	public void delCommunityUnitCallBack(int err)
	{
	
	}

	@Override
	public void readDeviceUnitCallBack(int err, String communityUnitHex, String deviceUnitHex)
	{
		
	}

}
