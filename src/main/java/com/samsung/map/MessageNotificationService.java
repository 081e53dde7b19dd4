/*
 * Runs a single-instance Android service that acts as the OBEX client to a remote device's
 * notification server and pushes event reports to it. start records a MAS instance ID and, if no
 * session exists, finds the remote RFCOMM channel through an SDP record search, whose result comes
 * back through mReceiver_UUID and mSessionHandler;
 * SocketConnectThread then opens the socket, transport and ClientSession. SendMessage, called by
 * the observers, PUTs each event over that session only when the target instance ID is registered.
 * stop removes IDs and tears the session down once none remain, with busy keeping PUTs and
 * disconnects apart.
 */
package com.samsung.map;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.SdpMnsRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

import javax.obex.ApplicationParameter;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

public class MessageNotificationService extends Service
{
	/**
	 * Shared lock held around every PUT and around disconnect and close, so a report is never
	 * written while the session is being torn down; it also guards the singleton check in
	 * onCreate.
	 */
	private static Object busy = new Object();
	
	/**
	 * Set by the first onCreate and returned by getDefaultService; later creations leave it
	 * unchanged.
	 */
	private static MessageNotificationService instance = null;
	private SmsObserver smsObserver = null;
	private MmsObserver mmsObserver = null;
	private EmailObserver emailObserver = null;
	
	private BluetoothMapObexTransport transport;
	/**
	 * Null means no usable session and makes SendMessage return without sending.
	 * SocketConnectThread sets it; a failed CONNECT or PUT or the disconnect thread clears it.
	 */
	private ClientSession clientSession = null;
	/**
	 * IDs of MAS instances that currently want notifications; the session stays open while this
	 * set is non-empty. It is created in onCreate, so the helpers below must not run before that.
	 */
	private HashSet<Integer> MASInstancesIDs = null;
	private SocketConnectThread mConnectThread;
	/**
	 * Device from the latest start call; SDP results and handler messages for any other device are
	 * ignored.
	 */
	private BluetoothDevice mDevice = null;
	/**
	 * Connection ID from the server's CONNECT reply, copied into every PUT header.
	 */
	private byte[] mConnectionID = null;
    /**
     * Kept so the SDP-completion path can build SocketConnectThread with the same instance ID
     * start was given.
     */
    private int mMASInstanceID;
    private long mTimeStamp;
	
    /**
     * Sent as the OBEX Target header on CONNECT.
     */
    private static final byte[] MNS_TARGET = new byte[] { 
		(byte) 0xbb, 0x58, 0x2b, 0x41, 0x42, 0x0c, 0x11, (byte) 0xdb,
        (byte) 0xb0, (byte) 0xde, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66
	};
    
