package com.dh.bluelock.service;

import android.os.Binder;

/**
 * Hands clients bound in the same process the service instance through getService, for direct
 * calls.
 */
public final class LocalBinder extends Binder {
	final BluetoothBoardService service;

	public LocalBinder(BluetoothBoardService service) {
		this.service = service;
	}

	public final BluetoothBoardService getService() {
		return service;
	}
}
