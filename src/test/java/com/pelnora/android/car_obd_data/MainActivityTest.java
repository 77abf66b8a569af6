/*
 * Checks MainActivity and BluetoothService: the two setup commands go out after a pick and the
 * title names the device, raw replies reach any registered Messenger, a refused connect leaves
 * "Not connected", and the buttons and the menu open the matching screens.
 */
package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class MainActivityTest extends AppTest {

	@Test
	public void pickedAdapterIsSetUpAndItsRepliesReachClients() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).pid("0D", "3C");
		MainActivity launcher = connect(elm);
		// Only the setup commands have been sent, so no screen is polling yet.
		assertEquals(Arrays.asList("ATE0", "ATS0"), elm.received);
		assertEquals("Connected to OBDII", launcher.getTitle().toString());

		final StringBuilder read = new StringBuilder();
		// 1 is MSG_REGISTER_CLIENT.
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == BluetoothService.MESSAGE_READ) read.append(new String((byte[]) msg.obj, 0, msg.arg1));
			}
		});
		new Messenger(AppStart.service.get().onBind(null)).send(register);
		// Running the main looper lets the service's handler add the client before anything is
		// written.
		shadowOf(Looper.getMainLooper()).idle();
		// A new instance can write, because the connection is held in static fields.
		new BluetoothService().write("010D\r".getBytes());
		// The reply can come in several chunks, so the test waits for the prompt that ends it.
		assertTrue(AppStart.runUntil(3000, () -> read.indexOf(">") >= 0));
		assertEquals("410D3C\r\r>", read.toString());
	}

	@Test
	public void failedConnectShowsNotConnected() throws Exception {
		BluetoothSocket socket = AppStart.pair().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Every connect on a socket for this device and UUID now fails, including the one the
		// service makes after the pick.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		MainActivity launcher = AppStart.launch(null);
		assertFalse(AppStart.pick(launcher));
		assertEquals("Not connected", launcher.getTitle().toString());
	}

	@Test
	public void buttonsOpenTheScreensAndTheMenuSettings() {
		MainActivity launcher = AppStart.launch(null);
		int[] buttons = {R.id.dash, R.id.graph, R.id.diag};
		Class<?>[] screens = {GaugeActivity.class, GraphActivity.class, DTC_activity.class};
		for (int i = 0; i < buttons.length; i++) {
			launcher.findViewById(buttons[i]).performClick();
			// Each click starts exactly one activity, which is taken off the shadow's queue in
			// order.
			assertEquals(screens[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(launcher).clickMenuItem(R.id.setting);
		assertEquals(settings.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
