/*
 * Watches the MMS content provider and turns changes into MAP event reports for
 * MessageNotificationService. msgBuf maps each known message _id to the msg_box it was last seen
 * in. checkMessages rescans the whole table, reports box changes and new inbox or draft messages,
 * then reports ids that have disappeared. onChange runs the scan only while lockObserver has not
 * set the shared lock, and both use sync.
 */
package com.samsung.map;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MmsObserver extends ContentObserver {

    private ContentResolver content;
    private MessageNotificationService service;
    
    private Map<Integer, Integer> msgBuf;
    
    /**
     * Static, so locking suppresses the onChange scans of every instance until unlockObserver is
     * called.
     */
    private static boolean lock = false;
    private static Object sync = new Object();
    
    static void lockObserver()
    {
    	synchronized(sync)
    	{
    		lock = true;
    	}
    }
    
    static void unlockObserver()
    {
    	synchronized(sync)
    	{
    		lock = false;
    	}
    }
    
    // columns used: _id, msg_box
    private Cursor getInfo()
    {
    	Cursor cursor = null;
        boolean isClosed = false;
        // Queries every column of every MMS row; if the query throws, null is returned and the
        // scan finds no rows.
        Uri uri = Uri.parse("content://mms/"); 
        try
        {
            cursor = content.query(uri, null, null, null, null);
        }
        catch(Exception e)
        {
            Log.e( "MmsObserver","Exeption = " + e.toString() );
            if (isClosed) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ignore) {
                    cursor = null;
                }
            }
        }
    	return cursor;
    }

    /**
     * Unknown box codes map to TELECOM/MSG/OTHER.
     */
    private String boxToFolder( int box )
    {
    	String folder = "TELECOM/MSG/";
    	 
    	switch(box)
    	{
    		case Mms.MESSAGE_BOX_INBOX :
    			folder += "INBOX";
    			break;
    		case Mms.MESSAGE_BOX_SENT :
    			folder += "SENT";
    			break;
    		case Mms.MESSAGE_BOX_DRAFTS :
    			folder += "DRAFT";
    			break;
    		case Mms.MESSAGE_BOX_OUTBOX :
    			folder += "OUTBOX";
    			break;
    		default : //any other mms box
    			folder += "OTHER";
    	}
    	 
    	return folder;
    }
    
    int baseToMms(int msgId)
    {
    	// Builds the MMS handle: the id shifted left four bits plus one, so id 5 gives 81.
    	return (msgId << 4) + 1;
    }
    
    public void checkMessages()
    {
    	
        Cursor cursor = getInfo();
        HashSet<Integer> bufset = new HashSet<Integer>();
        
        if( cursor != null )
        {
        	while(cursor.moveToNext()) 
        	{
        		
        		int id = cursor.getInt(cursor.getColumnIndex("_id"));
        		int box = cursor.getInt(cursor.getColumnIndex("msg_box"));
				bufset.add(id);
				 
				// For a known id whose box changed, a move to box 2 sends event code 3 with the
				// SENT folder, and any other move sends code 9 with the new and old folders.
				if(msgBuf.containsKey(id))
        		{
        			int old_box = msgBuf.get(id).intValue();
        			//change value
        			if( old_box != box )
        			{
        				//new state
        				switch(box)
        				{
        					case Mms.MESSAGE_BOX_SENT :
        						service.SendMessage( 8, 0,
        							new MapEventReport( 3,
        							baseToMms( id ),
        							boxToFolder( box ),
        							"",
        							8 ) );
        						break;
        					
        					default :
        						service.SendMessage( 8, 0,
        								new MapEventReport( 9,
        								baseToMms( id ),
        								boxToFolder( box ),
        								boxToFolder( old_box ),
        								8 ) );
        						break;
        				}
        				msgBuf.put(id,box);
        			}
        		}else
        		{
        			// An id not seen before is reported with code 1 only when it lands in box 1 or
        			// 3 and MmsSmsMessageFolder does not already know its handle; it is recorded
        			// either way.
        			boolean exist = MmsSmsMessageFolder.checkHandles(baseToMms(id));
        			
        			if (!exist && (box == Mms.MESSAGE_BOX_INBOX || box == Mms.MESSAGE_BOX_DRAFTS) )
        			{
        				service.SendMessage( 8, 0,
        						new MapEventReport( 1,
        						baseToMms( id ),
        						boxToFolder( box ),
        						"",
        						8 ) );
        			}
        			
            		msgBuf.put(id,box);
            	}
        	}
        	
        	cursor.close();
        } else
        	// A failed query tells nothing about deleted messages.
        	return;
        
        // Ids still in msgBuf but absent from this scan count as deleted: each is removed and
        // reported with code 8 unless its handle is still known.
        HashSet<Integer> tempset = new HashSet<Integer>();
        tempset.addAll(msgBuf.keySet());
		tempset.removeAll(bufset);

        for(int id : tempset)
		{
			int box = msgBuf.get(id).intValue();
			msgBuf.remove(id);
			
			boolean exist = MmsSmsMessageFolder.checkHandles(baseToMms(id));
			if (!exist)
			{
				service.SendMessage(8, 0,
					new MapEventReport( 8,
					baseToMms( id ),
					boxToFolder( box ),
					"",
					8 ));
			}
		}
    }
    
    @Override
    public void onChange(boolean selfChange)
    {
    	synchronized(sync)
    	{
    		if( !lock )
    		{
    			checkMessages();
    		}
    	}
    }

    /**
     * Seeds msgBuf from the provider, so stored messages raise no events, then watches it.
     */
    MmsObserver(MessageNotificationService service)
    {
        super(null);
        this.service = service;
        content = service.getContentResolver();
        msgBuf = new HashMap<Integer, Integer>();
        Cursor cursor = getInfo();
        if( cursor != null )
        {
        	while(cursor.moveToNext())
        		msgBuf.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("msg_box")));
        	cursor.close();
        }
        content.registerContentObserver(Uri.parse("content://mms/"), true, this);
    }
    
}
