/*
 * Starts BluetoothService and binds to it, then registers its own Messenger so that state changes
 * reach the handler that sets the title. The device dialog opens from onCreate. A pick calls
 * connect on mChatService, a BluetoothService made with new whose connect works on the service's
 * static connection. onDestroy unregisters the Messenger before unbinding.
 */
package com.pelnora.android.car_obd_data;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: starts BluetoothService, lets the user pick a paired adapter for it to connect to,
 * shows the connection state in the title and opens the screens.
 */
public class MainActivity extends Activity {

	/**
	 * Not the bound service instance; it works only because the connection state is static.
	 */
	public BluetoothService mChatService = new BluetoothService();
	/**
	 * Kept for the title when STATE_CONNECTED arrives.
	 */
	private String mConnectedDeviceName;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	Messenger mService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(R.string.title_not_connected);
		Intent service = new Intent(this, BluetoothService.class);
		// startService keeps the service alive after this activity unbinds; bindService supplies
		// the Messenger for registering.
		startService(service);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		openOnClick(R.id.dash, GaugeActivity.class);
		openOnClick(R.id.graph, GraphActivity.class);
		openOnClick(R.id.diag, DTC_activity.class);
		// Shown on every onCreate, including a re-creation.
		selectDevice();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);
				// The same sMessenger that was registered, so the service's remove finds it.
				msg.replyTo = sMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// The service has crashed
			}
		}
		unbindService(mConnection);
	}

	private void openOnClick(int buttonId, final Class<? extends Activity> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}

	/** A plain list of the paired devices; the one picked is connected to. */
	private void selectDevice() {
		// The set is copied into a list, so the dialog position `which` maps to the same device
		// that was shown.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.select_device);
		if (devices.isEmpty()) {
			// With no paired devices the dialog shows only a message, and nothing can start a
			// connection.
			builder.setMessage(R.string.none_paired);
		} else {
			String[] names = new String[devices.size()];
			for (int i = 0; i < names.length; i++) {
				// Name on the first line, address on the second.
				names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
			}
			builder.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Set before connect, because the STATE_CONNECTED message that uses it can
					// arrive at any time after connect.
					mConnectedDeviceName = devices.get(which).getName();
					mChatService.connect(devices.get(which));
				}
			});
		}
		builder.show();
	}

	class IncomingHandler extends Handler { // Handler of incoming messages from service.
		@Override
		public void handleMessage(Message msg) {
			// Only state changes matter here; MESSAGE_READ is ignored.
			if (msg.what != BluetoothService.MESSAGE_STATE_CHANGE) return;
			switch (msg.arg1) {
			case BluetoothService.STATE_CONNECTED:
				setTitle(getString(R.string.title_connected_to, mConnectedDeviceName));
				break;
			case BluetoothService.STATE_CONNECTING:
				setTitle(R.string.title_connecting);
				break;
			// Covers STATE_NONE and any unknown value.
			default:
				setTitle(R.string.title_not_connected);
			}
		}
	}

	/**
	 * Used as replyTo for both registering and unregistering.
	 */
	final Messenger sMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs on the main thread after onCreate has returned, so the service may already be
		// sending state changes before registration.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
				msg.replyTo = sMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// The service has crashed before we could do anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.setting) {
			startActivity(new Intent(this, settings.class));
		}
		// The super result is returned even when the settings screen was opened.
		return super.onOptionsItemSelected(item);
	}
}
