package com.mypidion.BI300SDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Bluetooth barcode reader's SDK service, which can't be had here. It connects
 * to nothing: connect() reports the connected state (what 1, arg1 3), and the reader's part is
 * played through scan(), which reports the scanned bytes (what 2, arg1 their count, obj the
 * bytes). Reports reach the Handler on the main looper.
 */
public class BI300Service {

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int STATE_CONNECTED = 3;

	private static BI300Service connected = null;

	private final Handler handler;
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothDevice device = null;

	public BI300Service(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized void connect(BluetoothDevice device) {
		this.device = device;
		connected = this;
		report(MESSAGE_STATE_CHANGE, STATE_CONNECTED, null);
	}

	public synchronized void stop() {
		device = null;
		if (connected == this) {
			connected = null;
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * The reader's part: the connected reader sends these bytes. False when no reader is connected.
	 */
	public static boolean scan(byte[] data) {
		BI300Service service = connected;
		if (service == null) {
			return false;
		}
		service.report(MESSAGE_READ, data.length, data.clone());
		return true;
	}

	private void report(final int what, final int arg1, final Object obj) {
		main.post(new Runnable() {
			@Override
			public void run() {
				handler.obtainMessage(what, arg1, -1, obj).sendToTarget();
			}
		});
	}
}
