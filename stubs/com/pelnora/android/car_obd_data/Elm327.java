/*
 * Feeds the app's socket from a daemon thread in place of the real ELM327, and answers only ATE0,
 * ATS0, 0101, 03, 04 and mode 01 PIDs; any other request gets "?".
 */
package com.pelnora.android.car_obd_data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ELM327 Bluetooth OBD-II adapter and the CAN car behind it, a device that can't
 * be had here. It sits on the far end of Robolectric's BluetoothSocket, on a thread of its own,
 * reads each request up to '\r' and answers as the adapter does: echo and spaces on until ATE0 and
 * ATS0 turn them off, each reply ending "\r\r>". It answers mode 01 PIDs from the data bytes it was
 * given, and 0101, 03 and 04 from the trouble codes and the check engine light it holds. An answer
 * of null is a reply that is lost on the way.
 */
public class Elm327 extends Thread {
	private final PipedInputStream requests;
	private final PipedOutputStream replies;
	private final Map<String, String> pids = new HashMap<String, String>();
	private final List<String> codes = new ArrayList<String>();
	private boolean checkEngineLight;
	private boolean echo = true, spaces = true;
	/** Every request, as received */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public Elm327(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		requests = shadow.getOutputStreamSink();
		replies = shadow.getInputStreamFeeder();
		setDaemon(true);
	}

	/** Gives the data bytes, in hex, that mode 01 PID pid answers with. */
	public synchronized Elm327 pid(String pid, String data) {
		pids.put(pid, data);
		return this;
	}

	/** Stores trouble codes such as "P0133", "C0144" or "U0255". */
	public synchronized Elm327 codes(boolean light, String... stored) {
		checkEngineLight = light;
		for (String code : stored) codes.add(code);
		return this;
	}

	@Override
	public void run() {
		StringBuilder request = new StringBuilder();
		try {
			int c;
			while ((c = requests.read()) >= 0) {
				if (c != '\r') {
					request.append((char) c);
					continue;
				}
				String line = request.toString();
				request.setLength(0);
				received.add(line);
				String reply = answer(line.replace(" ", "").toUpperCase());
				if (reply == null) continue;
				replies.write(((echo ? line + "\r" : "") + reply + "\r\r>").getBytes());
				replies.flush();
			}
		} catch (IOException e) {
			// The connection is gone
		}
		close();
	}

	/** Ends the connection from the adapter's side. */
	public void close() {
		try {
			replies.close();
		} catch (IOException e) {
			// Already closed
		}
		interrupt();
	}

	protected synchronized String answer(String request) {
		if (request.startsWith("AT")) {
			if (request.equals("ATE0")) echo = false;
			if (request.equals("ATS0")) spaces = false;
			// Every AT command gets OK here, and only ATE0 and ATS0 change anything; a real ELM327
			// answers ATZ with its identification string and resets echo and spaces to on, which
			// this stub never does, and ATE1 or ATS1 cannot turn them back on.
			return "OK";
		}
		if (request.equals("0101")) {
			return bytes(String.format("4101%02X000000", (checkEngineLight ? 0x80 : 0) + codes.size()));
		}
		if (request.equals("03")) return codeReply();
		if (request.equals("04")) {
			codes.clear();
			checkEngineLight = false;
			return "44";
		}
		if (request.length() == 4 && request.startsWith("01")) {
			String data = pids.get(request.substring(2));
			return data == null ? "NO DATA" : bytes("41" + request.substring(2) + data);
		}
		return "?";
	}

	/** One line for two codes or fewer, else the byte count and frames of 6, then 7 bytes. */
	private String codeReply() {
		StringBuilder data = new StringBuilder(String.format("43%02X", codes.size()));
		for (String code : codes) {
			int first = "PCBU".indexOf(code.charAt(0)) * 4 + (code.charAt(1) - '0');
			data.append(Integer.toHexString(first).toUpperCase()).append(code.substring(2));
		}
		if (codes.size() <= 2) return bytes(data.toString());
		StringBuilder reply = new StringBuilder(String.format("%03X", data.length() / 2));
		reply.append("\r0:").append(bytes(data.substring(0, 12)));
		for (int start = 12, frame = 1; start < data.length(); start += 14, frame++) {
			StringBuilder part = new StringBuilder(data.substring(start, Math.min(start + 14, data.length())));
			while (part.length() < 14) part.append('0');
			reply.append('\r').append(Integer.toHexString(frame % 16).toUpperCase()).append(':').append(bytes(part.toString()));
		}
		return reply.toString();
	}

	/** Splits hex into bytes with spaces while spaces are on. */
	private String bytes(String hex) {
		return spaces ? hex.replaceAll("(..)(?!$)", "$1 ") : hex;
	}
}
