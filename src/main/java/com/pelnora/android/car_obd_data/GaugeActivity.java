package com.pelnora.android.car_obd_data;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows up to five gauges and two text lines. Each 50 ms tick asks the Bluetooth device for one
 * selected PID, and the reply is parsed in display() before the next request goes out.
 */
public class GaugeActivity extends Activity {
	
	private static final boolean D = false;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	private static final String TAG = "gauge";
	private int gaugeMaxVal;
	private int gaugeMinVal;
	/**
	 * gauge_sel_int holds indexes into the parallel R.array.PIDs, PID_codes, PID_multA, PID_multB,
	 * PID_add, PID_size and PID_units arrays. Slots 0 to 4 are gauges and 5 to 6 are text lines.
	 */
	public String[] gauge_sel = new String[7]; //5 gauge selections and 2 text selections
	public int[] gauge_sel_int = new int[7];
	public Gauge[] gauge = new Gauge[5]; //Allows up to 5 gauges
	private TextView[] mView = new TextView[2]; //Allows up to 2 text lines
	private String rqst_msg="01", rtrn_msg="41", ford_pid="22";
	private String return_msg="\r", first_msg="", send_msg="";
	private Long tsLong = 0L; 
	private Long tsLong_dif = 0L; 
	private int service_state = 0;
	private int message_sent = 0;
	private int message_recieved = 1;
	private int loop_count = 0;
	private LocationManager lm;
	private String wholemess="";
	public SharedPreferences prefs;
	private Timer onTimer;
	public String mConnectedDeviceName;
	public BluetoothAdapter mBluetoothAdapter;
    public BluetoothService mChatService = null;
    Messenger mService = null;
	boolean mIsBound;
	private LocationListener locationListener;
	float gps_speed_mph=0, gps_speed_kph=0, gps_bear=0, gps_alt=0, gps_speed=0;
	float[] gps_data = new float[4];
   
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instr_clust);
        gauge[0] = ((Gauge) findViewById(R.id.gauge1));
        gauge[1] = ((Gauge) findViewById(R.id.gauge2));
        gauge[2] = ((Gauge) findViewById(R.id.gauge3));
        gauge[3] = ((Gauge) findViewById(R.id.gauge4));
        gauge[4] = ((Gauge) findViewById(R.id.gauge5));
        mView[0] = (TextView)findViewById(R.id.textView1);
        mView[1] = (TextView)findViewById(R.id.textView2);
        mChatService = new BluetoothService();
        CheckIfServiceIsRunning();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //Get local bluetooth adapter

//         Acquire a reference to the system Location Manager
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
//		 Define a listener that responds to location updates
        locationListener = new MyLocationListener();

