/*
 * Polls a Bluetooth OBD link for up to five user-selected PIDs and plots the scaled readings. On
 * each timer tick it pushes the current values to the graph view and requests the first selected
 * PID. Replies arrive from a bound service through a Messenger handler, which buffers chunks until
 * a '>' prompt and then passes the whole reply to display(). display() parses the reply, updates
 * one slot of value and its label, and requests the next slot. State shared between the tick and
 * the handler (message_sent, wholemess, value) is touched only on the main thread.
 */
package com.pelnora.android.car_obd_data;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GraphActivity extends Activity 
{

	private static final boolean D = false;
	public SharedPreferences prefs;
	public float count = 0 ;
	/**
	 * Timer period in milliseconds: 500 allows at most two request sweeps per second.
	 */
	public int  udrate = 500; // update rate in ms 
	private Timer onTimer;
	/**
	 * Latest scaled reading for each slot, using the same index as Signal and PIDcodes_select.
	 */
	public float value[]={0,0,0,0,0};
	/**
	 * Slot whose request is in flight; each tick sets it back to 0 and display() advances it.
	 */
	private int message_sent = 0;
	private Boolean reset = false;
	private String first_msg = "";
	private String send_msg = "";
	private String rqst_msg = "01";
	private String rtrn_msg = "1";
	private String return_msg = "\r" ;
	/**
	 * Maps each slot to an index that is used alike in PID_codes, PID_multA, PID_multB, PID_add,
	 * PID_size and the two name arrays, so those resource arrays must line up entry for entry.
	 */
	private int PIDcodes_select[] = {0,0,0,0,0};
	public int sig_cnt = 0 ;
	private Long tsLong = 0L;
	private Long tsLong_dif = 0L;
	private int  line_spacing = 5;
	private int  graph_speed = 1;
	private boolean normalized;
	private static String TAG = "Graph Test";
	private TextView Signal[]= new TextView[5];
	/**
	 * Trimmed reply text collected since the last complete reply.
	 */
	private String wholemess = "";
	private int message_recieved = 1;
	public BluetoothAdapter mBluetoothAdapter;
	Graph graphB1;

	@Override
	// Start procedure 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.graph_l);
	
		Signal[0]=(TextView) findViewById(R.id.Signal1);
		Signal[1]=(TextView) findViewById(R.id.Signal2);
		Signal[2]=(TextView) findViewById(R.id.Signal3);
		Signal[3]=(TextView) findViewById(R.id.Signal4);
		Signal[4]=(TextView) findViewById(R.id.Signal5);

		reset = false;

		ActionBar actionBar = getActionBar();
		actionBar.show();

		PreferenceManager.setDefaultValues(this, R.xml.settings, true);

		mChatService = new BluetoothService();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		CheckIfServiceIsRunning();

		graphB1 = (Graph) findViewById(R.id.graph1); 

	}


	public void onStart() {
		super.onStart();

		CheckIfServiceIsRunning();

		sig_cnt = 0;
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		normalized= prefs.getBoolean("normalize_preference", false);
		line_spacing = prefs.getInt("line_spacing",5);
		graph_speed =prefs.getInt("graph_speed",5);
		// Slots are filled in PIDlist order rather than set order, and at most five are taken;
		// with no stored selection, the labels and slot map keep their old contents.
		Set<String> selections =  prefs.getStringSet("signal_selection", null);
		String[] PIDlist  = getResources().getStringArray(R.array.gPIDs);
		String[] PIDcodes = getResources().getStringArray(R.array.PID_codes);

		if(selections != null)
		{
			for(int i = 0; i < PIDlist.length; i++)
			{
				if(selections.contains(PIDlist[i]) && sig_cnt<5)
				{
					PIDcodes_select[sig_cnt] = i;
					Signal[sig_cnt].setText(PIDlist[i]);
					sig_cnt++;	
				}

			}
		}


		// A cancelled java.util.Timer cannot be scheduled again, so each onStart creates a fresh
		// one for onStop to cancel.
		onTimer = new Timer();
		onTimer.schedule(new TimerTask()
		{



			public void run() 
			{

				// Views may only be changed on the UI thread, and running here also keeps the tick
				// from racing with the handler over the shared request state.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{	
						reset = false;
						try
						{
							graphB1.setValues(value, reset, normalized,line_spacing,graph_speed);
						} 
						catch (Throwable t) 
						{
							Log.e("MainActivity", "Failed to setvalue", t);
						}								



						// Each tick restarts the sweep at slot 0 and drops any partial reply; a
						// code such as "0D" is sent as "010D\r".
						wholemess = "";
						message_sent = 0;
						first_msg = rqst_msg.concat(PIDcodes[PIDcodes_select[0]]);
						send_msg = first_msg.concat(return_msg);
						byte send[] = send_msg.getBytes();
						Log.i(TAG, " Send msg 1st : " +send_msg);
						mChatService.write(send);



						message_recieved = 0;
						tsLong = System.currentTimeMillis();

					}
				});
			}
		}, 0, udrate);

		super.onStart(); 

	}


	/**
	 * Uses the default locale, so 12.34 becomes "12.3" or, in some locales, "12,3".
	 */
	public static String roundToOneDigit(float number) 
	{

		return String.format("%.1f", number);
	}


	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action, menu);
		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected (MenuItem item)
	{


		switch(item.getItemId())
		{

		case R.id.setting:
		{

			Intent ourIntentPlay = new Intent(this,settings.class);
			startActivity(ourIntentPlay);
			break;
		}

		}
		return super.onOptionsItemSelected(item);
	}




	public void onResume() {
		super.onResume();
		CheckIfServiceIsRunning();

		reset = true;
		// Redraws with reset set to true; onPause does the same before unbinding.
		graphB1.setValues(value, reset, normalized,line_spacing,graph_speed);

	}


	public synchronized void onPause() {
		super.onPause();

		// The graph is reset. The timer is made in onStart, so onStop cancels it.
		reset = true;
		graphB1.setValues(value, reset, normalized,line_spacing,graph_speed);
		// onStop also unbinds, and the mIsBound check keeps unbindService from running twice.
		if (mIsBound) {
			doUnbindService();
		}

	}
	public void onStop() {
		super.onStop();
		onTimer.cancel();
		if (mIsBound) {
			doUnbindService();
		}

	}

	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Called with one complete reply for the slot in message_sent; it either records a value or
	 * marks the PID unavailable and moves to the next slot, or it resends the same request.
	 */
	public void display(String signal)
	{

		int buflen = signal.length();
		float num =0;

		int i = 0;
		int PIDmultA [] = getResources().getIntArray(R.array.PID_multA);
		int PIDmultB [] = getResources().getIntArray(R.array.PID_multB);
		int PIDadd [] = getResources().getIntArray(R.array.PID_add);
		int PIDsize [] = getResources().getIntArray(R.array.PID_size);
		String PIDcodes [] = getResources().getStringArray(R.array.PID_codes);
		String PIDlist [] = getResources().getStringArray(R.array.PIDs);

		int arraypos = PIDcodes_select [message_sent];
		// The reply is located by "1" followed by the PID code, for example "10C" inside
		// "410C...".
		int posit = signal.lastIndexOf(rtrn_msg.concat(PIDcodes[arraypos]));

		// For multi-byte PIDs, the first occurrence is used instead of the last when the last lies
		// beyond index 2, so the match cannot land inside the data digits.
		if(PIDsize[arraypos]>1 && posit>2)
		{
			posit = signal.indexOf(rtrn_msg.concat(PIDcodes[arraypos]));
		}

		// When "OK", "NO" or "TA" appears, the PID is shown as unavailable and the sweep moves on.
		if(signal.contains("OK")|| signal.contains("NO") || signal.contains("TA"))
		{
			Signal[message_sent].setText(PIDlist[arraypos]+": "+ "Not Avail");
			wholemess = "";

			if(message_sent<(sig_cnt-1))
			{

				message_sent =message_sent+1;
				arraypos = PIDcodes_select [message_sent];

				first_msg = rqst_msg.concat(PIDcodes[arraypos]);
				send_msg = first_msg.concat(return_msg);
				byte send[] = send_msg.getBytes();
				mChatService.write(send);

			}

		}
		else
		{
			// Any other status letters leave the slot unchanged and resend the same request.
			if(signal.contains("R") || signal.contains("S") || signal.contains("T") || signal.contains("P")|| signal.contains("O")|| signal.contains("N"))
			{
				wholemess = "";
				arraypos = PIDcodes_select [message_sent];
				first_msg = rqst_msg.concat(PIDcodes[arraypos]);
				send_msg = first_msg.concat(return_msg);
				mChatService.write(send_msg.getBytes());
				tsLong_dif = System.currentTimeMillis();
			}
			else
			{
				// There must be at least one character after the 2*size hex digits that follow the
				// marker.
				if(signal.contains(rtrn_msg.concat(PIDcodes[arraypos])) && (buflen >= posit+4+PIDsize[arraypos]*2))
				{
					i = 3;

					// An offset of 3 steps past "1" plus a two-character code; with posit 10 and
					// size 1, the digits are characters 13 and 14.
					String s = signal.substring((posit+i) ,(posit+i+(PIDsize[arraypos]*2)));
					try 
					{
						// If parsing fails, num stays 0, so the stored value becomes PIDadd.
						num = Integer.parseInt(s.trim(), 16);
					}
					catch (java.lang.NumberFormatException e) {
					}

					// Scales as multA*raw/multB+add: with raw "7B" = 123, multA 1, multB 1 and add
					// -40, the result is 83.
					value[message_sent]=(PIDmultA[arraypos]*num)/PIDmultB[arraypos]+PIDadd[arraypos];

					Signal[message_sent].setText(PIDlist[arraypos]+": "+ roundToOneDigit(value[message_sent]));
					wholemess = "";

					tsLong_dif = System.currentTimeMillis();

					// After the last slot no request is sent, so the sweep waits for the next
					// tick.
					if(message_sent<sig_cnt-1)
					{

						message_sent =message_sent+1;
						arraypos = PIDcodes_select [message_sent];
						first_msg = rqst_msg.concat(PIDcodes[arraypos]);
						send_msg = first_msg.concat(return_msg);
						byte send[] = send_msg.getBytes();
						mChatService.write(send);
					}

				}
				else
				{
					// An incomplete reply leads to the same PID being requested again.
					wholemess = "";
					arraypos = PIDcodes_select [message_sent];
					first_msg = rqst_msg.concat(PIDcodes[arraypos]);
					send_msg = first_msg.concat(return_msg);
					byte send[] = send_msg.getBytes();
					tsLong_dif = System.currentTimeMillis();
					mChatService.write(send);

				}
			}
		}

	}

	// Bluetooth service stuff from here on
	public BluetoothService mChatService = null;

	
	boolean mIsBound;
	Messenger mService = null;
	public static final int MESSAGE_READ = 2;
	public String mConnectedDeviceName;
	final Messenger sMessenger = new Messenger(new IncomingHandler());

	/**
	 * Runs on the main thread; sMessenger hands it to the service as replyTo.
	 */
	class IncomingHandler extends Handler 
	{ // Handler of incoming messages from service.

		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				// Each chunk is trimmed before it is appended, so line breaks within a reply
				// disappear.
				wholemess = wholemess.concat(readMessage.trim());


				// A '>' marks the end of the adapter's reply, and only then is the buffered text
				// parsed.
				if(readMessage.contains(">")) 
				{
					display(wholemess);
					message_recieved = 1;

				}


			default:
				break;
			}
		} 
	} 

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; register this activity as a client through a
			// Messenger wrapped around the raw service object.
			mService = new Messenger(service);
			try {
				// Registers sMessenger so the service can send MESSAGE_READ data to this activity.
				Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
				msg.replyTo = sMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could
				// even
				// do anything with it
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
		}
	};

	// Helper
	private void CheckIfServiceIsRunning() {
		// If the service is running when the activity starts, we want to
		// automatically bind to it.
		if (BluetoothService.isRunning()) {
			// The mIsBound check stops repeated onCreate, onStart and onResume calls from binding
			// more than once.
			if (!mIsBound){
				doBindService();	
			}
		}
	}

	void doBindService() {		
		// Establish a connection with the service.
		bindService(new Intent(this, BluetoothService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set before the connection arrives, so mService may still be null when unbinding, and
		// doUnbindService checks for that.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = sMessenger;
					// The client is unregistered before unbinding, so the service stops using this
					// Messenger.
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}



}
