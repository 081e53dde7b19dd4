/*
 * Watches the email provider and turns changes in its message table into MAP event reports that it
 * sends through the service. On each change, checkMessages reads every message, looks up its
 * mailbox type and compares the result with msgBuf, which remembers the mailbox and load flag of
 * each message seen so far. Unknown ids become new-message events, and ids whose mailbox changed
 * become send, delete or shift events. Ids that have vanished become delete events. lockObserver
 * and unlockObserver share the static lock with onChange, so changes that arrive while locked are
 * ignored rather than queued.
 */
package com.samsung.map;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EmailObserver extends ContentObserver {
	
	private ContentResolver content;
	private MessageNotificationService service;
	private Map <Integer, EmailInfo> msgBuf; 
	/**
	 * Static, so one lock silences every instance; it is read and written only while holding sync.
	 */
	private static boolean lock;
	private static Object sync = new Object();
	
	static void lockObserver() 
	{
		synchronized(sync) {
			lock = true;
		}
	}
	
	static void unlockObserver()
	{
		synchronized(sync) {
			lock = false;
		}
	}
	
	private Cursor getInfo() {
		Cursor result = null;
		String content_url = "content://com.android.email.provider/message/";
		Uri uri = Uri.parse(content_url);
		try {
			result = content.query(uri, null, null, null, null);
		} catch (Exception e) {
			Log.e("EmailObserver", "getInfo  Exeption = " + e.toString() );
		}
		return result;
	}	
	
	private Cursor getAttachmentInfo(int id) {
		Cursor result = null;
		String content_url = "content://com.android.email.provider/attachment/message/" + id;
		Uri uri = Uri.parse(content_url);
		try {
			result = content.query(uri, null, null, null, null);
		} catch (Exception e) {
			Log.e("EmailObserver", "getAttachmentInfo Exeption = " + e.toString() );
		}
		return result;
	}	
	
	private Cursor getMailboxInfo(int id) {
		Cursor result = null;
		String content_url = "content://com.android.email.provider/mailbox/";
		Uri uri = Uri.parse(content_url);
		try {
			result = content.query(uri, null, "_id =" + id, null, null );
		} catch (Exception e) {
			Log.e("EmailObserver", "getMailboxInfo Exeption = " + e.toString() );
		}
		return result;
	}	

	/**
	 * Maps a mailbox type to a MAP folder path. Types 6 and 7 both give DELETED, and any unlisted
	 * type, including 0 and -1, falls back to INBOX; e.g. 5 gives TELECOM/MSG/SENT.
	 */
	private String typeToFolder(int type) {
		String result = "TELECOM/MSG/";
		
		switch(type){
		case 6:
		case 7:
			result += "DELETED";
			break;
		case 5:
			result += "SENT";
			break;
		case 4:
			result += "OUTBOX";
			break;
		case 3:
			result += "DRAFT";
			break;
		default:
			result += "INBOX";
		}
		return result;
	}
	
	/**
	 * Sends the download request as a broadcast through the service, with all three ids passed as
	 * long extras.
	 */
	void forceAttachmentDownload(int account, int msg, int attachmentId) {
		Intent intent = new Intent("com.android.email.intent.action.MAIL_SERVICE_DOWNLOAD_ATTACHMENT");
		intent.putExtra("com.android.email.intent.extra.ACCOUNT", (long)account);
		intent.putExtra("com.android.email.intent.extra.MSGID", (long)msg);
		intent.putExtra("com.android.email.intent.extra.ATTACHMENT_ID", (long)attachmentId);
		service.sendBroadcast(intent);
	}
	
	/**
	 * Turns a provider message id into the email handle form: the id is shifted left four bits
	 * with 2 in the low nibble, e.g. 5 gives 82. MessageFolder.getMsgType reads that nibble back
	 * as type 4.
	 */
	int baseToEmail(int msgId) {
		return (msgId << 4) + 2;
	}
	
	public void checkMessages() {
		
		// A failed query is logged and yields null. In that case nothing is reported, as no
		// buffered id can be told gone.
		Cursor result = getInfo();
		HashSet<Integer> messages = new HashSet<Integer>();
		
		if(result != null) {
			
			while (result.moveToNext()) {
				
				int id = result.getInt(result.getColumnIndex("_id"));
				int box = result.getInt(result.getColumnIndex("mailboxKey"));
				int account = result.getInt(result.getColumnIndex("accountKey"));
				int flag = result.getInt(result.getColumnIndex("flagLoaded"));
				
				// Every id present in the provider is recorded here so the pass after the loop can
				// find buffered ids that disappeared.
				messages.add(id);
				Cursor boxes = getMailboxInfo(box);
				int type = -1;
				// A message whose mailbox row cannot be read produces no event and is not added to
				// msgBuf.
				if(boxes != null && boxes.moveToNext()) {
					type = boxes.getInt(boxes.getColumnIndex("type"));
					
					if(msgBuf.containsKey(id)) {
						// message already received 
						int oldbox = msgBuf.get(id).box;
						Cursor oldboxes = getMailboxInfo(oldbox);
						int oldtype = -1;
						if(oldboxes != null && oldboxes.moveToNext()) {
							oldtype = oldboxes.getInt(oldboxes.getColumnIndex("type"));			
						} 
						if(oldboxes != null)
							oldboxes.close();
						// Only a change of mailbox counts; a changed flag alone does not update
						// msgBuf.
						if(oldbox != box)
						{
							boolean exist;
							// Email migrate between mailboxes >> move or send
							switch (type) {
							// Arriving in a type 5 mailbox is reported as SendingSuccess (event 3)
							// in SENT.
							case 5:
								service.SendMessage(4, account, 
										new MapEventReport(3, baseToEmail(id), typeToFolder(type), "", 4));
								break;
							// Moving into a type 6 mailbox is reported as MessageDeleted, unless
							// checkHandles reports that the handle exists.
							case 6:
								exist = EmailMessageFolder.checkHandles(baseToEmail(id));
								if(!exist)
								service.SendMessage(4, account, 
										new MapEventReport(8, baseToEmail(id), typeToFolder(type), "", 4));
								break;
							// Any other move is a MessageShift (event 9) naming both folders, sent
							// only when the old mailbox type could be read.
							default:
								if(oldtype != -1)
									service.SendMessage(4, account, 
											new MapEventReport(9, baseToEmail(id), typeToFolder(type), typeToFolder(oldtype), 4));
							}
							msgBuf.put(id, new EmailInfo(box, flag));
						}
					}
					else {
						// New message received 
						boolean exist = EmailMessageFolder.checkHandles(baseToEmail(id));
						
						// Messages with flag 3, or with a recorded handle, produce no event. Of
						// the rest, only types 0 and 3, which map to INBOX and DRAFT, are reported
						// as NewMessage.
						if(flag != 3 && !exist)
							switch (type) {
							case 0:				
							case 3:
								service.SendMessage(4, account, 
										new MapEventReport(1, baseToEmail(id), typeToFolder(type), "", 4));
								// For flag 0 or 2, only the first attachment row is requested for
								// download.
								if(flag == 0 || flag == 2) {
									Cursor attres = getAttachmentInfo(id);
									if(attres != null) {
										if(attres.moveToNext()) {
											int handle = attres.getInt(attres.getColumnIndex("_id"));
											forceAttachmentDownload(account, id, handle);
										}
										attres.close();
									} else Log.v("EmailObserver", "attachment cursor null");
								}
								break;
							}
							// The if above guards only the switch, so every new message is
							// buffered, even when no event was sent.
							msgBuf.put(id, new EmailInfo(box, flag));
					}
				}
				if(boxes != null)
					boxes.close();
			}
			result.close();
		} else
			return;
		// Set difference: buffered ids minus the ids seen in this scan, i.e. messages removed from
		// the provider.
		HashSet<Integer> tempset = new HashSet<Integer>();	
		tempset.addAll(msgBuf.keySet());
		tempset.removeAll(messages);
		for(int id : tempset) 
		{
			int box = msgBuf.get(id).box;
			int flag = msgBuf.get(id).flag;
			Cursor boxes = getMailboxInfo(box);
			
			// Defaults used when the mailbox row is gone: type 0 files the event under INBOX, and
			// account 1 receives it.
			int type = 0;
			int account = 1;
			
			if(boxes != null && boxes.moveToNext()) {
				type = boxes.getInt(boxes.getColumnIndex("type"));
				account = boxes.getInt(boxes.getColumnIndex("accountKey"));
			}
			if(boxes != null)
				boxes.close();
			// Removed before reporting, so each vanished id is reported at most once.
			msgBuf.remove(id);
			
			boolean exist = EmailMessageFolder.checkHandles(baseToEmail(id));
			// Type 6 is skipped because the move into that mailbox already sent MessageDeleted.
			if(flag != 3 && !exist)
				if(type != 6)
					service.SendMessage(4, account, 
						new MapEventReport(8, baseToEmail(id), typeToFolder(type), "", 4)); 
		}
		return;
	}	
	
	@Override
	public void onChange(boolean selfChange) {
		// Holding sync for the whole scan means that scans never overlap and that lockObserver
		// waits for a running scan to finish.
		synchronized(sync) {
			if(lock == false)
				checkMessages();
		}
	}

	/**
	 * Seeds msgBuf from the provider, so stored messages raise no events, then watches the
	 * message table.
	 */
	EmailObserver(MessageNotificationService service) {
		// With a null handler, onChange is not posted to a looper but runs on the thread the
		// framework delivers the change on.
		super(null);
		this.service = service;
		content = service.getContentResolver();
		msgBuf = new HashMap<Integer, EmailInfo>();
		Cursor result = getInfo();
		if(result != null) {
			while (result.moveToNext())
				msgBuf.put(result.getInt(result.getColumnIndex("_id")), new EmailInfo(
						result.getInt(result.getColumnIndex("mailboxKey")), result.getInt(result.getColumnIndex("flagLoaded"))));
			result.close();
		}
		content.registerContentObserver(Uri.parse("content://com.android.email.provider/message"), true, this);
	}
}
