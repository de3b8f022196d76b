/*
 * Keeps scanning for nearby locks and picks one from a wanted list. Each scan round fills devices,
 * deduplicated by address and sorted strongest first; when a round ends, scanDeviceEndCallBack
 * swaps the lists so spareDevices holds that round, then starts another round while the mode is 1.
 * findMatchingDevice picks the first match and sets leDev, after which scan results are ignored.
 * An open or close result disconnects the target, and the disconnect callback clears leDev and
 * restarts scanning, so the cycle repeats.
 */
package com.dh.bluelock.impl;

import android.content.Context;

import com.dh.bluelock.object.LEDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Scans repeatedly in 6500 ms rounds. The results of the last finished round are kept so that
 * findMatchingDevice can select a target from deviceList.
 */
public class LockDeviceScanner extends BlueLockPubCallBackBase {
	private final String className = LockDeviceScanner.class.getName();

	Comparator rssiComparator = new RssiComparator(this);
	// devices found in the current scan round
	private List devices;
	// devices found in the last completed scan round
	private List spareDevices;

	public LockDeviceScanner(Context context, List deviceList, boolean needCmpRssi) {
		super(context);

		this.deviceList = deviceList;
		this.needCmpRssi = needCmpRssi;
		
		this.operateLockMode = 1;
		
		this.devices = new ArrayList();
		this.spareDevices = new ArrayList();
	}

	public final void startScan() {
		this.operateLockMode = 1;
		this.blckPub.scanDevice(6500);

		// Clearing the target re-enables collection in scanDeviceCallBack, which ignores results
		// while leDev is set.
		this.leDev = null;
	}

	public final void stopScan() {
		this.blckPub.stopScanDevice();

		this.leDev = null;
	}
	
	@Override
	public void scanDeviceCallBack(LEDevice scanDevice, int status, int rssi) {
		try {
			if (this.leDev != null) {
				return;
			}
			// Results with non-zero status are dropped; only status 0 entries are stored.
			if (status != 0) {
				return;
			}

			// Drops an earlier entry with the same address so the newest reading, with its current
			// signal, replaces it.
			for (int i = 0; i < this.devices.size(); i++) {
				if (((LEDevice) this.devices.get(i)).getDeviceAddr().equals(
						scanDevice.getDeviceAddr())) {
					this.devices.remove(i);
				}
			}
			this.devices.add(scanDevice);
			// Sorting after every insert keeps the list strongest first, e.g. -55 ahead of -70, so
			// findMatchingDevice tries the strongest device first.
			Collections.sort(this.devices, this.rssiComparator);
		} catch (Exception e) {
		}
	}

	@Override
	public void scanDeviceEndCallBack(int status) {
		try {
			// Swap rather than copy: devices [A,B] and spare [C] become spare [A,B] and an emptied
			// devices that reuses the old spare list object.
			List tempList = this.spareDevices;
			this.spareDevices = this.devices;
			tempList.clear();
			this.devices = tempList;

			// Mode 2, set by connectDeviceCallBack, stops the loop; the disconnect callback resets
			// mode 1 and restarts it.
			if (1 != this.operateLockMode) {
				return;
			}
				
			this.blckPub.scanDevice(6500);
		} catch (Exception e) {
		}
	}

	@Override
	public void disconnectDeviceCallBack(int status, int statusParam) {
		// Disconnects with no selected target are ignored, so only the device picked by
		// findMatchingDevice restarts scanning.
		if (this.leDev == null) {
			return;
		}

		this.operateLockMode = 1;

		this.leDev = null;
		// Emptying the current round drops readings from before the connection; spareDevices still
		// holds the last finished round.
		this.devices.clear();
		this.blckPub.scanDevice(6500);
	}

	@Override
	public void openCloseDeviceCallBack(int status, int resultCode, String... args) {
		if (this.leDev == null) {
			return;
		}

		if (this.leDev != null) {
			this.blckPub.disconnectDevice(this.leDev);
		}
	}

	public final LEDevice findMatchingDevice() {
		try {
			List targetList = this.devices;
			// Prefers the last finished round; before any round has finished, the partial current
			// round is searched.
			if (this.spareDevices.isEmpty()) {
				targetList = this.devices;
			} else {
				targetList = this.spareDevices;
			}

			Iterator iterator = targetList.iterator();
			while (iterator.hasNext()) {
				LEDevice scanDevice = (LEDevice) iterator.next();

				for (Iterator matchIter = this.deviceList.iterator(); matchIter.hasNext();) {
					LEDevice matchDevice = (LEDevice) matchIter.next();
					
					// Matches on either device id or address; a null id or address on a wanted
					// entry throws, which the catch turns into a null result.
					if ((matchDevice.getDeviceId().equals(scanDevice
							.getDeviceId()))
							|| (matchDevice.getDeviceAddr().equals(scanDevice
									.getDeviceAddr()))) {
						// With needCmpRssi the wanted entry's rssi is a minimum: wanted -70
						// rejects a scan at -80 but accepts -65, and a rejected device may still
						// match a later wanted entry.
						if ((this.needCmpRssi
								&& (scanDevice.getRssi() < matchDevice
										.getRssi()))) {
							continue;
						}
						
						// Copies credentials from the wanted entry onto the scanned object, so
						// later commands on leDev carry them.
						scanDevice.setDevicePsw(matchDevice.getDevicePsw());
						scanDevice.setUserId(matchDevice.getUserId());

						this.leDev = scanDevice;

						return this.leDev;
					}
				}

			}

		} catch (Exception e) {
		}
		// Null means no match or an exception during the search.
		return null;
	}

	@Override
	public void connectDeviceCallBack(int status, int resultCode) {
		super.connectDeviceCallBack(status, resultCode);

		// Only status 0 changes the mode: resultCode 0 sets scanning, 1 or 2 sets connected, and
		// other codes leave the mode unchanged.
		switch (status) {
		case 0: {
			if (resultCode == 0) {
				this.operateLockMode = 1;

				return;
			} else if ((0x2 == resultCode) || (0x1 == resultCode)) {
				this.operateLockMode = 2;
			}
			return;
		}
		default:
			return;
		}
	}
	
	/**
	 * These overrides repeat the base class's empty bodies and change nothing.
	 */
	@Override
	public void confDeviceIdAndUnitCallBack(int status){}
	
	@Override
	public void readDeviceUnitCallBack(int status, String unitId,
			String unitName){}
	
	@Override
	public void readCommunityUnitCallBack(int status, int pageIndex,
			int pageSize, List units){}
	
	@Override
	public void confCommunityUnitCallBack(int status){}
	
	@Override
	public void delCommunityUnitCallBack(int status){}
	
	@Override
	public void flashAddKeyCallBack(int status){}
	
	@Override
	public void flashReadKeyWithIndexCallBack(int status){}
	
	@Override
	public void flashDeleteKeyCallBack(int status){}
	
	@Override
	public void setDefaultDeviceCallBack(int status){}
}
