/*
 * Detects SMS inserts, folder moves and deletions by comparing the SMS provider with an in-memory
 * snapshot, and reports each one as a MapEventReport through service.SendMessage. The constructor
 * seeds the snapshot and then registers for changes. Each provider notification or CONTENT_CHANGED
 * broadcast runs onChange, which calls checkMessages unless the shared lock is set. checkMessages
 * reads every row and compares its type with the remembered one. It then treats remembered ids
 * missing from the query as deleted.
 */
package com.samsung.map;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SmsObserver extends ContentObserver {
	/**
	 * Shared by all instances. While it is true, onChange skips checking; changes made meanwhile
	 * are still found on the next unlocked check, because the snapshot keeps the old state.
	 */
	private static boolean lock= false;
	private static Object sync = new Object();

	private ContentResolver content=null;
	private MessageNotificationService service=null;
	/**
	 * Keyed by provider row id, holding the type and proto last seen for each message.
	 */
	private Map<Integer, SmsInfo> msgBuf;
	SimFullReceiver simFullReceiver;
	IntentFilter intentFilter;

	public SmsObserver(MessageHandler handler, MessageNotificationService service) {
		super(handler);
		this.service = service;
		this.content = service.getContentResolver ();
		this.msgBuf = new HashMap<Integer, SmsInfo>();
		// Seeding the snapshot before registering means messages already stored never raise
		// new-message events.
		Cursor tmpcr = getInfo();

		if (tmpcr != null) {
			try {
				while (tmpcr.moveToNext()) {
					msgBuf.put(tmpcr.getInt(tmpcr.getColumnIndex(BaseColumns._ID)), new SmsInfo(tmpcr.getInt(tmpcr.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE)), (TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)? 2 : 1));
				}
			} catch (IllegalStateException e) {
			} finally {
				if (tmpcr != null) tmpcr.close();
			}
		}
		Uri uri = Uri.parse("content://mms-sms/");
		content.registerContentObserver (uri, true, this);

        simFullReceiver = new SimFullReceiver();
		intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SIM_FULL_ACTION);
		intentFilter.addAction("android.intent.action.CONTENT_CHANGED");
        service.registerReceiver(simFullReceiver, intentFilter);
	}

	static void lockObserver() {
		// Taking sync waits for any running onChange check to finish before the flag changes.
		synchronized(sync) {
			lock = true;
		}
	}

	static void unlockObserver() {
		synchronized(sync) {
			lock = false;
		}
	}

	private Cursor getInfo() {
		Cursor cr = null;
		try {
			cr = content.query(Telephony.Sms.CONTENT_URI, null, null, null, null);
		} catch(Exception e) {
			Log.e("SmsObserver", "Exeption = "+e.toString());
			cr = null;
		}
		return cr;
	}

	private String typeToFolder (int type) {
		String result = "TELECOM/MSG/";
		switch (type) {
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
			result += "OUTBOX";
			break;
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
			result += "SENT";
			break;
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
			result += "DRAFT";
			break;
		case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
			result += "INBOX";
			break;
		default:
			result += "OTHER";
		}
		return result;
	}

	int baseToSms(int id) {
		// Shifts the row id left four bits, so id 5 gives 80; every event and checkHandles call
		// uses this value, never the raw id.
		return id << 4;
	}

	public void checkMessages() {
		HashSet<Integer> msgIDs = new HashSet<Integer>();
		Cursor tmpcr = getInfo();

		if (tmpcr != null) {
			try {
				while (tmpcr.moveToNext()) {
					int id = tmpcr.getInt(tmpcr.getColumnIndex(BaseColumns._ID));
					int type = tmpcr.getInt(tmpcr.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE));
					// Taken from the current phone type, not from the row: 2 on CDMA, otherwise 1.
					int proto = (TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)? 2 : 1;
					msgIDs.add(id);

					if (!msgBuf.containsKey(id)) {
						// When checkHandles returns true no event is sent, yet the id is still
						// recorded below, so it is not reported as new later.
						boolean result = MmsSmsMessageFolder.checkHandles(baseToSms(id));

						if(!result)
							if ((type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) || (type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT)) {
								// new message event
								service.SendMessage ( 3, 0, new MapEventReport(1, baseToSms(id), typeToFolder(type), "", proto));
							}
						msgBuf.put(id, new SmsInfo (type, proto));
					} else {
						int oldtype = msgBuf.get(id).type;
						// Only a change of type matters. Because typeToFolder maps OUTBOX, FAILED
						// and QUEUED to one folder, a move from OUTBOX to QUEUED still sends a
						// shift event naming TELECOM/MSG/OUTBOX as both folders.
						if (oldtype != type) {
							switch(type) {
							case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
								// sending success event
								service.SendMessage ( 3, 0, new MapEventReport(3, baseToSms(id), typeToFolder(type), "", proto));
								break;
							case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
								// sending failure event
								service.SendMessage ( 3, 0, new MapEventReport(5, baseToSms(id), typeToFolder(type), "", proto));
								break;
							default:
								// A message leaving QUEUED for any type other than SENT or FAILED,
								// such as OUTBOX, is recorded without an event.
								if (oldtype != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED) {
									// message shift event
									service.SendMessage ( 3, 0, new MapEventReport(9, baseToSms(id), typeToFolder(type), typeToFolder(oldtype), proto));
								}
							}
							msgBuf.put(id, new SmsInfo (type, proto));
						}
					}
				}
			} catch (IllegalStateException e) {
				return;
			} finally {
				if (tmpcr != null) tmpcr.close();
			}
		} else {
			// Without a complete read of the rows, nothing can be told deleted.
			return;
		}
		// Remembered ids that the query no longer returns are the deleted ones; a snapshot of
		// {1,2,3} minus current {1,3} leaves {2}.
		HashSet<Integer> tempset = new HashSet<Integer> ();
		tempset.addAll(msgBuf.keySet());
		tempset.removeAll(msgIDs);

		for (Integer id : tempset) {
			// The stored type gives the folder the message was deleted from, since its row no
			// longer exists.
			SmsInfo tmp = msgBuf.get(id);
			msgBuf.remove(id);
			boolean result = MmsSmsMessageFolder.checkHandles(baseToSms(id));

			if(!result)
				// message deleted event
				service.SendMessage ( 3, 0, new MapEventReport(8, baseToSms(id), typeToFolder(tmp.type), "", tmp.proto));
		}
	}

	@Override
	public void onChange(boolean self) {
		// Holding sync for the whole check serialises overlapping notifications and blocks
		// lockObserver until the check ends.
		synchronized(sync) {
			if (!lock) checkMessages();
		}
	}

	private class SimFullReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the SIM-full branch needs the device_provisioned setting to be 1; the
			// CONTENT_CHANGED test below always runs.
			if (Settings.Secure.getInt(context.getContentResolver(), "device_provisioned", 0) == 1)
                if (Telephony.Sms.Intents.SIM_FULL_ACTION.equals(intent.getAction())) {
                    // memory full event
                    service.SendMessage ( 3, 0, new MapEventReport(6, 0, "", "", 1));
                }
			if ("android.intent.action.CONTENT_CHANGED".equals(intent.getAction()))
				onChange(true);
		}
	}
}