//		 Register the listener with the Location Manager to receive location updates
        lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 100, 1, locationListener); //min time in ms and min distance in m
    }

	@Override
	public void onStart() {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String[] PIDlist = getResources().getStringArray(R.array.PIDs);
		String[] PIDcodes = getResources().getStringArray(R.array.PID_codes);
		
		gauge_sel[0] = prefs.getString("Gauge1_selection", "Vehicle speed");
		gauge_sel[1] = prefs.getString("Gauge2_selection", "Engine load");
		gauge_sel[2] = prefs.getString("Gauge3_selection", "Engine RPM");
		gauge_sel[3] = prefs.getString("Gauge4_selection", "GPS Speed kph");
		gauge_sel[4] = prefs.getString("Gauge5_selection", "GPS Altitude");
		gauge_sel[5] = prefs.getString("Text1_selection", "Fuel level");
		gauge_sel[6] = prefs.getString("Text2_selection", "Coolant temp");
		//Find corresponding array numbers and store in gauge_sel_int
		for (int i=0; i<PIDlist.length; i++){
			for (int j=0; j<7; j++){
			if (gauge_sel[j].contains(PIDlist[i])) gauge_sel_int[j]=i;
			}
		}
        
      //Check state of bluetooth service and if it is connected, then send message // Enable Timer
        onTimer = new Timer();
        onTimer.schedule( new TimerTask(){
			@Override
			public void run() {
				// Moves the work onto the UI thread, which is the same thread IncomingHandler runs
				// on, so the shared fields are touched from one thread only.
				runOnUiThread(new Runnable() { 
                    @Override
                    public void run() {

    	 service_state = mChatService.getState(); //Check for Bluetooth connection
    	 if (service_state == BluetoothService.STATE_CONNECTED) { //If device is connected
    		 loop_count += 1; 
    		
    		 // Only one request is in flight at a time: this flag is cleared on write and set
    		 // again by IncomingHandler, once a chunk containing ">" has arrived. A reply that has
    		 // not come after 200 ticks (10 s) is taken as lost.
    		 if ((message_recieved==1) || (loop_count>200)) { //Make sure previous message has been answered before send another
    			int arraypos;
    			if (message_sent<7) {
    				 arraypos = gauge_sel_int[message_sent]; //Parameter to send up to 7 gauges/text selections
    			 }
    			 else {
    				 message_sent=0;
    				 arraypos = gauge_sel_int[message_sent];
    			 }
    			//Let zero selection to remain on gauges list then don't go to that one
    			while ( (arraypos==0) && (message_sent<6)){
	       			  message_sent++;
	       			  arraypos = gauge_sel_int[message_sent];
	       		  }
    			// Indexes 16 and up come from gps_data[arraypos-16], so only 16 to 19 are valid
    			// there.
    			if (arraypos >= 16) { //if arraypos is greater than equal to 16 then we will use the GPS
    				callgpsmsg(arraypos); 
    			}
    			if (arraypos<16){
    			
	    			 // A code "0D" gives "010D" followed by a carriage return.
	    			 first_msg = rqst_msg.concat(PIDcodes[arraypos]); // Concat with 01 for PID type
	    			 send_msg = first_msg.concat(return_msg); // Concat with return char for OBD transmission
    			}
    			// For a GPS entry send_msg still holds the previous request, but the guard below
    			// keeps it from being written.
    			byte[] send = send_msg.getBytes(); //Convert String to byte (for sending over bluetooth)
    			wholemess="";
    			//Timing is designed to space messages out a little bit or if an extremely long time has passed
    			if ((((tsLong-tsLong_dif) > 70) || (loop_count>2)) && (arraypos<16)){ //>70 milliseconds between calls if no response
    				tsLong = System.currentTimeMillis();
    				mChatService.write(send); // Call bluetooth service to write to device
    				message_recieved=0; //Wait for the response before sending the next request
    				loop_count = 0;
    			}
			}
         }
         }
        });
     }
        }, 0, 50 ); //Schedule it to repeat
		
		super.onStart();
	}
	@Override
	public synchronized void onPause() {
        super.onPause();
        if(mIsBound) {
   	    	doUnbindService();
        }
        // The timer is made in onStart, so onStop cancels it, and polling goes on while paused.
	}
    @Override
    public void onStop() {
        super.onStop();
        
        if(mIsBound) {
        	doUnbindService();
        }
        
        onTimer.cancel();
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lm!=null) lm.removeUpdates(locationListener);
        unbindDrawables(findViewById(R.id.RootView));
        onTimer.cancel();
    }

    /**
     * Walks the tree depth first, detaching background drawable callbacks and then removing the
     * children.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	/**
	 * Parses one complete reply for slot message_sent and advances the slot only when the reply is
	 * consumed or rejected as text.
	 */
	public void display(String signal){
		
		int buflen = signal.length();
		String s = "";
		float num=0;
		int[] PIDmultA = getResources().getIntArray(R.array.PID_multA);
		int[] PIDmultB = getResources().getIntArray(R.array.PID_multB);		
		int[] PIDadd = getResources().getIntArray(R.array.PID_add);
		int[] PIDsize = getResources().getIntArray(R.array.PID_size);
		String[] PIDcodes = getResources().getStringArray(R.array.PID_codes);
		String[] PIDlist = getResources().getStringArray(R.array.PIDs);
		String[] PID_units = getResources().getStringArray(R.array.PID_units);	
		int arraypos;
		//Check for available PIDs defined by the user
		 if (message_sent<7) {
			 arraypos = gauge_sel_int[message_sent];
		 }
		 else {
			 message_sent=0;
			 arraypos = gauge_sel_int[message_sent];
		 }
		int posit;
		posit = signal.lastIndexOf(rtrn_msg.concat(PIDcodes[arraypos]));
		//Various checks for OK or NO or DATA (bluetooth error or no data to be sent)
			if ((signal.contains("OK")) || (signal.contains("NO")) || (signal.contains("DATA"))){
				tsLong_dif = System.currentTimeMillis(); //This is also "seen" as a message
				wholemess = ""; //Discard data
				message_sent++;
			}
		else {
			// Hex data uses only 0 to 9 and A to F, so any of these letters marks a status reply.
			// The slot is skipped so polling cannot stall on one PID.
			if ((signal.contains("R")) || (signal.contains("S")) || (signal.contains("T")) || (signal.contains("P")) || (signal.contains("O")) || (signal.contains("N"))){	
				tsLong_dif = System.currentTimeMillis(); //This is also seen as a message so keep going      					 
				message_sent++; //Just continue to make sure we get onto the next PID and don't get stuck
			}
			
			
		else {
			if (signal.contains(rtrn_msg.concat(PIDcodes[arraypos]))){
	    		if ( buflen >= (posit+4+PIDsize[arraypos]*2)){ //check that we have entire buffer, and buff is not too small
		    		
		    		// posit+4 skips "41" and a two-character PID code. For example, "410D3C" with
		    		// size 1 gives "3C", which is 60.
		    		s = signal.substring(posit+4, posit+4+PIDsize[arraypos]*2); 
		    		// On a bad hex string num stays 0, so the converted value becomes PIDadd.
		    		try { num = Integer.parseInt(s.trim(), 16); } //Convert string to integer from hex to dec
		    		catch (NumberFormatException e) {}
		    		//Convert units
		    		 num = ((num * PIDmultA[arraypos])/(PIDmultB[arraypos]))+PIDadd[arraypos];
		    		gaugeMinVal = PIDadd[arraypos];
		    		// Uses 2^(8*size) raw as the top. For example, size 1, mult 1/1 and add -40
		    		// gives 216.
		    		gaugeMaxVal = (int)((Math.pow(2,PIDsize[arraypos]*8) * PIDmultA[arraypos])/(PIDmultB[arraypos])+PIDadd[arraypos]);
		    		if (gaugeMaxVal>8000) gaugeMaxVal=8000; //Cap the gauge range
		    		wholemess = ""; //Clear message to start again 
		    		tsLong_dif = System.currentTimeMillis(); 
	    			if (message_sent<5){
	    		    		gauge[message_sent].setValue(num, PIDlist[arraypos], PID_units[arraypos],gaugeMinVal,gaugeMaxVal);
		    		
	    			}
	    			else mView[(message_sent-5)].setText((PIDlist[arraypos])+" "+formatnumbers(num)+" "+PID_units[arraypos]); //Display text on textview for the selections after the five gauges
	    			// Slots wrap from 6 back to 0.
	    			if (message_sent<6) message_sent++;
	    			else message_sent=0;
	    			
	    		}
	    		else {
	    			wholemess = "";
	    			tsLong_dif = System.currentTimeMillis();
	    		}
	    	}
			else {
				wholemess = "";
				tsLong_dif = System.currentTimeMillis();
			}
    	}
		}		
	}
	
	private void CheckIfServiceIsRunning() { //For the bluetooth service
        //If the service is running when the activity starts, we want to automatically bind to it.
        if (BluetoothService.isRunning()) {
            if (!mIsBound) doBindService();
        }
    }

	public String formatnumbers(float value) {
		String value1;
		// Uses the range of the last parsed PID. Like String.format elsewhere, the decimal
		// separator follows the default locale.
		if ((gaugeMaxVal-gaugeMinVal)<20) value1 = String.format("%.1f", value); // Display 1 dec place format for smaller numbers
		else value1 = String.format("%.0f", value); // Display whole numbers for larger ranges
		return value1;
		}
	
	private class MyLocationListener implements LocationListener {
	    @Override		   
	    public void onLocationChanged(Location loc) {
	        if(loc != null) {
		    	gps_speed = loc.getSpeed();
		    	gps_data[3] = (float) loc.getAltitude();	
		    	gps_data[2] = loc.getBearing();
		    	// getSpeed is in m/s; 10 m/s gives 36 kph.
		    	gps_data[0] = gps_speed_kph = (float) (gps_speed*3.6);
		    	gps_data[1] = (float) (gps_speed_kph*.6213712);
		    	}
	        else {
	        	gps_data[0] = 1;
	        	gps_data[1] = 2;
	        	gps_data[2] = 3;
	        	gps_data[3] = 4;
	        }
	       }
	 

	    @Override
	    public void onProviderDisabled(String provider) {
	    }
	 

	    @Override
	    public void onProviderEnabled(String provider) {
	    }
	 

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	}
	void callgpsmsg(int arraypos){
		
		String[] PIDlist = getResources().getStringArray(R.array.PIDs);
		String[] PID_units = getResources().getStringArray(R.array.PID_units);
		int[] PIDadd = getResources().getIntArray(R.array.PID_add);
		if (message_sent<5){
			// GPS gauges use 0 as minimum and the PID_add entry as maximum.
			gauge[message_sent].setValue(gps_data[arraypos-16], PIDlist[arraypos], PID_units[arraypos],0,PIDadd[arraypos]);
        }
		else mView[(message_sent-5)].setText((PIDlist[arraypos])+": "+gps_data[arraypos-16]+PID_units[arraypos]);
        if (message_sent<6) message_sent++;
		else message_sent=0;
	}
	
	void doBindService() {
	    bindService (new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	    // Set as soon as the bind is requested, before onServiceConnected runs.
	    mIsBound = true;
		
	}
	
	void doUnbindService() {
	    if (mIsBound) {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null) {
	            try {
	                Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = sMessenger;
	                mService.send(msg);
	            }
	            catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	/**
	 * Collects trimmed chunks in wholemess until a chunk holds the ">" prompt, then parses the
	 * whole reply once. arg1 is the count of valid bytes.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from service.
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MESSAGE_READ:
	            	byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    wholemess = wholemess.concat(readMessage.trim());
                    if (readMessage.contains(">")){ //check to see if last recieved message is full
                    	display(wholemess);
                		message_recieved=1;
                		}
            		  
            		  break;
	            default:
	                break;
	        }
	    }
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    
		   public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service through a Messenger.
	        mService = new Messenger(service);
	        message_recieved = 1; // A reply that came while unbound is lost: don't wait for it
	        try {
	            Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT); //Register this client with the service
	            msg.replyTo = sMessenger;
	            mService.send(msg);
	        }
	        catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	    }
	};
	
	 /**
	  * Built during activity construction on the main thread, so the handler runs on the main
	  * looper.
	  */
	 final Messenger sMessenger = new Messenger(new IncomingHandler());
	 
	    @Override
		public void onResume() {
	    	super.onResume();
			CheckIfServiceIsRunning();
		}
	 
	    public static String roundToOneDigit(float value) { 
       	 return String.format("%.1f", value);
	    }	
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    	 getMenuInflater().inflate(R.menu.action, menu);
				return super.onCreateOptionsMenu(menu);
	    }

	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
	    	switch(item.getItemId()){
	    		
				case R.id.setting:
	    		// Open the settings screen
				Intent ourIntentPlay = new Intent(this, settings.class);
	    		startActivity(ourIntentPlay);
				break;
				
	    	}
			return super.onOptionsItemSelected(item);
		}

}
