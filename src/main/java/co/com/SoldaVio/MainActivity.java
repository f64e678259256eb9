/*
 * Runs a USB serial link with one attached device. It finds a device and an interface with bulk IN
 * and OUT endpoints, opens it, sends textOut on each button press and shows received text in
 * textIn. onCreate and the attach and permission broadcasts call connectUsb, which runs
 * searchEndPoint to fill deviceFound, usbInterfaceFound and the endpoints, then setupUsbComm to
 * open usbDeviceConnection and start a reader thread on run(). The reader passes decoded strings
 * to mHandler, and releaseUsb clears the shared USB fields. A spinner sets the read size, kept in
 * preferences, and menus clear text, show device details or load text from ListFilesActivity.
 */
package co.com.SoldaVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements Runnable so that run() can be the target of the reader thread built in
 * openComunicationArduino; all USB state is held in fields of the activity and shared between that
 * thread and the UI thread.
 */
public class MainActivity extends Activity implements Runnable {

	/**
	 * Action of the broadcast that mPermissionIntent sends when the user answers the permission
	 * prompt; mUsbReceiver is registered for this same string, so the two must match.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	UsbManager manager;
	TextView textDeviceName;
	TextView textStatus;
    public Spinner spBaudios;
	EditText textOut;
	EditText textIn ;

    /**
     * Device description built by searchEndPoint and shown by both Device Info entries; it is
     * empty when no device was found or after a detach, and then no dialog opens.
     */
    String textInfo;
    String textSearchedEndpoint;

	/***********************************************************
    *   Arduino Constants
    ***********************************************************/
    private static final int targetVendorID = 0x2341;
    private static final int targetProductID = 0x43; // Arduino Serial Port
    

	/**
	 * Kept across searches: searchEndPoint only enumerates devices while this is null, so an
	 * attached or permitted device is reopened rather than replaced by a rescan.
	 */
	UsbDevice deviceFound = null;
	UsbInterface usbInterfaceFound = null;
	UsbInterface usbInterface;
	UsbEndpoint endpointIn = null;
	UsbEndpoint endpointOut = null;
	/**
	 * Shared by the send listener, the reader thread and setupUsbComm; null until a device has
	 * been opened with permission, and reset to null by releaseUsb.
	 */
	UsbDeviceConnection usbDeviceConnection;
	/**
	 * Reader running run(); openComunicationArduino interrupts the previous one before starting a
	 * new one, and onDestroy interrupts it on exit.
	 */
	Thread thread;

	byte[] datos;
    String data;
    MiTareaAsincrona mitarea;
    // Vector to save data received
    Vector<Byte> listadoBytes;
	Button buttonSend;	
	PendingIntent mPermissionIntent;

    /**
     * Everything received since the last clear; showText appends to it, and both clear actions
     * reset it together with textIn.
     */
    String textoRecibido = "";
    
	
	/**
	 * Sends all of textOut as one bulk transfer on each press; the text is not cleared afterwards,
	 * so a second press sends it again.
	 */
	View.OnClickListener buttonSendOnClickListener = new View.OnClickListener() {	
		public void onClick(View arg0) {
			// Nothing is sent until the device is opened, which may wait for permission.
			if(deviceFound != null && usbDeviceConnection != null){
				//Device Client                	
				byte[] bytes = textOut.getText().toString().getBytes();                
				// The transfer gives up after one second, so a device that takes no data does not
				// hold the UI thread. The text is encoded with the platform default charset.
				usbDeviceConnection.bulkTransfer(endpointOut,bytes,bytes.length, 1000);
				
			} 
		}
	};


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
               
        // View definition
        addView();    
        textStatus = findViewById(R.id.textstatus);
        textDeviceName = findViewById(R.id.textdevicename);

        // Must come before connectUsb, because a reader started there reads the spinner's selected
        // item as its buffer size.
        cargarSpinner();

        // Passed to requestPermission in setupUsbComm, so the user's answer comes back to
        // mUsbReceiver as an ACTION_USB_PERMISSION broadcast.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        
        //constructor broadcast reciver 
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        // mUsbDeviceReceiver is registered twice with two filters; the single unregisterReceiver
        // call in onDestroy removes every filter registered for it.
        registerReceiver(mUsbDeviceReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mUsbDeviceReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        textOut = findViewById(R.id.textout);
        textIn = findViewById(R.id.textIn);

        buttonSend = findViewById(R.id.send);
        buttonSend.setOnClickListener(buttonSendOnClickListener);

        // Runs last because searchEndPoint writes textStatus, textDeviceName and buttonSend, and
        // an opened device starts the reader; without permission, opening resumes later from
        // mUsbReceiver.
        connectUsb();
    }

