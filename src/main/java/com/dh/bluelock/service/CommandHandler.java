/*
 * Runs the service's timed BLE work on its looper: message 12 retries service discovery, 13
 * resends pending commands after a reply timeout, and 5 writes one hex chunk to the write
 * characteristic. sendCommand queues 5 and 13, and resolveCharacteristics queues 12. A reply
 * (message 3 on the reply handler) clears the pending commands and cancels 13.
 */
package com.dh.bluelock.service;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;

import com.dh.bluelock.util.FrameCodec;

final class CommandHandler extends Handler {
	final BluetoothBoardService service;

	CommandHandler(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		String cmd = (String) msg.obj;
		switch (msg.what) {
		case 12:
			// service find interval
			service.commandHandler.removeMessages(12);

			// Discovery retries stop once both characteristics exist or the gatt is closed.
			if (service.writeCharacteristic != null
					&& service.notifyCharacteristic != null) {
				return;
			}
			if (service.bluetoothGatt == null) {
				return;
			}
			service.rediscoverServices();

			break;
			
		case 13:
			// resend the commands still pending after the reply timeout
			int i = 1;
			String pendingCmd;
			// Commands over 40 hex chars (20 bytes) are split, and chunks go out 10 ms apart in
			// order; for example, one long command sends its parts at 10 and 20 ms.
			for(int n = 0; n < service.pendingMessages.size(); n++)
			{
				pendingCmd = ((String) service.pendingMessages.get(n));
				if(pendingCmd.length() <= 40)
				{
					Message msgs = new Message();
					msgs.what = 5;
					msgs.obj = pendingCmd;
					
					service.commandHandler.sendMessageDelayed(msgs, i * 10);
				}

				else 
				{
					String part1 = pendingCmd.substring(0, 40);

					String part2 = pendingCmd.substring(40, pendingCmd.length());
					Message msgx;
					msgx = service.commandHandler.obtainMessage(5);
					msgx.obj = part1;
					service.commandHandler.sendMessageDelayed(msgx, i * 10);

					msgx = service.commandHandler.obtainMessage(5);
					msgx.obj = part2;
					
					service.commandHandler.sendMessageDelayed(msgx, ++i * 10);
				}
				i++;
			}
			// The list is not cleared, so commands stay pending until a reply or a new sendCommand
			// clears them.
			service.commandHandler.removeMessages(13);
			break;

		case 5:
			if (cmd == null || cmd.isEmpty()) {
				return;
			}

			FrameCodec.logDebug("MSG_WHAT_SEND_MSG_TO_HOST");
			FrameCodec.logDebug("send CMD str: " + cmd);

			// Chunks that come up while the link is not connected are dropped.
			if (BluetoothProfile.STATE_CONNECTED != service.connectionState) {
				return;
			}

			if (service.writeCharacteristic != null) {
				service.writeCharacteristic.setValue(FrameCodec.hexToBytes(cmd));
				// Write the data to the device
				if (service.bluetoothAdapter == null || service.bluetoothGatt == null) {
					return;
				}
				boolean status = service.bluetoothGatt.writeCharacteristic(service.writeCharacteristic);
				// a refused write leaves its command pending for a resend
				if (!status && !service.commandHandler.hasMessages(13)) {
					service.commandHandler.sendEmptyMessageDelayed(13, 2000);
				}
			}

			break;
		}
	}

}
