package com.selnevan.ello.rssi.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.selnevan.ello.debug.DebugLog;

/**
 * A one-way message channel to the Wi-Fi service's Messenger, speaking the platform's
 * AsyncChannel protocol: connect reports CMD_CHANNEL_HALF_CONNECTED to the source handler,
 * replies come back to that handler.
 */
public final class WifiChannel
{
	private static final String TAG = "SmartChat:WifiChannel";
	public static final int CMD_CHANNEL_HALF_CONNECTED = 69632;
	public static final int CMD_CHANNEL_DISCONNECT = 69635;
	public static final int CMD_CHANNEL_DISCONNECTED = 69636;
	public static final int STATUS_SUCCESSFUL = 0;
	public static final int STATUS_SEND_UNSUCCESSFUL = 2;

	private Handler srcHandler;
	private Messenger srcMessenger;
	private Messenger dstMessenger;

	public void connect(Context context, Handler handler, Messenger destination) {
		srcHandler = handler;
		srcMessenger = new Messenger(handler);
		dstMessenger = destination;
		Message msg = handler.obtainMessage(CMD_CHANNEL_HALF_CONNECTED,
				destination != null ? STATUS_SUCCESSFUL : STATUS_SEND_UNSUCCESSFUL, 0);
		handler.sendMessage(msg);
	}

	public void sendMessage(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.replyTo = srcMessenger;
		try {
			dstMessenger.send(msg);
		} catch (RemoteException | NullPointerException e) {
			DebugLog.logError(TAG, "sendMessage " + what + " failed: " + e);
		}
	}

	public void disconnect() {
		if (dstMessenger != null) {
			sendMessage(CMD_CHANNEL_DISCONNECT);
		}
		if (srcHandler != null) {
			srcHandler.sendMessage(srcHandler.obtainMessage(CMD_CHANNEL_DISCONNECTED, STATUS_SUCCESSFUL, 0));
		}
		dstMessenger = null;
	}
}
