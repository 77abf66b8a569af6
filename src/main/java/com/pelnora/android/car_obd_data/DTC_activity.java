package com.pelnora.android.car_obd_data;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class DTC_activity extends Activity {
	private static final String TAG = "DTC";
	private static final boolean D = false;
	
	/**
	 * False while waiting for the count reply to "0101", true while waiting for the code reply to
	 * "03".
	 */
	public Boolean get_dtc = false;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Name of the connected device
	public String mConnectedDeviceName = null;
	// Array adapter for the DTC list
	public static ArrayAdapter<String> mDTCArrayAdapter;
	
	private ListView mDTClist;
	private Button mGetDTCButton;
	private Button mClearDTCButton;
	
	private int failcount = 0;
	
	
	private String get_dtcs_count = "0101\r";
	private String get_dtcs = "03\r";
	private String clear_dtcs = "04\r";
	private String wholemess = "";
	private String code_id;
	private int num;

	// Member object for the chat services
	public BluetoothService mChatService;
	
	public BluetoothAdapter mBluetoothAdapter;

	public boolean mIsBound;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtc_load);
        mChatService = new BluetoothService();
        
        CheckIfServiceIsRunning();
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        setupDTCactivity();
    }
	
	private void setupDTCactivity() {
		// Built on every onStart, so the list starts empty each time the activity becomes visible.
		mDTCArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

	    mDTClist = (ListView) findViewById(R.id.listView1);
	    mDTClist.setAdapter(mDTCArrayAdapter);
	    
	    mGetDTCButton = (Button) findViewById(R.id.getDTC);
        mGetDTCButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // Ask for the DTC count first
                    wholemess = "";
                    get_dtc = false;
                    byte[] send = get_dtcs_count.getBytes();
                    mChatService.write(send);
            }
        });
        
	    mClearDTCButton = (Button) findViewById(R.id.clearDTC);
        mClearDTCButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    byte[] send = clear_dtcs.getBytes();
                    mChatService.write(send);
                    // The entry is added as soon as the request is sent, without waiting for a
                    // reply.
                    mDTCArrayAdapter.add("Clear codes");
            }
        });
	    
	}
	
	@Override
    public synchronized void onPause() {
        super.onPause();
        // mIsBound keeps onPause and onStop from unbinding twice.
        if (mIsBound) {
      	  doUnbindService();
        }
	}

    @Override
    public void onStop() {
        super.onStop();
        if (mIsBound) {
      	  doUnbindService();
        }
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	private void CheckIfServiceIsRunning() {
	    //If the service is running when the activity starts, we want to automatically bind to it.
	    if (BluetoothService.isRunning()) {
	        if(!mIsBound)doBindService();
	    }
	}

	void doBindService() {
	    bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	    // The flag is set before the connection arrives, which is why doUnbindService checks
	    // mService for null.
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
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause unbinds, so the activity binds again here if the service is running.
		CheckIfServiceIsRunning();
	}
	
	//Messenger for communicating with service.
    Messenger mService;

    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case MESSAGE_READ:
	                byte[] readBuf = (byte[]) msg.obj;
	                // construct a string from the valid bytes in the buffer
	                String readMessage = new String(readBuf, 0, msg.arg1);
	                String val = "";
	                int posit;
	                int buflen;
	                wholemess = wholemess.concat(readMessage.trim());
	                buflen = wholemess.length();
	            	// Reads arrive in pieces, so nothing is parsed until the '>' prompt shows the
	            	// whole reply is in wholemess.
	            	if (wholemess.contains(">")){
                		// The count byte sits two hex characters after "41". For example, "410183"
                		// gives "83" = 131, so the lamp is on and 3 codes are stored. If parsing
                		// fails, num keeps its previous value.
                		if (!get_dtc & wholemess.contains("41")){
                			posit = wholemess.indexOf("41");
                			try {
    			    			val = wholemess.substring(posit+4,posit+6);
    			    		} catch (IndexOutOfBoundsException e) {};
                			try {
    			    			num = Integer.parseInt(val.trim(), 16);
    			    		} catch (NumberFormatException e) {};
    			    	// The high bit is the check engine light flag
    			    	if (num > 127) { num = num-128;mDTCArrayAdapter.add("DTC count response:  " + num + " Check engine light: ON");}
    			    	else {mDTCArrayAdapter.add("DTC count response:  " + num + " Check engine light: OFF");}
    			    	wholemess = "";
    			    	byte[] send = get_dtcs.getBytes();
    			    	// Switches the handler to expect the "43" reply and resets the retry count
    			    	// for this round.
    			    	get_dtc = true;//get dtc codes here
    			    	failcount = 0;
    			    	mChatService.write(send);
                		} else {
			        		if (wholemess.contains("43") & get_dtc){
			        			posit = wholemess.indexOf("43");
				        		// A "43" found beyond index 6 is not taken as the start of the
				        		// reply, and the code request is resent, at most five times.
				        		if (posit > 6){
				        			failcount++;
				        			wholemess = "";
				        			byte[] send = get_dtcs.getBytes();
				        			if (failcount > 5) mDTCArrayAdapter.add("Error getting codes, retrieval aborted, try again");
				        			else mChatService.write(send);
				        		} else {
				        		
				        		// Each code is four hex characters. Codes 1 and 2 start at posit+4
				        		// and posit+8. Codes 3 to 5 start at posit+15, posit+19 and
				        		// posit+23.
				        		for (int i=0;i<num;i++){
				        			if (i < 2){
				        				// The code's four characters must be there before it is
				        				// read; otherwise the request is resent, at most five times,
				        				// and the loop stops.
				        				if (buflen >= posit+8+i*4){
				        					get_dtc = false;
				        					val = wholemess.substring(posit+4+i*4,posit+8+i*4);
				        				} else {
				        					failcount++;
				        					wholemess = "";
				        					byte[] send = get_dtcs.getBytes();
				        					if (failcount > 5) mDTCArrayAdapter.add("Error getting codes, retrieval aborted, try again");
				        					else mChatService.write(send);
				        					break;
				        				}
				        			} else if (i < 5){
				        				// A reply that ends before the code stops the list with the error.
				        				if (buflen < posit+19+(i-2)*4) {mDTCArrayAdapter.add("Error getting codes, retrieval aborted, try again"); break;}
				        				val = wholemess.substring(posit+15+(i-2)*4,posit+19+(i-2)*4);
				        			} else {
				        				mDTCArrayAdapter.add("Code count too high");
				        				break;
				        			}
				        			code_id = dtc_type(val);
				        			// The first hex digit is replaced by the prefix from dtc_type.
				        			// For example, "0133" becomes "P0" + "133".
				        			val = val.substring(1);
			    			    	mDTCArrayAdapter.add("DTC code # " + (i+1) + " " + code_id + val );
				        		}
			    			    	wholemess = "";

			    				}
		    			} else {
				    			// A complete reply without "43" while waiting for codes counts as
				    			// a failure. After the sixth failure, failcount is 6 and the
				    			// retries stop. failcount is shared with the other resend paths
				    			// above.
				    			if (get_dtc){
				    				failcount++;
				    				wholemess = "";
				    				if (failcount > 5){
				    					mDTCArrayAdapter.add("Error getting codes, retrieval aborted, try again");
				    				} else {
				    			    	byte[] send = get_dtcs.getBytes();
								    	mChatService.write(send);
				    				}
				    			}
                			}
                		}
	            	}
                	break;
            }

        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger sMessenger = new Messenger(new IncomingHandler());

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);

            try {
                Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
                msg.replyTo = sMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            mService = null;
        }
    };
    
    public String dtc_type(String dtc_char){
    	// The first hex digit picks the letter and the first digit. Only uppercase A to F match;
    	// anything else gives "X". An empty string throws.
    	String code = dtc_char.charAt(0) == '1' ? "P1" :
	    	dtc_char.charAt(0) == '0' ? "P0" :
	    	dtc_char.charAt(0) == '2' ? "P2" :
	    	dtc_char.charAt(0) == '4' ? "C0" :				
	    	dtc_char.charAt(0) == '5' ? "C1" :
	    	dtc_char.charAt(0) == '6' ? "C2" :
	    	dtc_char.charAt(0) == '7' ? "C3" :
	    	dtc_char.charAt(0) == '8' ? "B0" :
	    	dtc_char.charAt(0) == '9' ? "B1" :
	        dtc_char.charAt(0) == 'A' ? "B2" :
	        dtc_char.charAt(0) == 'B' ? "B3" : 
	    	dtc_char.charAt(0) == '3' ? "P3" :
	    	dtc_char.charAt(0) == 'C' ? "U0" :
	        dtc_char.charAt(0) == 'D' ? "U1" :
	    	dtc_char.charAt(0) == 'E' ? "U2" :
	    	dtc_char.charAt(0) == 'F' ? "U3" : "X";
	    	return code;
    }
}