	/**
	 * Service UUID whose SDP record is searched for on the device.
	 */
	private static final ParcelUuid MNS_UUID =
        ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding always fails; the running instance is reached through the static
		// getDefaultService instead.
		throw new UnsupportedOperationException("Cannot bind to Bluetooth MAP " +
                "Notification Service");
	}
	
	private void addMASInstanceID( int MASInstanceID)
	{
		MASInstancesIDs.add(MASInstanceID);
		
	}
	
	private void removeMASInstanceID( int MASInstanceID)
	{
		MASInstancesIDs.remove(MASInstanceID);
	}
	
	private boolean hasMASInstanceID( int MASInstanceID)
	{
		return MASInstancesIDs.contains(MASInstanceID);
	}
	
	private boolean isEmptyMASInstanceID()
	{
		return MASInstancesIDs.isEmpty();
	}
	
	/**
	 * Sends one event report as an OBEX PUT of type x-bt/MAP-event-report, with the event's
	 * toString text as the body and the instance ID in application parameter tag 0x0F. It returns
	 * without sending when no session exists or the chosen instance is not registered.
	 */
	public void SendMessage( int msg_type, int id, MapEventReport event)
	{
		String strevent = event.toString();

		if( clientSession == null)
		{	
			return;
		}
			
		// Instance 0 is the default, used whenever any of bits 0x1, 0x2 or 0x8 is set in msg_type,
		// and for the first email account.
		int instanceID = 0;
		
		// Email messages (not SMS/MMS) of other accounts go to the MAS instance of their account
		if((msg_type & 0xb) == 0 &&
				id != BluetoothMapService.firstEmailAccountId
			)
		{
			// The instance number is the account's index plus one. For example, msg_type 4 (4 &
			// 0xb = 0) with id equal to accountIds[2] gives instanceID 3, while an id not in the
			// array leaves 0.
			for(int i = 0; i < BluetoothMapService.accountIds.length; i++)
			{
				if( BluetoothMapService.accountIds[i] == id)
				{
					instanceID = i + 1;
				}
			}
		}
		
		// Drops events for instances that were never registered through start, or have since been
		// stopped.
		if( !hasMASInstanceID(instanceID))
		{
			return;
		}
		
		ApplicationParameter applicationParameter = new ApplicationParameter();
		byte[] bytes = new byte[1];
		
		HeaderSet header = new HeaderSet();
		header.setHeader(HeaderSet.CONNECTION_ID, mConnectionID);
		header.setHeader(HeaderSet.TYPE, "x-bt/MAP-event-report");
		bytes[0] = (byte)instanceID;
		// Tag 0x0F, length 1, value the instance ID byte.
		applicationParameter.addAPPHeader((byte)0x0F, (byte)1, bytes);
		header.setHeader(HeaderSet.APPLICATION_PARAMETER, applicationParameter.getAPPparam());
		
		try
		{
			// Held for the whole PUT so the disconnect thread started by stop cannot close the
			// session mid-write.
			synchronized (busy)
			{
				Operation op = clientSession.put(header);
				
				OutputStream os = op.openOutputStream();
				os.write(strevent.getBytes());
				os.close();
			
				op.close();
			}
		} 
		catch(IOException e)
		{	
			// Any I/O failure closes and drops the session; later reports are discarded until a
			// start call finds clientSession null and reconnects.
			try
			{
				clientSession.close();
			} catch (Exception e1) {}
			clientSession = null;
		}
	}
	
	/**
	 * Registers MASInstanceID and, when no session is open, starts connecting: an SDP record
	 * search finds the service channel, then SocketConnectThread connects to it. The
	 * connection completes on another thread, so reports sent right after this call return early
	 * until clientSession is set. Always returns 160.
	 */
	public int start(int MASInstanceID, BluetoothDevice device)
	{
		mDevice = device;
		mMASInstanceID = MASInstanceID;
		if( clientSession == null)
		{
			// There is no cached channel to read: the search always runs.
			doMNSSdp(device);
		}
			
		addMASInstanceID(MASInstanceID);
		return ResponseCodes.OBEX_HTTP_OK;
	}
	
	/**
	 * On success, mReceiver_UUID waits for ACTION_SDP_RECORD. On failure, a message with what 10 and
	 * arg1 -1 is posted after one second, so mSessionHandler unregisters the receiver and logs the
	 * failure.
	 */
	private void doMNSSdp(BluetoothDevice device) {
        mTimeStamp = System.currentTimeMillis();
        boolean result = device.sdpSearch(MNS_UUID);

        if (!result) Log.e("MAP MNS","Start SDP query failed");
        Message msg;
        if (result) {
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_SDP_RECORD);
            registerReceiver(mReceiver_UUID, intentFilter);
        } else {
            msg = mSessionHandler.obtainMessage( 10, -1, -1, mDevice);
            mSessionHandler.sendMessageDelayed(msg,1000);
        }

    }

	/**
	 * Unregisters an instance. When none remain and a session exists, a background thread waits
	 * about 100 ms, then, if still none remain and the session is open, under busy disconnects,
	 * closes the session and transport, and clears clientSession. Always returns 160.
	 */
	public synchronized int stop(int MASInstanceID)
	{
		removeMASInstanceID(MASInstanceID);
			
		if(isEmptyMASInstanceID() && clientSession != null)
		{	
			Thread t = new Thread("MAP MNSMNSdisconnect")
			{
				public void run()
				{
					try
					{
						Object obj = new Object();
						synchronized (obj)
						{
							// Waits up to 100 ms; any exception, including an interrupt, just ends
							// the wait early.
							obj.wait(100);
						}
						
					} catch (Exception  e){}
					
					HeaderSet header = new HeaderSet();
					try
					{       
						synchronized (busy)
						{
							// A start during the wait keeps the session, and a failed PUT or an
							// earlier disconnect may have ended it already.
							if (clientSession == null || !isEmptyMASInstanceID())
								return;
							clientSession.disconnect(header);
							clientSession.close();
							
							if (transport != null) {
								transport.close();
								transport = null;
							}
						}
					
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					
					// Outside the try, so a failing disconnect still leaves clientSession null and
					// a later start can reconnect.
					clientSession = null;
				}
			};
			t.start();
			
		}
		
		return ResponseCodes.OBEX_HTTP_OK;
	}

	/**
	 * Waits 500 ms, then stops every registered instance; the stop that empties the set starts the
	 * disconnect thread.
	 */
	public void stopAll()
	{
		try
		{
			Thread.sleep(500);
		}catch(Exception e){};
		
		while(!MASInstancesIDs.isEmpty())
		{
			// Takes any element on each pass; stop removes it, so the loop ends once the set is
			// empty.
			stop((Integer)MASInstancesIDs.toArray()[0]);
		}
	}
	
	public static MessageNotificationService getDefaultService()
    {
        return instance;
    }

	@Override
	public void onCreate()
	{
		// Only the first instance registers receivers and builds its state; a second onCreate
		// returns before doing either.
		synchronized(busy) 
		{
			if(instance != null)
			{
				return;
			}else 
			{
				instance = this;
			}
		}

		super.onCreate();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.samsung.map.intent.action.MNS_CHECKMSG");
		registerReceiver(mReceiver, filter);
		
		MASInstancesIDs = new HashSet<Integer>();
		// This SMS observer is the one the check-messages broadcast drives through mReceiver.
		smsObserver = new SmsObserver(new MessageHandler(), MessageNotificationService.this);
		mmsObserver = new MmsObserver(MessageNotificationService.this);
		emailObserver = new EmailObserver(MessageNotificationService.this);
	}
	
	/**
	 * Receives what 10 with the SDP outcome for a device: arg1 is the channel and obj is the
	 * device.
	 */
	private final Handler mSessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // Results for a device other than the one last passed to start are dropped.
                    if (!((BluetoothDevice)msg.obj).equals(mDevice)) {
                        return;
                    }
                    try {
                        // Each query registers the receiver once, so it is removed as soon as a
                        // result is handled.
                        MessageNotificationService.this.unregisterReceiver(mReceiver_UUID);
                    } catch (IllegalArgumentException e) {
                        // Receiver wasn't registered to begin with
                    }
                    // A second result while one connect runs or after it succeeded is not used.
                    if (clientSession != null || (mConnectThread != null && mConnectThread.isAlive())) {
                        return;
                    }
                    // msg.arg1 holds the MNS channel, or -1 if the SDP query failed
                    if (msg.arg1 > 0) {
                        mConnectThread =
                                new SocketConnectThread(mDevice, msg.arg1,mMASInstanceID);
                        mConnectThread.start();
                    } else {
                        Log.e("MAP MNS","SDP query failed!");
                    }
                    break;

                default:
                    break;
            }
        }

    };
	    
	    /**
	     * Connects the RFCOMM socket, wraps it in BluetoothMapObexTransport and performs the OBEX
	     * CONNECT with MNS_TARGET, publishing transport, clientSession and mConnectionID for
	     * SendMessage. If the socket cannot be created or connected, it returns before any shared
	     * field changes; a failed or refused OBEX CONNECT closes the transport and leaves
	     * clientSession null.
	     */
	    private class SocketConnectThread extends Thread {
	        private BluetoothSocket btSocket = null;
	        final private BluetoothDevice device;
	        final private int channel;
	        final private int MASInstanceID;

	        public SocketConnectThread(BluetoothDevice device,int channel, int MASInstanceID) {
	            super("Socket Connect Thread");
	            this.device = device;
	            this.channel = channel;
	            this.MASInstanceID = MASInstanceID;
	        }
	        @Override
	        public void run() {
	        	
	        	// short delay before connecting
	        	try {
					Object obj = new Object();
					synchronized (obj) {
						obj.wait(100);
					}
				} catch (InterruptedException e1)  {
					
				}
	        	
	            try {
	                // Insecure RFCOMM: the link is opened without requesting authentication or
	                // encryption.
	                btSocket = device.createInsecureRfcommSocket(channel);
	            } catch (IOException e) {
	                Log.e("MAP MNS","Rfcomm socket create error");
	                return;
	            }

	            try {
	                btSocket.connect();
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	try {
	            		btSocket.close();
	            	} catch (IOException e2) {}
	                return;
	            }
	            try {	
	            	transport = new BluetoothMapObexTransport(btSocket,MASInstanceID);
	            	HeaderSet header = new HeaderSet();
	            	header.setHeader(HeaderSet.TARGET, MNS_TARGET);
	            	
	            	clientSession = new ClientSession(transport);
	            	HeaderSet ReplyHeader = clientSession.connect(header);
            	
	            	if(ReplyHeader != null)
	            	{
	            		// A null reply leaves the previous connection ID in place.
	            		mConnectionID = (byte[]) ReplyHeader.getHeader(HeaderSet.CONNECTION_ID);
	            		if (ReplyHeader.getResponseCode() == ResponseCodes.OBEX_HTTP_OK)
	            			return;
	            	}

	            } catch (IOException e) {
	                
	            }
	            // A failed or refused CONNECT leaves no session, so the next start connects again.
	            clientSession = null;
	            try {
	            	transport.close();
	            } catch (IOException e) {}
	        }
	    }
	    
	    /**
	     * Handles the SDP record for mDevice. An MNS record gives its RFCOMM channel; otherwise -1
	     * is passed. Either way, a what-10 message hands the
	     * result to mSessionHandler.
	     */
	    private final BroadcastReceiver mReceiver_UUID = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals(BluetoothDevice.ACTION_SDP_RECORD)) {
	                BluetoothDevice device =
	                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                if (!device.equals(mDevice)) {
	                    return;
	                }
	                Parcelable record =
	                        intent.getParcelableExtra(BluetoothDevice.EXTRA_SDP_RECORD);
	                Message msg;
	                int channel = -1;
	                if (record instanceof SdpMnsRecord) {
	                    channel = ((SdpMnsRecord) record).getRfcommChannelNumber();
	                }
	                msg = mSessionHandler.obtainMessage(
	                        10, channel,-1,mDevice);

	                mSessionHandler.sendMessage(msg);
	            }
	        }
	    };
	    
	    /**
	     * On the check-messages broadcast, asks the SMS observer to rescan.
	     */
	    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals("com.samsung.map.intent.action.MNS_CHECKMSG"))
	            {
	            	smsObserver.checkMessages();
	            }
	            
	        }
	    };
	
}
