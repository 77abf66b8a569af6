/*
 * Keeps one RFCOMM link to an ELM327 adapter in static fields, so every BluetoothService instance
 * reads and writes the same connection, including the ones that screens create with new. connect()
 * starts a ConnectedThread. That thread opens the socket, sends two setup commands, reports
 * STATE_CONNECTED and then forwards every chunk it reads to the registered Messengers. Every state
 * change goes through setState, which ignores a thread that has since been replaced. Changes to
 * mState and mConnectedThread are made under the BluetoothService.class lock.
 */
package com.pelnora.android.car_obd_data;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one Bluetooth connection to the ELM327 adapter. Each screen makes its own
 * BluetoothService to call getState() and write(), so the connection and the registered clients
 * are shared by all instances. Clients bind and send MSG_REGISTER_CLIENT (register msg.replyTo)
 * and MSG_UNREGISTER_CLIENT; each read goes to every client as MESSAGE_READ and each state change as
 * MESSAGE_STATE_CHANGE.
 */
public class BluetoothService extends Service {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;

	/**
	 * True from onCreate until onDestroy of the running service.
	 */
	private static boolean isRunning = false;
	/**
	 * Written only under the class lock, by setState and disconnect.
	 */
	private static int mState = STATE_NONE;
	private static ConnectedThread mConnectedThread;
	/**
	 * Copy-on-write, because sendToClients iterates over the list while the handler adds to it and
	 * while sendToClients itself removes dead clients; each loop walks a snapshot, so removing
	 * during the loop cannot throw.
	 */
	private static final List<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the socket ends the reading thread's blocking read; mState becomes STATE_NONE
		// here without a message to the clients.
		disconnect();
		mClients.clear();
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	class IncomingHandler extends Handler { // Handler of messages from clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// The list keeps duplicates, so a Messenger registered twice gets every message
				// twice until it unregisters twice.
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	public int getState() {
		return mState;
	}

	/** Drops any connection and connects to the device off the main thread. */
	public void connect(BluetoothDevice device) {
		// The swap happens under the class lock, so write() can never pair the new state with the
		// old thread. STATE_CONNECTING is sent to clients before the thread starts any socket
		// work.
		synchronized (BluetoothService.class) {
			disconnect();
			mConnectedThread = new ConnectedThread(device);
			setState(mConnectedThread, STATE_CONNECTING);
			mConnectedThread.start();
		}
	}

	/** Sends the bytes to the adapter; does nothing while not connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (BluetoothService.class) {
			if (mState != STATE_CONNECTED) return;
			// The thread is taken under the lock, but the write runs outside it, so a slow socket
			// write does not block connect or disconnect.
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * After cancel the old thread leaves run through its catch, and its final setState is dropped
	 * because it is no longer mConnectedThread.
	 */
	private static synchronized void disconnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mState = STATE_NONE;
	}

	private static synchronized void setState(ConnectedThread thread, int state) {
		if (thread != mConnectedThread) return; // a replaced connection reports nothing
		mState = state;
		// arg1 carries the new state; arg2 is unused.
		sendToClients(Message.obtain(null, MESSAGE_STATE_CHANGE, state, -1));
	}

	private static void sendToClients(Message msg) {
		for (Messenger client : mClients) {
			try {
				// Each client gets its own copy, because one Message cannot be queued to two
				// targets.
				client.send(Message.obtain(msg));
			} catch (RemoteException e) {
				mClients.remove(client); // the client is gone
			}
		}
	}

	private static class ConnectedThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private OutputStream mOutStream;

		ConnectedThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				// Created and connected inside run, so the blocking connect stays off the caller's
				// thread.
				mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
				mSocket.connect();
				InputStream in = mSocket.getInputStream();
				mOutStream = mSocket.getOutputStream();
				// The screens parse compact replies such as "410D3C": echo off, then spaces off,
				// each sent after the prompt that ends the reply before it.
				for (String command : new String[] {"ATE0\r", "ATS0\r"}) {
					write(command.getBytes());
					int c;
					// Every byte up to the prompt, including the adapter's reply text, is thrown
					// away; -1 means the stream ended before the prompt.
					while ((c = in.read()) != '>') {
						if (c < 0) throw new IOException("Connection closed");
					}
				}
				// Reported only after both setup replies have ended in a prompt.
				setState(this, STATE_CONNECTED);
				byte[] buffer = new byte[1024];
				int bytes;
				// The loop stops when read returns -1 at the end of the stream; a lost link throws
				// and goes to the catch instead.
				while ((bytes = in.read(buffer)) > 0) {
					// The copy is exactly `bytes` long, because the next read overwrites buffer
					// before the client handles this message. For example, a reply "410D3C\r\r>"
					// that arrives in one piece comes with arg1 = 9.
					sendToClients(Message.obtain(null, MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)));
				}
			} catch (IOException e) {
				// Connection failed or lost
			}
			// Reached both after the stream ends and after an exception.
			setState(this, STATE_NONE);
		}

		void write(byte[] out) {
			try {
				// mOutStream is set in run before the setup writes, and the service's write()
				// calls this only in STATE_CONNECTED.
				mOutStream.write(out);
				mOutStream.flush();
			} catch (IOException e) {
				// The reading loop sees the lost connection
			}
		}

		void cancel() {
			try {
				// The null check covers a cancel that comes before run has created the socket.
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}
}
