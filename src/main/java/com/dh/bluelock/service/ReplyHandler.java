package com.dh.bluelock.service;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards each reply message's what code and string body to the service's dispatchMessage, which
 * turns them into callback events.
 */
final class ReplyHandler extends Handler {
	final BluetoothBoardService service;

	ReplyHandler(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		final String obj = (String) msg.obj;
		service.dispatchMessage(msg.what, obj);
	}
}