    @Override
	protected void onDestroy() {
        // Releasing first removes the connection the reader works on, so a reader inside a
        // transfer ends through the catch in run(); the interrupt then stops one that is between
        // reads.
        releaseUsb();
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(mUsbDeviceReceiver);
        try {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();		
	    	 }    		
		}catch (Exception e) {			
		}
		super.onDestroy();
	}

    /**
     * connectUsb
     * Connect the usb device
     */
    private void connectUsb(){
        // searchEndPoint keeps a deviceFound that is already set, so after an attach broadcast or
        // a permission grant the same device is searched for endpoints again.
        searchEndPoint();
        // Opening is skipped when no device is known or no interface had both a bulk OUT and a
        // bulk IN endpoint.
        if(usbInterfaceFound != null){
            //Device Client
            setupUsbComm();
        }
    }

    /**
     * releaseUsb
     * Release de usb connection
     */
	private void releaseUsb(){
		// Resets the status line and disables sending before tearing down the connection, so the
		// UI shows the disconnected state even when no connection was open.
		textStatus.setText("Disconnected");
		textStatus.setTextColor(Color.RED);
        buttonSend.setEnabled(false);

        if (usbDeviceConnection != null){
        	if (usbInterface != null){
                usbDeviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
        	}
        	
        	usbDeviceConnection.close();
            usbDeviceConnection = null;
        	
        }
        // Clearing deviceFound makes the next searchEndPoint enumerate the attached devices again
        // instead of reusing the released one.
        deviceFound = null;
        usbInterfaceFound = null;
        endpointIn = null;
        endpointOut = null;
	}

    /**
     * searchEndPoint
     * Method to search for devices in Usb Manager
     */
	private void searchEndPoint(){
        // Earlier results are cleared first, so a failed search leaves no stale endpoints for
        // setupUsbComm or the send listener.
        textInfo = "";
        textSearchedEndpoint = "";
        usbInterfaceFound = null;
        endpointOut = null;
        endpointIn = null;
        
		// Look for an attached device if none is known yet
		if (deviceFound == null){
    		manager = (UsbManager) getSystemService(Context.USB_SERVICE);
    		HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
			
			// Every entry overwrites deviceFound, so the last device the map's iterator returns is
			// chosen; with no devices the map is empty and deviceFound stays null.
			while(deviceIterator.hasNext()){
	            deviceFound = deviceIterator.next();
			}
		}
				
        if (deviceFound == null) {
        	textStatus.setText("device not found");
        	textStatus.setText("Disconnected");
    		textStatus.setTextColor(Color.RED);
            buttonSend.setEnabled(false);
            textDeviceName.setText("--------");
            textDeviceName.setTextColor(Color.RED);
        }else{
        	// Device selected
	    	textInfo = deviceFound.toString()
	    				+ "\n" + "DeviceID: " + deviceFound.getDeviceId()
	    				+ "\n" + "DeviceName: " + deviceFound.getDeviceName()
	    				+ "\n" + "DeviceClass: " + deviceFound.getDeviceClass()
	    				+ "\n" + "DeviceSubClass: " + deviceFound.getDeviceSubclass()
	    				+ "\n" + "VendorID: " + deviceFound.getVendorId()
	    				+ "\n" + "ProductID: " + deviceFound.getProductId()
	    				+ "\n" + "InterfaceCount: " + deviceFound.getInterfaceCount();
	        textDeviceName.setText("DeviceID: " +  deviceFound.getDeviceId() + " - "
	        		+ "DeviceName: " + deviceFound.getDeviceName());
	        textDeviceName.setTextColor(Color.GREEN);
	        
	        
	        UsbInterface usbIf;
	        // Search for interface with bulk IN and OUT endpoints
        	for (int i = 0; i < deviceFound.getInterfaceCount(); i++)
	        { 
	        	usbIf = deviceFound.getInterface(i);
	            int usbIfEndpointCount = usbIf.getEndpointCount();
	            // Interfaces with fewer than two endpoints cannot hold both directions and are
	            // skipped without looking at their endpoints.
	            if (usbIfEndpointCount >= 2)
	            {
	    			UsbEndpoint epOut = null;
	                UsbEndpoint epIn = null;
	                for (int j = 0; j < usbIfEndpointCount; j++)
	                {			                    
	                	// Only bulk endpoints count; inside one interface, a later bulk endpoint
	                	// of the same direction replaces an earlier one.
	                	if(usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
	                		if(usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT){
                                epOut = usbIf.getEndpoint(j);                                
	                				                            
	                        }else if(usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN){
	                        	epIn = usbIf.getEndpoint(j);                                
	                        }
	                	}
	                	
	                }
	                
                	// Both directions are required, since the send listener writes to endpointOut
                	// and run() reads from endpointIn.
                	if (epOut != null && epIn != null)
                    {
                        usbInterfaceFound = usbIf;
                        endpointOut = epOut;
                        endpointIn = epIn;		                        
                    } 
	            }			            
	        }
        	
        	if(usbInterfaceFound == null){
        		textSearchedEndpoint = "No suitable interface found!";
        		textStatus.setText("Disconnected");
            	textStatus.setTextColor(Color.RED);
                buttonSend.setEnabled(false);
        	}else{
        		textSearchedEndpoint = "UsbInterface found: " + usbInterfaceFound.toString()
                        + "nn" + "Endpoint OUT: " + endpointOut.toString()
                        + "nn" + "Endpoint IN: " + endpointIn.toString();
        		// Connected here only means an interface was found; setupUsbComm opens the
        		// connection afterwards and may first wait for permission, which is why the send
        		// listener still checks usbDeviceConnection.
        		textStatus.setText("Connected");
                textStatus.setTextColor(Color.GREEN);
                buttonSend.setEnabled(true);
        	}
        }
	}

    /**
     * setupUsbComm
     * Method to manage the setup USB and Open a USB communication
     * @return flag
     */
	private boolean setupUsbComm(){	
		boolean flag = false;
		
		manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Without permission nothing is opened now: the system prompt is shown and the answer
        // arrives at mUsbReceiver, which calls connectUsb again.
        if(manager.hasPermission(deviceFound)){
        	// A connection opened before, for this or another device, is closed first.
        	if(usbDeviceConnection != null){
        		usbDeviceConnection.close();
        	}
        	usbDeviceConnection = manager.openDevice(deviceFound);
        	if(usbDeviceConnection != null){
        		// Passing true lets the claim disconnect a kernel driver bound to the interface,
        		// so the app can use its endpoints.
        		usbDeviceConnection.claimInterface(usbInterfaceFound, true);
         
        		// Control line state
        		usbDeviceConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 10);
        		// The reader starts only after the interface is claimed, since run() queues its
        		// reads on endpointIn through this connection.
        		openComunicationArduino();        		
             }
        }else{
        	manager.requestPermission(deviceFound, mPermissionIntent);
        }

		return flag;
	}

    /**
     * openComunicationArduino
     * Method To open a new parallel thread 
     */
	public void openComunicationArduino(){
		// run on ui thread
		 runOnUiThread(new Runnable() {
	            // Replacing the thread field only on the UI thread keeps it consistent with
	            // onDestroy, which also reads it there.
	            public void run() {
	            	
	    			// Only one reader is kept. An earlier one is told to stop, and ends once its
	    			// pending read returns, before it queues another.
	    			if (thread != null && thread.isAlive()) {
	    				thread.interrupt();		
	    			}
	    			
	    			// The activity itself is the Runnable, so the new thread executes run().
	    			thread = new Thread(null, MainActivity.this, "OpenAccessoryTest");
	                thread.start();
	                
	                
	            }
	        });
	}

    /**
     * runn
     * Alternative receive loop, not used.
     */
	public void runn(){
		// Holds the connection's monitor for the whole endless loop; each exception is swallowed
		// and the loop goes on.
		synchronized(usbDeviceConnection){

			UsbRequest request = new UsbRequest();
            request.initialize(usbDeviceConnection, endpointIn);

            while (true){
            	try {
            		 					
    			   	if(usbDeviceConnection.requestWait() == request){
    			           
    			        int length = endpointIn.getMaxPacketSize();
    		            byte[] buffer = new byte[length];
    			  
    			        usbDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, buffer, length, 200);
    			        
    			        
    					int usbResult = usbDeviceConnection.bulkTransfer(endpointIn,buffer,length, 200);
    					usbDeviceConnection.releaseInterface(usbInterface);
    					
    					Thread.sleep(10);
    					
    					if(usbResult >= 0){	
    						byte [] n = new byte [usbResult];			
    						int cont = 0;
    						for(byte dato : buffer){
    							n[cont] = dato;
    							cont++;
    						}
    						data = new String(n, "UTF-8");
    						if(! data.equals("")){
    							Message msg = new Message();
    							msg.obj = data;
    							mHandler.sendMessage(msg);
    						}
    					}
    					
    			   	}
                } catch (Exception e) {}
            }
        }		
	}
	   
    /**
     * Function to communicate and receive data via USB.
     */
	@Override
	public void run() {
		
		ByteBuffer buffer;						
		// Takes the size from the selected item, for example "100" gives 100-byte reads; every
		// spinner entry is numeric, so parseInt accepts them. The size is read once, so a new
		// selection applies only to the next reader thread.
		int length = Integer.parseInt(spBaudios.getSelectedItem().toString());
		
		byte[] bufferSerial = new byte[length]; 
		  
		// Sent once on this thread before reading starts, with the same request values as in
		// setupUsbComm but with a data stage of length bytes.
		usbDeviceConnection.controlTransfer(0x21, 34, 0, 0, bufferSerial, bufferSerial.length, 10);
		
		// One request is bound to this connection and endpointIn and reused for every read in the
		// loop.
		UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(usbDeviceConnection, endpointIn);   
			        				
        // Loop to data receiving, until openComunicationArduino or onDestroy interrupts it
        while(!Thread.currentThread().isInterrupted()){        		
        	try {
    			// A freshly allocated buffer is zero-filled, so bytes the transfer does not fill
    			// read back as 0 in the scan below.
    			buffer = ByteBuffer.allocate(length);             				
				usbRequest.queue(buffer, length); // Receiving data 
				// Bulk Communication							
				if (usbDeviceConnection.requestWait() != usbRequest) {
					return;
				}
						
				listadoBytes = new Vector<Byte>();
				// Scans the whole buffer and keeps non-zero bytes, which drops the unfilled tail;
				// a zero byte sent by the device is dropped too. With length 100 and a packet
				// "OK\n", three bytes remain and data becomes "OK\n".
				for(int i = 0; i<length; i++){
					if(buffer.get(i) != 0){
						listadoBytes.add(buffer.get(i));
					}	
				}
	                        
	             datos = new byte[listadoBytes.size()];
	             for(int i = 0; i < listadoBytes.size(); i++){
	                datos[i] = listadoBytes.elementAt(i);
	             }                         
	             // Each pass is decoded on its own, so a multi-byte UTF-8 character split across
	             // two reads turns into replacement characters.
	             data = new String(datos, "UTF-8");
	             // Passes that yield nothing, such as a packet of only zero bytes, post no
	             // message.
	             if(! data.equals("")){
	            	 // The string goes through mHandler so that showText, which changes views,
	            	 // runs on the UI thread rather than on this reader.
	            	 Message msg = new Message();
	            	 msg.obj = data;
	            	 mHandler.sendMessage(msg);
	             }					
			} catch (Exception e) {
				// The connection was closed or released under this thread, so reading ends.
				return;
			}
        }			
	}
		
	/**
	 * 	Show data receive in EditText textIn
	 * @param cadena 
	 */
	public void showText(String cadena){
        // The whole accumulated text is set again on each call, so the work per message grows with
        // everything received until it is cleared.
        textoRecibido = textoRecibido + cadena;
        textIn.setText(textoRecibido);
        textIn.append("");
        textIn.requestFocus();
        // Placing the cursor at the end keeps the latest received text in view.
        textIn.setSelection(textoRecibido.length());
    }

    /**
     * read
     * @param buffer
     * @param charOffset
     * @param charLength
     * @return the number of bytes received
     * @throws IOException
     */
	public int read(char[] buffer, int charOffset, int charLength)throws IOException {
            
	    	int length = charLength;
            byte[] bufferSerial = new byte[length];
	    
            // A timeout of 0 waits without limit, so this call blocks its thread until the device
            // sends data or the transfer fails.
            int usbResult = usbDeviceConnection.bulkTransfer(endpointIn,bufferSerial,bufferSerial.length, 0);
            // A negative count means the transfer failed, and is reported as an IOException
            // instead of as a length.
            if(usbResult < 0) {
                // Transfer failed
                throw  new IOException();
            }
            // US-ASCII maps each byte to one char, so the first usbResult chars line up with the
            // bytes received; bytes above 127 become replacement chars.
            String output = new String(bufferSerial, Charset.forName("US-ASCII"));
            char[] dataIn = output.toCharArray();
	    
            // The caller's array needs room for charOffset plus the count; for example, a 3-byte
            // reply with charOffset 5 fills buffer[5] to buffer[7] and 3 is returned.
            System.arraycopy(dataIn, 0, buffer, charOffset, usbResult);
            return  usbResult;	
    }	

	/**
	 * Writes each byte as a signed decimal followed by a space, so {72, -1} gives "72 -1 " and an
	 * empty array gives an empty string.
	 */
	private String composeString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for(byte b : digest) {
            sb.append(b);
            sb.append(" ");
        }
        return sb.toString();
    }
	
	// BroadcastReceiver when insert/remove the device USB plug into/from a USB port  
    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            	// The device named in the broadcast replaces any current one, and connectUsb then
            	// searches its interfaces without rescanning the device list.
            	deviceFound = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            	connectUsb();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(device != null){
					// Only the detach of the device in use releases the connection; textInfo is
					// cleared for any detach, even of another device.
					if(device.equals(deviceFound)){
						releaseUsb();
					}                        	
				}
				textInfo = "";
            }
        }
    };
    
    /**
     * constructor broadcast reciver
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A refusal, or a broadcast without the extra, counts as denied and leaves the UI
                // in the disconnected state.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(device != null){
                       // On a grant, connectUsb runs again and setupUsbComm now passes its
                       // hasPermission check and opens the device.
                       connectUsb();
                    }
                } else {
                	textStatus.setText("Disconnected");
            		textStatus.setTextColor(Color.RED);
            		buttonSend.setEnabled(false);
                }
            }
        }
    }
    };
    
   /**
    * onClickConnect
    * Show Panel Control :)
    * @param v
    */
    public void onClickConnect(View v){
    	contrlPanel();
    	
    }
    
    public void contrlPanel(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Control Panel");
    	// The index in which follows this array: 0 clears textOut, 1 clears the received text, 2
    	// shows device info, 3 opens ListFilesActivity, and 4, Close, only dismisses the dialog.
    	builder.setItems(new CharSequence[]{
    			"Clean Text to Send",
    			"Clean Text Received",
    			"Devive Info",
    			"Load TXT File",
    			"Close"}, 
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					textOut.setText("");
					break;
				case 1:
					textIn.setText("");
					textoRecibido = "";				
					break;
				case 2: // Device Info	
					// searchEndPoint sets textInfo during onCreate, so it is not null by the time
					// this menu can be used; an empty value means no device is known.
					if(! textInfo.equals("")){											
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setMessage(textInfo);
                        alert.setTitle("Device Info");
                        alert.show();
                        
                        
				
					}						
					break;
				case 3: // Leer TXT File	
                    Intent intentFileList = new Intent(MainActivity.this,ListFilesActivity.class);
                    // Request code 7000 ties this launch to onActivityResult, which copies the
                    // returned text into textOut.
                    startActivityForResult(intentFileList, 7000);

					break;
				}
		    }
		}
        );
    
	builder.show();
	}
    
    /**
     * onKeyDown
     * @param keyCode
     * @param ev event
     * return  true or false
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	// Exit application 
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exit
    		// Alert Dialog    		
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the user must pick Yes, which finishes the
            // activity, or No.
            builder.setCancelable(false)

            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  	public void onClick(DialogInterface dialog, int id) {
                  		dialog.cancel();  
                  		finish();
                  	}              	  
                  })
                  .setNegativeButton("No", new DialogInterface.OnClickListener() {
                  	public void onClick(DialogInterface dialog, int id) {              		
                  		dialog.cancel();
                  	}
                  });
                  
            AlertDialog alert = builder.create();
            alert.setMessage("Exit?");          
            alert.show();            

        	// Returning true consumes the back key, so the activity stays open unless Yes is
        	// chosen.
        	return true;
    	    
        }
		return super.onKeyDown(keyCode, ev);
	}

    /**
     * onCreateOptionsMenu
     * @param menu
     * @return True or false
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
 
    /**
     * onOptionsItemSelected
     * 
     * @param item
     * @return  menu options selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The checks are independent, and only the exit branch returns early; every item, known or
    	// not, ends with true.
    	if(item.getItemId() == R.id.btnClearTextWrite){
    		textOut.setText("");
    	}
    	
    	if(item.getItemId() == R.id.btnClearTextReceive){
    		textIn.setText("");
    		textoRecibido = "";				
    	}
    	
    	if(item.getItemId() == R.id.btnDeviceInfo){
			if(! textInfo.equals("")){    		
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setCancelable(false)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {		                        
		                    	dialog.cancel();
		                    }
		                });	
		        
			    AlertDialog alert = builder.create();
				alert.setMessage(textInfo);
				alert.setTitle("Device Info");	
				alert.show();	
			}
		}
    	
    	if(item.getItemId() == R.id.btnExit){
    		// Exit
    		// Alert Dialog    		
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)

            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int id) {
                 		dialog.cancel();  
                 		finish();
                 	}              	  
                 })
                 .setNegativeButton("No", new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int id) {              		
                 		dialog.cancel();
                 	}
                 });                  
            AlertDialog alert = builder.create();
            alert.setMessage("Exit?");          
            alert.show();        	
        	return true;
    	}

        // Shares request code 7000 with the control panel entry, so both paths end in the same
        // onActivityResult branch.
        if(item.getItemId() == R.id.btnLoadTXTFile){
            Intent intentFileList = new Intent(MainActivity.this,ListFilesActivity.class);
            startActivityForResult(intentFileList, 7000);
        }
    	
        return true;
    }   
    
    /**
     * Load the Spinner (list of read buffer sizes)
     */
    public void cargarSpinner(){

        // Construct the data source
        List<String>lista = new ArrayList<String>();

        // Each entry is a byte count for the reader's buffer in run(), from 50 to 500 in steps of
        // 50.
        lista.add("50");
        lista.add("100");
        lista.add("150");
        lista.add("200");
        lista.add("250");
        lista.add("300");
        lista.add("350");
        lista.add("400");
        lista.add("450");
        lista.add("500");

        // Create the adapter to convert the array to views
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, lista);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spBaudios = findViewById(R.id.spBaudios);
        spBaudios.setAdapter(adapter);

        // Restore preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The saved value is a list position, not a size; the default position 0 means 50 bytes.
        int posicionSpinner = settings.getInt("baudios", 0);
        spBaudios.setSelection(posicionSpinner);

        spBaudios.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // We need an Editor object to make preference changes.
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Each selection is saved at once, so the size survives restarts, while a reader
                // already running keeps the size it started with.
                editor.putInt("baudios", spBaudios.getSelectedItemPosition());

                // Commit the edits!
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * onActivityResult
     * @param requestCode Numero requestCode
     * @param resultCode Numero resultCode
     * @param data datos
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only launches with code 7000 that end with RESULT_OK and an intent are used; a non-null
        // "texto" extra then replaces textOut.
        if (requestCode == 7000) {
            if(resultCode == Activity.RESULT_OK){
                if(data != null){
                    // recover the result
                    String text = (String)data.getExtras().get("texto");
                    if(text != null){
                        textOut.setText("");
                        textOut.setText(text);
                    }
                }
            }
        }
    }

    /**
     * Classes to include advertising Admob
     */
    AdView adView;

    public void addView(){
        // The banner is created in code and added to the lypropaganda container, which must exist
        // in the main layout set just before in onCreate.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = findViewById(R.id.lypropaganda);
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    // Shows data received by the USB thread on the UI thread
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	showText(msg.obj.toString());
        }
    };

    /**
     * Another polling reader: it holds the connection's monitor for its whole run and repeats 1 ms
     * control and bulk transfers; every exception is swallowed and the outer loop restarts the
     * inner one, so doInBackground never returns a value.
     */
    private class MiTareaAsincrona extends AsyncTask<Void,Integer,Boolean>
    {	    	
    	@Override
        protected Boolean doInBackground(Void... params) {		
			
			synchronized(usbDeviceConnection){
		
			
				while (true){
		        	try {
		           		            		
		    			while(true){
						           
						        int length = endpointIn.getMaxPacketSize();
			            		byte[] buffer = new byte[length];
			            		
								usbDeviceConnection.controlTransfer(0x40, 0x04, 0x0008, 0, buffer, length, 1);
								int usbResult = usbDeviceConnection.bulkTransfer(endpointIn,buffer,length, 1);
								
								if(usbResult >= 0){	
									byte [] n = new byte [usbResult];			
									int cont = 0;
									for(byte dato : buffer){
										n[cont] = dato;
										cont++;
									}
									data = new String(n, "UTF-8");
									if(! data.equals("")){
										Message msg = new Message();
										msg.obj = data;
										mHandler.sendMessage(msg);
									}
								}
		    			}
		                } catch (Exception e) {}
		            }
		        }
			}		
		
		@Override
		protected void onProgressUpdate(Integer...values) {
			values[0].intValue();
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
	   }
		
		@Override
		protected void onPreExecute() { 
			
		} 	  
    } 
    
}
