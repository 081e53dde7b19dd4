/*
 * Serves message-access requests against the phone's SMS and MMS stores: it lists the messages of
 * a folder, returns one message as a bMessage, changes read or deleted status, and stores or sends
 * pushed SMS. A listing runs the SMS query and then the MMS query into one MessagesListingBuilder,
 * using paging and filter values that getMessageListing writes into public fields first. Handles
 * join a provider row id with a type through baseToMapID, and GetMessage and SetStatus split them
 * again with getMsgType and mapIdToBase, where type 8 selects the MMS paths. A deletion keeps a
 * snapshot in deletedMessages for the deleted folder, and each deleted or pushed handle is
 * recorded in the shared static smsMmsHandles list, which checkHandles consumes.
 */
package com.samsung.map;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.CdmaSmsAddress;
import com.android.internal.telephony.cdma.sms.SmsEnvelope;
import com.samsung.map.bmessage.BMessage;
import com.samsung.map.bmessage.BMessageContent;
import com.samsung.map.bmessage.BMessageProperty;
import com.samsung.map.bmessage.VCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.obex.ResponseCodes;

public class MmsSmsMessageFolder extends MessageFolder {
	/**
	 * Resolver for the SMS, MMS and contacts providers; every query and write here goes through
	 * it. pushSmsMessage declares a local of the same name, which is why it writes this.content
	 * there.
	 */
	private ContentResolver content = null;
	/**
	 * Sent-status intent of the latest outbox push; each push to the outbox overwrites it just
	 * before the send call reads it.
	 */
	private PendingIntent sentPI = null;
	/**
	 * Local identity used for the phone's side of listing entries and vCards; both stay null if
	 * the constructor gets no TelephonyManager.
	 */
	private String mLocalPhoneName = null;
	private String mLocalPhoneNumber = null;
	/**
	 * Snapshots of messages removed through SetStatus, listed when the requested folder's name
	 * starts with "deleted"; entries are only ever added.
	 */
	private ArrayList<DeletedSmsMms> deletedMessages;
	/**
	 * Static, so all instances share it, yet each constructor replaces it with a new empty list.
	 * SetStatus deletions and pushSmsMessage add handles, and each checkHandles call removes one
	 * match.
	 */
	private static ArrayList<Integer> smsMmsHandles;
	/**
	 * Optional caller-owned builder; when set, getMessageListing fills it instead of a fresh one
	 * and leaves the response's listing text null.
	 */
	private MessagesListingBuilder messagesListingBuilder = null;
	/**
	 * Paging and filter values copied from the current getMessageListing call and read by both
	 * listing helpers, so they must be set before those helpers run.
	 */
	public int mListStartOffset;
	public int mMaxListCount;
	public String mFilterRecipient;
	public String mFilterOriginator;
	private static final String TAG = "MmsSmsMessageFolder";

	public MmsSmsMessageFolder(Context c) {
		content = c.getContentResolver();
		deletedMessages = new ArrayList<DeletedSmsMms>();
		smsMmsHandles = new ArrayList<Integer>();
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			mLocalPhoneName = tm.getLine1AlphaTag();
			mLocalPhoneNumber = tm.getLine1Number();
			// With an empty alpha tag the Bluetooth adapter name is used; without an adapter the
			// name stays empty or null and only a warning is logged.
			if (TextUtils.isEmpty(mLocalPhoneName)) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					mLocalPhoneName = adapter.getName();
				} else {
					Log.w(TAG,"device does not have BT or device is not ready");
				}
			}

			// An empty line-1 number is replaced by the defaultnumber resource, so listings and
			// vCards still carry a number.
			if (TextUtils.isEmpty(mLocalPhoneNumber)) {
				mLocalPhoneNumber = c.getString(R.string.defaultnumber);
			}
		}
	}

	@Override
	public void setContext(Context c) {
		context = c;
	}

	/**
	 * Decides whether an SMS row's type belongs to the folder id: -4 takes inbox rows, -6 sent, -8
	 * draft, and -5 takes outbox, queued and failed rows alike. Any other id, -7 included, matches
	 * nothing, so the SMS listing for it stays empty.
	 */
	boolean checkSmsFolder(int type, FolderEntry fe) {
		boolean ret = true;
		switch (fe.getId()) {
		case -4:
			if (type != Sms.MESSAGE_TYPE_INBOX)
				ret = false;
			break;
		case -6:
			if (type != Sms.MESSAGE_TYPE_SENT)
				ret = false;
			break;
		case -8:
			if (type != Sms.MESSAGE_TYPE_DRAFT)
				ret = false;
			break;
		case -5:
			if (type != Sms.MESSAGE_TYPE_OUTBOX && type != Sms.MESSAGE_TYPE_QUEUED && type != Sms.MESSAGE_TYPE_FAILED)
				ret = false;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Maps a folder id to the provider's SMS type used in the listing query and by PushMessage. -6
	 * gives MESSAGE_TYPE_SENT, -7 gives -1, and an id outside the switch such as -9 comes back
	 * unchanged; PushMessage refuses a negative result.
	 */
	int getSmsFolderID(FolderEntry fe) {
		int ret;
		ret = fe.getId();
		switch (ret) {
		case -4:
			return Sms.MESSAGE_TYPE_INBOX;
		case -6:
			return Sms.MESSAGE_TYPE_SENT;
		case -8:
			return Sms.MESSAGE_TYPE_DRAFT;
		case -5:
			return Sms.MESSAGE_TYPE_OUTBOX;
		case -7:
			ret = -1;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Same mapping onto the MMS message-box numbers, used in getMmsMessageListing's selection and
	 * in PushMessage's folder check.
	 */
	int getMmsFolderID(FolderEntry fe) {
		int ret;
		ret = fe.getId();
		switch (ret) {
		case -4:
			return Mms.MESSAGE_BOX_INBOX;
		case -6:
			return Mms.MESSAGE_BOX_SENT;
		case -8:
			return Mms.MESSAGE_BOX_DRAFTS;
		case -5:
			return Mms.MESSAGE_BOX_OUTBOX;
		case -7:
			ret = -1;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Tests whether the handle was recorded here and consumes it: the first equal entry is removed
	 * and true returned, so a handle added twice answers true twice. The loop breaks right after
	 * the removal, so the iterator is not advanced over the changed list. A null list or no match
	 * gives false.
	 */
	static boolean checkHandles(Integer handle) {
		boolean ret = false;
		if (smsMmsHandles != null) {
			Iterator<Integer> i = smsMmsHandles.iterator();
			Integer h;
			while (i.hasNext()) {
				h = i.next();
				if (handle.equals(h)) {
					smsMmsHandles.remove(smsMmsHandles.indexOf(h));
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Queries SMS rows of the folder's type and adds each row that also passes checkSmsFolder to
	 * mlb, returning how many the builder accepted. With a nonzero mMaxListCount it starts
	 * mListStartOffset rows past the first and stops once the count reaches the maximum; with zero
	 * every row is offered, so the count can serve as the listing size.
	 */
	int getSmsMessageListing(FolderEntry Folder, MessagesListingBuilder mlb) {
		String sms_where;
		String sms_groupby;
		Cursor cursor;
		int count = 0, msg_id, type;

		sms_where = "Sms.TYPE = " + getSmsFolderID(Folder);
		sms_groupby = null;
		cursor = content.query(Sms.CONTENT_URI, null, sms_where, null,
				sms_groupby);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Paging example: 10 rows, offset 3 and maximum 5 start at the fourth row,
					// because move is relative to the first row where moveToFirst left the cursor,
					// and stop after five accepted entries; an offset of 10 or more returns 0 at
					// once.
					if (mMaxListCount != 0) {
						if (cursor.getCount() <= mListStartOffset) {
							return 0;
						}
						if (mListStartOffset > 0) {
							if (cursor.move(mListStartOffset) == false) {
								return 0;
							}
						}
					}
					do {
						msg_id = cursor.getInt(cursor.getColumnIndex("_id"));
						type = cursor.getInt(cursor.getColumnIndex("type"));
						if (checkSmsFolder(type, Folder)) {
							String subject, address, name = null;
							Date DateTime;
							String sender_name, sender_addressing;
							String recipient_name, recipient_addressing;
							boolean protect, read, sent, priority;
							int size, attachment_size, reception_status;

							subject = cursor.getString(cursor
									.getColumnIndex("subject"));
							DateTime = new Date(cursor.getLong(cursor
									.getColumnIndex("date")));

							address = cursor.getString(cursor
									.getColumnIndex("address"));
							// The contact lookup runs when paging or when a recipient or
							// originator filter remains after wildcard removal; a plain size
							// request with no filters lists the entry without a name. Both filter
							// fields must be non-null here, as getMessageListing sets them.
							if ((mMaxListCount != 0)
									|| ((mMaxListCount == 0)
											&& (!mFilterRecipient.equals("") || !mFilterOriginator.equals("")))) {
							    String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
							    // The address is URL-encoded into the phone-lookup filter path,
							    // and only the first matching contact's display name is used.
							    Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
							    Cursor phones = content.query(contactUri,
							        projection,                 // the columns to retrieve
							        null,                       // the selection 
							        null,                       // the args to pass to selection
							        null);                      // the sort order

								try {
									if (phones != null) {
										if (phones.moveToFirst()) {
											name = phones.getString(phones
													.getColumnIndex(PhoneLookup.DISPLAY_NAME));
										}
									}
								} catch (IllegalStateException e) {
									// the message is listed without a contact name
								} finally {
									if (phones != null)
										phones.close();
								}
							}
							// Only the inbox (-4) treats the stored address as the sender; in
							// every other folder the local phone is the sender and the stored
							// address the recipient.
							if (Folder.getId() == -4) {
								sender_name = name;
								sender_addressing = address;
								recipient_name = mLocalPhoneName;
								recipient_addressing = mLocalPhoneNumber;
							} else {
								sender_name = mLocalPhoneName;
								sender_addressing = mLocalPhoneNumber;
								recipient_name = name;
								recipient_addressing = address;
							}
							protect = false;
							sent = (Folder.getId() == -6) ? true : false;
							read = (cursor.getInt(cursor.getColumnIndex("read")) != 0) ? true
									: false;
							priority = false;
							attachment_size = 0;
							reception_status = 0;
							// The listing type follows the device's current phone type rather than
							// anything stored in the row: CDMA gives 2, anything else 1, and the
							// same value goes into the handle through baseToMapID.
							int activePhone = TelephonyManager.getDefault().getPhoneType();
							if (activePhone == TelephonyManager.PHONE_TYPE_CDMA) {
								type = 2;
							} else {
								type = 1;
							}
							msg_id = baseToMapID(msg_id, type);
							// Size is the body's length in characters, not in bytes.
							size = cursor.getString(
									cursor.getColumnIndex("body")).length();
							// count rises only when the builder accepts the entry, so entries it
							// filters out do not use up mMaxListCount.
							if (mlb.addMessage(msg_id, subject, DateTime,
									sender_name, sender_addressing, null,
									recipient_name, recipient_addressing, type,
									size, true, reception_status,
									attachment_size, priority, read, sent,
									protect))
								count++;
						}
					} while (cursor.moveToNext()
							&& ((mMaxListCount > count) || (mMaxListCount == 0)));
				}
			}
		} catch (IllegalStateException e) {
			// A cursor failure ends the listing with the entries added so far; finally still
			// closes the cursor.
			return count;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Copies the single SMS row at uri into msg as a listing entry; SetStatus calls it before
	 * deleting the row so the deleted folder can still show it. Unlike the live listing, the
	 * direction comes from the row's own type and the contact name from an exact number match in
	 * the phone table.
	 */
	void buildDeletedSMS(Uri uri, DeletedSmsMms msg) {
		Cursor cursor = content.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int msg_id, type;
					String subject, address, name = null;
					Date DateTime;
					String sender_name, sender_addressing;
					String recipient_name, recipient_addressing;
					boolean protect, read, sent, priority;
					int size, attachment_size, reception_status;

					// The local phone is not used here, so the side not filled from the row keeps
					// a null name and addressing, except that recipient addressing starts as an
					// empty string.
					sender_name = sender_addressing = null;
					recipient_name = null;
					recipient_addressing = "";
					msg_id = cursor.getInt(cursor.getColumnIndex("_id"));
					subject = cursor.getString(cursor.getColumnIndex("subject"));
					DateTime = new Date(cursor.getLong(cursor
							.getColumnIndex("date")));
					address = cursor.getString(cursor.getColumnIndex("address"));
					name = null;
					// The match is exact on Phone.NUMBER, so a contact number stored in a
					// different format finds nothing.
					Cursor phones = content.query(Phone.CONTENT_URI,
							new String[] { Phone.NUMBER,
									Phone.DISPLAY_NAME }, Phone.NUMBER + " = ?",
							new String[] { address }, null);
					try {
						if (phones != null) {
							while (phones.moveToNext()) {
								if (name == "" || name == null) {
									name = phones.getString(phones
											.getColumnIndex(Phone.DISPLAY_NAME));
								}
							}
						}
					} catch (IllegalStateException e) {
						// keep the name found so far
					} finally {
						if (phones != null)
							phones.close();
					}
					type = cursor.getInt(cursor.getColumnIndex("type"));
					// Inbox rows fill the sender side; any other type fills the recipient side.
					if (type == Sms.MESSAGE_TYPE_INBOX) {
						sender_name = name;
						sender_addressing = address;
					} else {
						recipient_name = name;
						recipient_addressing = address;
					}
					protect = false;
					sent = (type == Sms.MESSAGE_TYPE_SENT) ? true : false;
					read = (cursor.getInt(cursor.getColumnIndex("read")) != 0) ? true
							: false;
					priority = false;
					attachment_size = 0;
					reception_status = 0;
					// As in the live listing, type 2 or 1 follows the device's current phone type.
					int activePhone = TelephonyManager.getDefault().getPhoneType();
					if (activePhone == TelephonyManager.PHONE_TYPE_CDMA) {
						type = 2;
					} else {
						type = 1;
					}
					msg_id = baseToMapID(msg_id, type);
					size = cursor.getString(cursor.getColumnIndex("body"))
							.length();
					msg.add(msg_id, subject, DateTime, sender_name,
							sender_addressing, null, recipient_name,
							recipient_addressing, type, size, true,
							reception_status, attachment_size, priority, read,
							sent, protect);
				}
			} catch (IllegalStateException e) {
				return;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Builds the deleted-folder snapshot of one MMS row: addresses from its addr table, flags from
	 * the row, text and protection from its parts, then adds it to msg with type 8. A row without
	 * a content type adds nothing.
	 */
	void buildDeletedMMS(Uri uri, DeletedSmsMms msg) {
		Cursor cursor = content.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int msg_id, type;
					String subject, address, name, content_type;
					Date DateTime;
					String sender_name, sender_addressing;
					String recipient_name, recipient_addressing;
					boolean protect, read, sent, priority, text;
					int size, attachment_size, reception_status;
					Cursor parts, phones;

					msg_id = cursor.getInt(cursor.getColumnIndex("_id"));
					subject = cursor.getString(cursor.getColumnIndex("sub"));
					DateTime = new Date(cursor.getLong(cursor
							.getColumnIndex("date")) * 1000);
					sender_name = null;
					sender_addressing = null;
					recipient_name = null;
					recipient_addressing = null;

					Uri addrUri = Uri.parse("content://mms/" + msg_id
							+ "/addr");
					Cursor addrCursor = content.query(addrUri, new String[] {
							Mms.Addr.TYPE, Mms.Addr.ADDRESS }, null, null,
							null);
					try {
						if (addrCursor != null) {
							if (addrCursor.moveToFirst()) {
								int col_type = addrCursor
										.getColumnIndex(Mms.Addr.TYPE);
								int col_address = addrCursor
										.getColumnIndex(Mms.Addr.ADDRESS);
								do {
									type = addrCursor.getInt(col_type);
									address = addrCursor.getString(col_address);
									// Each address starts with an empty name, so a number without
									// a contact gives an empty string rather than null.
									name = "";
									// The placeholder token, and anything that is neither a phone
									// number nor an e-mail address, is cleared to empty; only
									// phone numbers then get a contact lookup.
									if (address
											.equals("insert-address-token")) {
										address = "";
									}
									if (!Mms.isPhoneNumber(address)
											&& !Mms.isEmailAddress(address)) {
										address = "";
									}
									if (address.length() > 0
											&& Mms.isPhoneNumber(address)) {
										phones = content
												.query(Phone.CONTENT_URI,
														new String[] {
																Phone.NUMBER,
																Phone.DISPLAY_NAME },
														Phone.NUMBER
																+ " = ?",
														new String[] { address }, null);
										try {
											if (phones != null) {
												while (phones.moveToNext()) {
													if (name == ""
															|| name == null) {
														name = phones
																.getString(phones
																		.getColumnIndex(Phone.DISPLAY_NAME));
													}
												}
											}
										} catch (IllegalStateException e) {
											// keep the name found so far
										} finally {
											if (phones != null)
												phones.close();
										}
									}
									// Type 137 rows fill the sender and 151 rows the recipient;
									// other types are ignored, and a later row of the same type
									// overwrites an earlier one, so with several recipients only
									// the last is kept.
									switch (type) {
									case 137: // from
										sender_addressing = address;
										sender_name = name;
										break;
									case 151: // to
										recipient_addressing = address;
										recipient_name = name;
										break;
									}
								} while (addrCursor.moveToNext());
							}
						}
					} catch (IllegalStateException e) {
						// keep the addresses read so far
					} finally {
						if (addrCursor != null)
							addrCursor.close();
					}
					protect = false;
					text = false;
					// Here sent comes from the row's own message box, whereas the live listing
					// takes it from the folder id.
					sent = (cursor.getInt(cursor
							.getColumnIndex(Mms.MESSAGE_BOX)) == Mms.MESSAGE_BOX_SENT) ? true
							: false;
					read = (cursor.getInt(cursor
							.getColumnIndex(Mms.READ_STATUS)) != 0) ? true
							: false;
					priority = (cursor.getInt(cursor.getColumnIndex(Mms.PRIORITY)) == 0x82) ? true
							: false;
					attachment_size = 0;
					reception_status = 0;
					// Size is the provider's stored message size, unlike SMS where the body length
					// is used.
					size = cursor.getInt(cursor.getColumnIndex(Mms.MESSAGE_SIZE));
					
					content_type = cursor.getString(cursor.getColumnIndex(Mms.CONTENT_TYPE));
					// A null content type ends the method here without adding an entry.
					if (content_type != null) {
					    parts = content.query(Uri.parse("content://mms/" + msg_id
						    	+ "/part"), new String[] {"ct", Mms.Part._DATA}, null, null,
							    null);
					    try {
						    // text is true for a text/plain message, or for a multipart one where
						    // some part has type text/plain, the scan stopping at the first such
						    // part; any other content type gives false.
						    if (content_type.equals("text/plain")){
						    	text = true;
						    } else {
						    	text = false;
						        if (content_type.contains("multipart")) {
							        if ((parts != null) && parts.moveToFirst()) {
							    	    int ct_column = parts.getColumnIndex("ct");
							    	    do {
							    	    	text = parts.getString(ct_column).equals("text/plain");
							    	    } while (parts.moveToNext() && (!text));
							        }
						        }
						    }
				            // A second pass over the same parts collects every non-null data path;
				            // the loop counts rows instead of testing moveToNext, so it reads
				            // getCount rows starting from the first.
				            if ((parts != null) && (parts.moveToFirst())) {
				        	    int parts_count = parts.getCount();
				        	    ArrayList<String> datas;
						        int data_col = parts.getColumnIndex(Mms.Part._DATA);
						        datas = new ArrayList<String>();
						    
						        for (int d = 0; d < parts_count; d++) {
							        if (parts.getString(data_col) != null) {
							    	    datas.add(parts.getString(data_col));
							        }
							        parts.moveToNext();
						        }
						        if (datas.size() > 0) {
							        for (String dat : datas) {
	                                    // Each path is looked up in the MMS DRM table; the first
	                                    // path with a matching row marks the message protected and
	                                    // ends the search.
	                                    Cursor drm = content.query(Uri.parse("content://mms/drm/"), null, Mms.Part._DATA + "=?", 
		                                    new String[]{dat}, null);
	                                    try {
											if (drm != null && drm.getCount() > 0) {
								            	protect = true;
												break;
											}
	        							} catch (IllegalStateException e) {
	        					        } finally {
	        								if (drm != null)
	        									drm.close();
	        							}
							        }
						        }
				            }
					    } catch (IllegalStateException e) {
				        } finally {
							if (parts != null)
								parts.close();
				        }
					} else {
						cursor.close();
						return;
					}
					// Type 8 marks MMS in the handle, which GetMessage and SetStatus use to choose
					// the MMS paths.
					type = 8;
					msg_id = baseToMapID(msg_id, type);
					msg.add(msg_id, subject, DateTime, sender_name,
							sender_addressing, null, recipient_name,
							recipient_addressing, type, size, text,
							reception_status, attachment_size, priority, read,
							sent, protect);
				}
			} catch (IllegalStateException e) {
				return;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Lists MMS rows whose message box matches the folder, building each entry as buildDeletedMMS
	 * does, and returns how many the builder accepted. Unlike the SMS listing, mListStartOffset
	 * and mMaxListCount are not applied, so every row of the box is offered.
	 */
	int getMmsMessageListing(FolderEntry Folder, MessagesListingBuilder mlb) {
		ArrayList<String> datas;
		String mms_selection;
		Cursor parts, addrCursor, cursor;
		int count = 0, size, msg_id, type;

		mms_selection = Mms.MESSAGE_BOX + "=?";
		cursor = content.query(Mms.CONTENT_URI, null, mms_selection,
				new String[] { String.valueOf(getMmsFolderID(Folder)) }, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String subject, address, content_type;
					Date DateTime;
					String sender_name, sender_addressing;
					String recipient_name, recipient_addressing;
					boolean protect, read, sent, priority, text;
					int attachment_size, reception_status;

					do {
						msg_id = cursor.getInt(cursor.getColumnIndex("_id"));
						subject = cursor.getString(cursor.getColumnIndex("sub"));
						DateTime = new Date(cursor.getLong(cursor
								.getColumnIndex("date")) * 1000);
						sender_name = null;
						sender_addressing = null;
						recipient_name = null;
						recipient_addressing = null;

						Uri addrUri = Uri.parse("content://mms/" + msg_id
								+ "/addr");
						addrCursor = content.query(addrUri, new String[] {
								Mms.Addr.TYPE, Mms.Addr.ADDRESS }, null, null,
								null);
						try {
							if (addrCursor != null) {
								if (addrCursor.moveToFirst()) {
									int col_type = addrCursor
											.getColumnIndex(Mms.Addr.TYPE);
									int col_address = addrCursor
											.getColumnIndex(Mms.Addr.ADDRESS);
									String name;
									do {
										type = addrCursor.getInt(col_type);
										address = addrCursor
												.getString(col_address);
										name = "";
										if (address
												.equals("insert-address-token")) {
											address = "";
										}
										if ((!Mms.isPhoneNumber(address))
												&& (!Mms.isEmailAddress(address))) {
											address = "";
										}
										if (address.length() > 0
												&& Mms.isPhoneNumber(address)) {
											Cursor phones = content
													.query(Phone.CONTENT_URI,
															new String[] {
																	Phone.NUMBER,
																	Phone.DISPLAY_NAME },
															Phone.NUMBER
																	+ " = ?",
															new String[] { address }, null);
											try {
												if (phones != null) {
													while (phones.moveToNext()) {
														if (name == ""
																|| name == null) {
															name = phones
																	.getString(phones
																			.getColumnIndex(Phone.DISPLAY_NAME));
														}
													}
												}
											} catch (IllegalStateException e) {
												// keep the name found so far
											} finally {
												if (phones != null)
													phones.close();
											}
										}
										switch (type) {
										case 137: // from
											sender_addressing = address;
											sender_name = name;
											break;
										case 151: // to
											recipient_addressing = address;
											recipient_name = name;
											break;
										}
									} while (addrCursor.moveToNext());
								}
							}
						} catch (IllegalStateException e) {
							// keep the addresses read so far
						} finally {
							if (addrCursor != null)
								addrCursor.close();
						}
						protect = false;
						text = false;
						// Here sent follows the folder: only -6 counts as sent.
						sent = (Folder.getId() == -6) ? true : false;
						read = (cursor.getInt(cursor
								.getColumnIndex(Mms.READ_STATUS)) != 0) ? true
								: false;
						priority = (cursor.getInt(cursor
								.getColumnIndex(Mms.PRIORITY)) == 0x82) ? true
								: false;
						attachment_size = 0;
						reception_status = 0;
						size = cursor.getInt(cursor
								.getColumnIndex(Mms.MESSAGE_SIZE));
						
						content_type = cursor.getString(cursor.getColumnIndex(Mms.CONTENT_TYPE));
						// Rows without a content type are skipped; continue inside a do-while
						// jumps to the moveToNext condition, so the loop goes on with the next
						// row.
						if (content_type != null) {
						    parts = content.query(Uri.parse("content://mms/" + msg_id
							    	+ "/part"), new String[] {"ct", Mms.Part._DATA}, null, null,
								    null);
						    try {
							    if (content_type.equals("text/plain")){
							    	text = true;
							    } else {
							    	text = false;
							        if (content_type.contains("multipart")) {
								        if ((parts != null) && parts.moveToFirst()) {
								    	    int ct_column = parts.getColumnIndex("ct");
								    	    do {
								    	    	text = parts.getString(ct_column).equals("text/plain");
								    	    } while (parts.moveToNext() && (!text));
								        }
							        }
							    }
					            if ((parts != null) && (parts.moveToFirst())) {
					        	    int parts_count = parts.getCount();
					        	    int data_col = parts.getColumnIndex(Mms.Part._DATA);
							        datas = new ArrayList<String>();
							    
							        for (int d = 0; d < parts_count; d++) {
								        if (parts.getString(data_col) != null) {
								    	    datas.add(parts.getString(data_col));
								        }
								        parts.moveToNext();
							        }
							        if (datas.size() > 0) {
								        for (String dat : datas) {
	        	                            Cursor drm = content.query(Uri.parse("content://mms/drm/"), null, Mms.Part._DATA + "=?", 
			                                    new String[]{dat}, null);
	        	                            try {
	        									if (drm != null && drm.getCount() > 0) {
									            	protect = true;
													break;
	        									}
    	        	                        } catch (IllegalStateException e) {
	               					        } finally {
    	            							if (drm != null)
    	            								drm.close();
	               							}
								        }
							        }
					            }
						    } catch (IllegalStateException e) {
					        } finally {
								if (parts != null)
									parts.close();
					        }
						} else {
							continue;
						}
						type = 8;
						msg_id = baseToMapID(msg_id, type);
						// Only accepted entries are counted; getMessageListing adds this count to
						// the SMS count when no maximum is set.
						if (mlb.addMessage(msg_id, subject, DateTime,
								sender_name, sender_addressing, null,
								recipient_name, recipient_addressing, type,
								size, text, reception_status, attachment_size,
								priority, read, sent, protect))
							count++;
					} while (cursor.moveToNext());
				}
			}
		} catch (IllegalStateException e) {
			return count;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * When set before getMessageListing, entries go into this caller-owned builder and the
	 * response carries no listing text.
	 */
	public void setMessagesListingBuilder(MessagesListingBuilder mlb) {
		messagesListingBuilder = mlb;
	}

	/**
	 * Resolves the folder under currentFolder, then lists either the deleted snapshots or the
	 * folder's SMS and MMS rows into one builder. An unknown folder gives NOT_FOUND; otherwise OK,
	 * with MessageListingSize set to the counted entries when MaxListCount is 0 or to the
	 * builder's size otherwise.
	 */
	@Override
	public MessageListingResponse getMessageListing(String folder,
			int MaxListCount, int ListStartOffset, int SubjectLength,
			int ParameterMask, int FilterMessageType,
			String FilterPeriodBegin, String FilterPeriodEnd,
			int FilterReadStatus, String FilterRecipient,
			String FilterOriginator, int FilterPriority) {
		MessageListingResponse mlr = new MessageListingResponse();
		MessagesListingBuilder mlb;
		int smscount, mmscount;
		mMaxListCount = MaxListCount;
		mListStartOffset = ListStartOffset;
		// Wildcards are removed before the helpers test the filters for emptiness: "*555*" becomes
		// "555" and "*" becomes empty, so a lone wildcard counts as no filter. The builder still
		// receives the raw filter strings.
		mFilterRecipient = FilterRecipient.replaceAll("\\*", "");
		mFilterOriginator = FilterOriginator.replaceAll("\\*", "");

		if (messagesListingBuilder == null) {
			mlb = new MessagesListingBuilder(MaxListCount, ListStartOffset,
					SubjectLength, ParameterMask, FilterMessageType,
					FilterPeriodBegin, FilterPeriodEnd, FilterReadStatus,
					FilterRecipient, FilterOriginator, FilterPriority);
		} else
			mlb = messagesListingBuilder;
		
		// check folder
		FolderEntry Folder = currentFolder.cd(folder);
		if (Folder == null) {
			mlr.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
			return mlr;
		}
		smscount = 0;
		mmscount = 0;
		
		String src = Folder.getName().toLowerCase();
		// The folder name is compared in lower case, so any name starting with "deleted" in any
		// case lists the snapshots, and all their accepted entries are counted in smscount.
		if (src.startsWith("deleted")) {
			Iterator<DeletedSmsMms> ite = deletedMessages.iterator();
			DeletedSmsMms msg;
			while (ite.hasNext()) {
				msg = ite.next();
				if (mlb.addMessage(msg.Handle, msg.subject, msg.DateTime,
						msg.senderName, msg.senderAddressing,
						msg.replaytoAddressing, msg.recipientName,
						msg.recipientAddressing, msg.type, msg.size, msg.text,
						msg.receptionStatus, msg.attachmentSize,
						msg.priority, msg.read, msg.sent, msg.protect))
					smscount++;
			}
		} else {
			// SMS entries are added before MMS entries, so all SMS come first in one listing, and
			// with paging only the SMS helper applies the offset and the maximum.
			smscount = getSmsMessageListing(Folder, mlb);
			mmscount = getMmsMessageListing(Folder, mlb);
		}
		if (MaxListCount == 0) {
			mlr.MessageListingSize = smscount + mmscount;
		} else {
			mlr.MessageListingSize = mlb.getSize();
		}
		// Only a builder made here is turned into text; a caller's builder is left for the caller
		// to render.
		if (messagesListingBuilder == null) {
			mlr.listing = mlb.toString();
		}
		mlr.status = ResponseCodes.OBEX_HTTP_OK;
		return mlr;
	}

	/**
	 * Reads one SMS row by id and returns it as a bMessage: folder path from the row type, vCards
	 * from the address and the local phone, and one body part whose form follows Charset. A
	 * missing row or a cursor failure gives NOT_FOUND.
	 */
	GetMessageResponse getSmsMessage(int MsgId,
			boolean Attachment, int Charset) {
		GetMessageResponse response = new GetMessageResponse();
		String folder;
		Cursor cursor;

		Uri uri = Uri.parse(Sms.CONTENT_URI + "/" + MsgId);
		cursor = content.query(uri, null, null, null, null);
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				folder = "TELECOM/MSG/";
				// A type outside these cases leaves the path as TELECOM/MSG/ with no folder name.
				switch (cursor.getInt(cursor.getColumnIndex("type"))) {
				case Sms.MESSAGE_TYPE_DRAFT:
				case -8:
					folder += "DRAFT";
					break;
				case Sms.MESSAGE_TYPE_SENT:
					folder += "SENT";
					break;
				case Sms.MESSAGE_TYPE_OUTBOX:
				case Sms.MESSAGE_TYPE_FAILED:
					folder += "OUTBOX";
					break;
				case Sms.MESSAGE_TYPE_INBOX:
					folder += "INBOX";
					break;
				}
				String address = cursor.getString(cursor.getColumnIndex("address"));
				String name = "";
				// Only a read value of exactly 1 counts as read here, while the listings treat any
				// nonzero value as read.
				boolean read_status= cursor.getInt(cursor.getColumnIndex("read")) == 1 ? true: false;
				int type;
				int activePhone = TelephonyManager.getDefault().getPhoneType();
				if (activePhone == TelephonyManager.PHONE_TYPE_CDMA) {
					type = 2;
				} else {
					type = 1;
				}
				bMessageBuilder mb = new bMessageBuilder(read_status, type, folder);
				// vCards are added only when the address is a phone number; otherwise the bMessage
				// carries no originator or recipient.
				if (Mms.isPhoneNumber(address)) {
				    String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
			        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
					Cursor phones = content.query(contactUri,
                            projection,                 // the columns to retrieve
                            null,                       // the selection
                            null,                       // the args to pass to selection
                            null);                      // the sort order
					try {
						if (phones != null) {
							if (phones.moveToFirst()) {
								name = phones.getString(phones
										.getColumnIndex(PhoneLookup.DISPLAY_NAME));
							}
						}
					} catch (IllegalStateException e) {
						// the message is sent without a contact name
					} finally {
						if (phones != null)
							phones.close();
					}
					// For inbox and sent rows the stored address goes into the originator vCard
					// and the local phone into the recipient vCard; for every other folder the two
					// swap.
					if (folder.equals("TELECOM/MSG/INBOX")
							|| folder.equals("TELECOM/MSG/SENT")) {
						mb.addRecipientVcard(mLocalPhoneName, mLocalPhoneNumber, null);
						mb.addOriginatorVcard(name, address, null);
					} else {
						mb.addOriginatorVcard(mLocalPhoneName, mLocalPhoneNumber,
								null);
						mb.addRecipientVcard(name, address, null);
					}
				}
				String msg_body = cursor.getString(cursor
						.getColumnIndex("body"));
				
				// Charset 1 sends the stored text as UTF-8. Charset 0 sends a native body: on GSM
				// a hex deliver PDU that getSMSDeliverPdu builds from the body, date and address,
				// on CDMA the plain text. Any other Charset adds no body part.
				if (Charset == 1) {
					mb.addBodyPart("", "UTF-8", "", msg_body);
				} else if (Charset == 0 && type == 1){
					String msgbody = getSMSDeliverPdu(msg_body, cursor
							.getString(cursor.getColumnIndex("date")), cursor
							.getString(cursor.getColumnIndex("address")));
					mb.addBodyPart("G-7BIT", "native", "", msgbody);
				} else if (Charset == 0 && type == 2) {
					mb.addBodyPart("C-UNICODE", "native", "", msg_body);
				}
				response.appendBytes(mb.toByteArray());
				response.status = ResponseCodes.OBEX_HTTP_OK;
			} else {
				response.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
			}
		} catch (IllegalStateException e) {
			response.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
		} catch (Throwable e) {
			// any other failure returns the response as built so far
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return response;
	}


	/**
	 * Builds an upper-case hex GSM deliver PDU for a stored SMS: a fixed prefix, the sender as
	 * length, type and packed digits, then 0000, a seven-octet timestamp, the body length, and
	 * user data copied from a submit PDU that SmsMessage encodes for the same text.
	 */
	private String getSMSDeliverPdu(String smsBody, String dateTime, String address){
		// dateTime is the row's date column in milliseconds as a decimal string; a non-numeric
		// value makes Long.valueOf throw.
		Time time = new Time();
		long msgTime = Long.valueOf(dateTime);
		time.set(msgTime);
		// The offset parsing below expects this string to end in a six-character signed offset
		// such as +05:30.
		String timeStr = time.format3339(false);
		String tempTimeStr = "";
		// Two digits each of year, month, day, hour, minute and second are cut from fixed
		// positions, giving twelve digits.
		tempTimeStr += timeStr.substring(2, 4);
		tempTimeStr += timeStr.substring(5, 7);
		tempTimeStr += timeStr.substring(8, 10);
		tempTimeStr += timeStr.substring(11, 13);
		tempTimeStr += timeStr.substring(14, 16);
		tempTimeStr += timeStr.substring(17, 19);
		String tZoneStr = timeStr.substring(timeStr.length() - 6);
		// The offset becomes quarter hours written as two decimal digits packed into one byte,
		// with 0x80 set for a negative offset. Example +05:30: 30/15 = 2, plus 5*4 = 20 gives 22,
		// stored as 0x22; -05:30 gives 0xA2.
		int tempInt = Integer.valueOf(tZoneStr.substring(tZoneStr.length() - 2));
		int tZone15offset = tempInt / 15;
		int tempInt2 = Integer.valueOf(tZoneStr.substring(tZoneStr.length() - 5, tZoneStr.length() - 3));
		tZone15offset += tempInt2 * 4;
		tZone15offset = (tZone15offset / 10) * 16 + tZone15offset % 10;
		int i;
		if (timeStr.charAt(timeStr.length() - 6) == '-'){
			tZone15offset = tZone15offset | 0x80;
		}
		String tZone15OffsetHexStr = "";
		// Zero-padding keeps the octet at two hex digits, so 0x08 becomes "08".
		if ((tZone15offset & 0xFF) < 0x10) {
			tZone15OffsetHexStr += "0";
		}
		tZone15OffsetHexStr += Integer.toHexString(tZone15offset);
		tempTimeStr += tZone15OffsetHexStr;
		String encodedTimeStr = "";
		// Each digit pair is swapped into semi-octet order, so "09" becomes "90".
		for (i = 0; i < tempTimeStr.length(); i += 2) {
			encodedTimeStr += tempTimeStr.substring(i + 1, i + 2);
			encodedTimeStr += tempTimeStr.substring(i, i + 1);
		}
		
		byte[] byteAddress = address.getBytes();
		String smsPdu = "0681000000000004";
		StringBuffer strbufAddress = new StringBuffer(address.length() + 1);
		// Only ASCII digits of the address are kept, so "+12-34" yields "1234".
		for (i = 0; i < address.length(); i++) {
			if (byteAddress[i] >= 0x30 && byteAddress[i] <= 0x39)
				strbufAddress.append(Integer.parseInt(address.substring(i,i+1)));
		}
		// The address length field counts digits, not octets.
		int addressLength = strbufAddress.length();
		String addressLengthStr = "";
		if ((addressLength & 0xFF) < 0x10) {
			addressLengthStr += "0";
		}
		addressLengthStr += Integer.toHexString(addressLength);
		smsPdu += addressLengthStr;
		String addressType = "81"; //Phone Number
		smsPdu += addressType;
		String strAddress = new String(strbufAddress);
		// The submit PDU is encoded for the digit-only address and the body, and only its packed
		// address and user data are reused.
		byte[] msg = SmsMessage.getSubmitPdu(null, strAddress, smsBody, false).encodedMessage; 
		int addLength, msgOffset, msgLength;
		StringBuffer strbufMessage;
		// Byte 2 of the encoded submit PDU is read as the destination digit count and rounded up
		// to even; the user data is taken to start at half that plus 7. Example: 11 digits round
		// to 12, so copying starts at byte 13 and runs to the end.
		addLength = msg[2];
		if ((addLength % 2) != 0) {
			addLength += 1;
		}
		msgOffset = (addLength / 2) + 7;
		msgLength = msg.length - msgOffset;
		strbufMessage = new StringBuffer(msgLength * 2);
		for (i = msgOffset; i < msgLength + msgOffset; i++) {
			if ((msg[i] & 0xFF) < 0x10) {
				strbufMessage.append("0");
			}
			strbufMessage.append(Long.toString(msg[i] & 0xff,16));
		}
		// The packed address octets are copied from byte 4, one octet per two digits rounded up:
		// 11 digits copy bytes 4 to 9.
		addLength = strAddress.length() / 2;
		if ((strAddress.length() % 2) != 0) {
			addLength += 1;
		}
		strbufAddress = new StringBuffer(msgLength * 2);
		for (i = 4; i < addLength + 4; i++) {
			if ((msg[i] & 0xFF) < 0x10) {
				strbufAddress.append("0");
			}
			strbufAddress.append(Long.toString(msg[i] & 0xff,16));
		}
		smsPdu += strbufAddress;
		smsPdu += "0000";
		smsPdu += encodedTimeStr;
		// The length field is the body's character count in hex, zero-padded below 16.
		int smsBodyLength = smsBody.length();
		String smsMessageTextLengthStr = "";
		if ((smsBodyLength & 0xFF) < 0x10) {
			smsMessageTextLengthStr += "0";
		}
		smsMessageTextLengthStr += Integer.toHexString(smsBodyLength);
		smsPdu += smsMessageTextLengthStr; 
		smsPdu += strbufMessage;
		smsPdu = smsPdu.toUpperCase();
		return smsPdu;
	}

	/**
	 * Builds an MMS bMessage: its addresses as vCards, then a MIME body of headers and each part
	 * after a boundary; part files are added only when Attachment is asked for.
	 */
	GetMessageResponse getMmsMessage(int MsgId,
			boolean Attachment, int Charset) {
		GetMessageResponse response = new GetMessageResponse();
		Cursor cursor = content.query(Uri.parse("content://mms/" + MsgId), null, null, null, null);
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				String folder = "TELECOM/MSG/";
				// A box outside these cases leaves the path without a folder name, as in
				// getSmsMessage.
				switch (cursor.getInt(cursor.getColumnIndex(Mms.MESSAGE_BOX))) {
				case Mms.MESSAGE_BOX_DRAFTS:
					folder += "DRAFT";
					break;
				case Mms.MESSAGE_BOX_SENT:
					folder += "SENT";
					break;
				case Mms.MESSAGE_BOX_OUTBOX:
					folder += "OUTBOX";
					break;
				case Mms.MESSAGE_BOX_INBOX:
					folder += "INBOX";
					break;
				}
				boolean read_status = cursor.getInt(cursor.getColumnIndex(Mms.READ_STATUS)) == 1;
				bMessageBuilder mb = new bMessageBuilder(read_status, 8, folder);
				// Both sides start as the local phone; an addr row of type 137 or 151 replaces
				// that side, name included, so a number without a contact leaves a null name
				// there.
				String from = mLocalPhoneNumber, to = mLocalPhoneNumber;
				String from_name = mLocalPhoneName, to_name = mLocalPhoneName;
				Cursor addr = content.query(Uri.parse("content://mms/" + MsgId + "/addr"),
						new String[] { Mms.Addr.TYPE, Mms.Addr.ADDRESS }, null, null, null);
				while (addr != null && addr.moveToNext()) {
					String address = addr.getString(addr.getColumnIndex(Mms.Addr.ADDRESS));
					// Addresses that are neither phone numbers nor e-mail addresses are skipped
					// and leave the local default in place.
					if (!Mms.isPhoneNumber(address) && !Mms.isEmailAddress(address))
						continue;
					String name = null;
					Cursor phones = content.query(Phone.CONTENT_URI,
							new String[] { Phone.NUMBER, Phone.DISPLAY_NAME },
							Phone.NUMBER + " = ?", new String[] { address }, null);
					// Only the first matching contact's display name is used; a lookup without
					// rows leaves the name null.
					if (phones != null) {
						if (phones.moveToFirst())
							name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
						phones.close();
					}
					switch (addr.getInt(addr.getColumnIndex(Mms.Addr.TYPE))) {
					case 137: // from
						from = address;
						from_name = name;
						break;
					case 151: // to
						to = address;
						to_name = name;
						break;
					}
				}
				if (addr != null)
					addr.close();
				// An e-mail address is passed as the third argument and a phone number as the
				// second, with null in the other slot.
				mb.addOriginatorVcard(from_name, Mms.isEmailAddress(from) ? null : from,
						Mms.isEmailAddress(from) ? from : null);
				mb.addRecipientVcard(to_name, Mms.isEmailAddress(to) ? null : to,
						Mms.isEmailAddress(to) ? to : null);

				// With id 42 the boundary line is "--_Part_42", the Content-Type parameter drops
				// the leading dashes to "_Part_42", and the closing line is "--_Part_42--".
				String boundary = "--_Part_" + MsgId;
				mb.addHeader("MIME-Version", "1.0");
				// The Date header holds only day, month and two-digit year, formatted in the
				// default locale from the seconds-based date column.
				mb.addHeader("Date", new SimpleDateFormat("d MMM yy").format(
						new Date(cursor.getLong(cursor.getColumnIndex("date")) * 1000)));
				mb.addHeader("Subject", cursor.getString(cursor.getColumnIndex(Mms.SUBJECT)));
				mb.addHeader("From", from);
				mb.addHeader("To", to);
				mb.addHeader("Content-Type", "multipart/mixed; boundary=\"" + boundary.substring(2) + "\"");
				Cursor parts = content.query(Uri.parse("content://mms/" + MsgId + "/part"), null, null, null, null);
				// Each part follows a boundary line and its own Content-Type header: text parts go
				// inline as UTF-8, file-backed parts only when Attachment is true and
				// writeAttachmentToBuffer succeeds with at least one byte. A part with neither
				// text nor data, or a skipped attachment, adds nothing, not even its boundary.
				while (parts != null && parts.moveToNext()) {
					String ct = parts.getString(parts.getColumnIndex("ct"));
					String text = parts.getString(parts.getColumnIndex("text"));
					String data = parts.getString(parts.getColumnIndex(Mms.Part._DATA));
					String header = boundary + "\r\nContent-Type: " + ct + "\r\n\r\n";
					if (text != null) {
						mb.addBodyPart("8BIT", "UTF-8", "", header + text);
					} else if (Attachment && data != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						if (writeAttachmentToBuffer(baos, data) && baos.size() > 0) {
							mb.addBodyPart("8BIT", "UTF-8", "", header);
							mb.addBodyPart(baos.toByteArray());
						}
					}
				}
				if (parts != null)
					parts.close();
				// The closing boundary is added even when no part was written.
				mb.addBodyPart("8BIT", "UTF-8", "", boundary + "--");
				response.appendBytes(mb.toByteArray());
				response.status = ResponseCodes.OBEX_HTTP_OK;
			} else {
				response.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
			}
		} catch (IllegalStateException e) {
			response.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return response;
	}

	/**
	 * Splits the handle with getMsgType and mapIdToBase: type 8 reads the MMS row, any other type
	 * the SMS row. Any FractionRequest other than -1 gets FractionDeliver set to 1 on the reply.
	 */
	@Override
	public GetMessageResponse GetMessage(int Handle, boolean Attachment,
			int Charset, int FractionRequest) {
		GetMessageResponse ret = new GetMessageResponse();
		int type = getMsgType(Handle);
		int base = mapIdToBase(Handle);
		if (type == 8) {
			ret = getMmsMessage(base, Attachment, Charset);
		} else
			ret = getSmsMessage(base, Attachment, Charset);
		if (FractionRequest != -1)
			ret.FractionDeliver = 1;
		return ret;
	}

	/**
	 * Bit 0 of StatusIndicator selects the action: clear writes bit 0 of StatusValue as the read
	 * flag; set deletes the message when StatusValue bit 0 is set and answers NOT_FOUND when it is
	 * clear. The message must exist first, and a failed or empty query answers NOT_FOUND.
	 */
	@Override
	public int SetStatus(int handle, int StatusIndicator, int StatusValue) {
		int ret, type, msg_id;
		ContentValues cv;
		
		type = getMsgType(handle);
		msg_id = mapIdToBase(handle);
		if (type == 8) {
			Cursor cursor = null;
	        // The MMS row's existence is checked with a full query whose cursor is closed straight
	        // away.
	        Uri uri = ContentUris.withAppendedId(Mms.CONTENT_URI, msg_id);
	        boolean closeOnError = false;
	        try {
	        	cursor = content.query(uri, null, null, null, null);
	        } catch (final Exception e) {
	            Log.e(TAG, "Exeption = " + e.toString());
	            if (closeOnError) {
	            	try {
	            		cursor.close();
	            		cursor = null;
	            	} catch (final Exception e3) {
	            		cursor = null;
	            	}
	            }
	        }
	        if (cursor == null) {
	            return ResponseCodes.OBEX_HTTP_NOT_FOUND;
	        }
	        if (cursor.moveToFirst()) {
	        	cursor.close();
	        } else {
	            cursor.close();
	        	return ResponseCodes.OBEX_HTTP_NOT_FOUND;
	        }
	        // bit 0 clear: read status, set: deleted status
            if ((StatusIndicator & 1) == 0) {
				cv = new ContentValues();
				cv.put(Mms.READ_STATUS, StatusValue & 1);
				content.update(uri, cv, null, null);
			} else {
				if ((StatusValue & 1) == 0) {
					return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				} else {
					// The snapshot has to come before the delete, because buildDeletedMMS reads
					// the row and its addr and part tables from the provider.
					DeletedSmsMms msg = new DeletedSmsMms();
					buildDeletedMMS(uri, msg);
					deletedMessages.add(msg);
					// The delete and the handle record sit between lockObserver and
					// unlockObserver, the same pairing pushSmsMessage uses around its inserts, and
					// the check-message broadcast follows the unlock.
					MmsObserver.lockObserver();
					content.delete(uri, null, null);
					smsMmsHandles.add(handle);
					MmsObserver.unlockObserver();
				    Intent intent = new Intent("com.samsung.map.intent.action.MNS_CHECKMSG");
				    context.sendBroadcast(intent);
				}
			}
	        ret = ResponseCodes.OBEX_HTTP_OK;
		} else {
			Cursor cursor = null;
	        Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, msg_id);
	        boolean closeOnError = false;
	        try {
	        	cursor = content.query(uri, null, null, null, null);
	        } catch (final Exception e) {
	            Log.e(TAG, "Exeption = " + e.toString());
	            if (closeOnError) {
	            	try {
	            		cursor.close();
	            		cursor = null;
	            	} catch (final Exception e3) {
	            		cursor = null;
	            	}
	            }
	        }
	        if (cursor == null) {
	        	Log.e("mmssmsmessagefolder", "null cursor");
	            return ResponseCodes.OBEX_HTTP_NOT_FOUND;
	        }
	        if (cursor.moveToFirst()) {
				// For a read update the URI is narrowed to the type-specific SMS URI for draft,
				// sent, outbox or inbox rows; the delete path, and any other row type, keeps the
				// generic SMS URI.
				if ((StatusIndicator & 1) == 0)
					switch (cursor.getInt(cursor.getColumnIndex("type"))) {
					case -8:
					case Sms.MESSAGE_TYPE_DRAFT:
						uri = ContentUris.withAppendedId(Sms.Draft.CONTENT_URI, msg_id);
						break;
					case Sms.MESSAGE_TYPE_SENT:
						uri = ContentUris.withAppendedId(Sms.Sent.CONTENT_URI, msg_id);
						break;
					case Sms.MESSAGE_TYPE_OUTBOX:
					case Sms.MESSAGE_TYPE_FAILED:
						uri = ContentUris.withAppendedId(Sms.Outbox.CONTENT_URI, msg_id);
						break;
					case Sms.MESSAGE_TYPE_INBOX:
						uri = ContentUris.withAppendedId(Sms.Inbox.CONTENT_URI, msg_id);
						break;
					}
	        } else {
	        	Log.e("mmssmsmessagefolder", "null rows");
	            cursor.close();
	        	return ResponseCodes.OBEX_HTTP_NOT_FOUND;
	        }
	        cursor.close();
	        if ((StatusIndicator & 1) == 0) {
				cv = new ContentValues();
				cv.put(Sms.READ, StatusValue& 1);
				content.update(uri, cv, null, null);
			} else {
				if ((StatusValue & 1) == 0) {
					return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				} else{
					DeletedSmsMms msg = new DeletedSmsMms();
					// buildDeletedSMS reads the row at the generic URI before the delete removes
					// it.
					buildDeletedSMS(uri, msg);
					deletedMessages.add(msg);
					SmsObserver.lockObserver();
					content.delete(uri, null, null);
					smsMmsHandles.add(handle);
					SmsObserver.unlockObserver();
				    Intent intent = new Intent("com.samsung.map.intent.action.MNS_CHECKMSG");
				    context.sendBroadcast(intent);
				}
			}
	        ret = ResponseCodes.OBEX_HTTP_OK;
		}
		return ret;
	}

	/**
	 * Finds the body content in up to three nested envelopes and turns it into SMS text fragments.
	 * Then, for each recipient, it inserts the joined text into the folder and, for the outbox,
	 * sends it with a one-shot receiver that marks the row sent or failed. Returns PRECON_FAILED
	 * when no content or no text results, otherwise OK with a handle built from the last inserted
	 * row id.
	 */
	public PushMessageResponse pushSmsMessage(String folder,
			boolean Transparent, boolean Retry, int Charset, BMessage msg) {
		PushMessageResponse response;
		ArrayList<String> messages = new ArrayList<String>();
		BMessageContent content = null;
		StringBuffer msgBody = new StringBuffer();

		// The first envelope level with content wins; a level with neither content nor a nested
		// envelope leaves content null, and a third level without content fails at once.
		if (msg.envelope.content != null)
			content = msg.envelope.content;
		else if (msg.envelope.envelope != null) {
			if (msg.envelope.envelope.content != null)
				content = msg.envelope.envelope.content;
			else if (msg.envelope.envelope.envelope != null) {
				if (msg.envelope.envelope.envelope.content != null)
					content = msg.envelope.envelope.envelope.content;
				else
					return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_PRECON_FAILED);
			}
		}
		if (content == null)
			return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_PRECON_FAILED);
		Uri uri;
		int messageId;

		try {
			// Because && binds tighter than ||, the text is used as given when the charset is
			// UTF-8, or when the encoding is 8BIT whatever the charset; fragmentText splits each
			// body into pieces that fit one SMS. Otherwise the bodies are joined and decoded as
			// one hex PDU.
			if (content.Properties.Charset != null
					&& content.Properties.Charset.equals("UTF-8")
					|| content.Properties.Encoding.equals("8BIT")) {
				for (String body : content.BodyContents) {
					messages.addAll(SmsMessage.fragmentText(body));
				}
			} else {
				for (String body : content.BodyContents) {
					if (!TextUtils.isEmpty(body))
						msgBody.append(body);
				}
				
				String msgDecodedStr = null;
				// The PDU is decoded according to the bMessage type, GSM through parseSubmitGSMPdu
				// and CDMA through parseSubmitCDMAPdu; a null result adds no text and is logged.
				if (msg.property.Type == BMessageProperty.TYPE_SMS_GSM_VALUE) {
					// GSM submit pdu
					msgDecodedStr = parseSubmitGSMPdu(hexStringToPdu(msgBody.toString()));
				} else if (msg.property.Type == BMessageProperty.TYPE_SMS_CDMA_VALUE) {
					// CDMA submit pdu
					msgDecodedStr = parseSubmitCDMAPdu(hexStringToPdu(msgBody.toString()));
				}
				if (msgDecodedStr != null) {
					messages.addAll(SmsMessage.fragmentText(msgDecodedStr));
				} else {
					Log.e(TAG, "Pdu invalid");
				}
			}
		} catch(Exception e) {
			// Any exception while extracting text is only printed; messages may then be empty,
			// which returns PRECON_FAILED below.
			e.printStackTrace();
		}
		String address, body;
		ContentValues cv;
		Date date;
		Intent intent;
		
		if (messages == null || messages.size() < 1)
			return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_PRECON_FAILED);
		// The lower-cased folder name is appended to Sms.CONTENT_URI, so an outbox push inserts
		// through Sms.CONTENT_URI plus "/outbox".
		uri = Uri.parse(Sms.CONTENT_URI + "/" + folder);
		// The lock spans every insert and send in the loop and is released only after the handle
		// is recorded.
		SmsObserver.lockObserver();
		messageId = -1;
		// Every recipient gets the same text: the fragments are joined into one body for the
		// stored row, while sending uses the fragment list.
		for (VCard recipient : msg.envelope.recipients) {
			address = recipient.Tel;
			if (messages.size() < 1)
				break;
			StringBuffer text = new StringBuffer();
			for (String line : messages) {
				text.append(line);
			}
			body = text.toString();
			// a recipient given by name is resolved to a number from the contacts
			if (address != null && !Mms.isPhoneNumber(address)) {
				// The lookup is by exact display name and takes the first matching row's number;
				// if no contact matches, the name itself is stored as the address.
				Cursor phones = this.content.query(
						Phone.CONTENT_URI, new String[] {
								Phone.NUMBER, Phone.DISPLAY_NAME },
						Phone.DISPLAY_NAME + " = ?", new String[] { address }, null);
				try {
					if (phones != null) {
						if (phones.moveToFirst()) {
							do {
								address = phones.getString(phones
										.getColumnIndex(Phone.NUMBER));
							} while (phones.moveToNext()
									&& (address == "" || address == null));
						}
					}
				} catch (IllegalStateException e) {
				} finally {
					if (phones != null)
						phones.close();
				}
			}

			cv = new ContentValues();
			date = new Date();
			cv.put(Sms.DATE, date.getTime());
			cv.put(Sms.ADDRESS, address);
			// Type is set only for folder names starting with outbox, inbox or drafts; any other
			// folder inserts the row without a type.
			cv.put(Sms.READ, msg.property.ReadStatus);
			cv.put(Sms.BODY, body);
			if (folder.startsWith("outbox")) {
				cv.put(Sms.TYPE, Sms.MESSAGE_TYPE_OUTBOX);
			} else if (folder.startsWith("inbox")) {
				cv.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
			} else if (folder.startsWith("drafts")) {
				cv.put(Sms.TYPE, Sms.MESSAGE_TYPE_DRAFT);
			}
			// The new row is read back for its _id, which names the sent-status intent and later
			// forms the response handle; messageId keeps its previous value if the read fails.
			Uri newUri = this.content.insert(uri, cv);
			//checking messageId
			Cursor cursor = this.content.query(newUri, null, null, null, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						messageId = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				}
			} catch (IllegalStateException e) {
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// Only outbox pushes to a recipient with a non-empty Tel are sent; other folders just
			// store the row.
			if (folder.startsWith("outbox") && !TextUtils.isEmpty(recipient.Tel)) {
				// The action carries the row id so each pending intent and receiver pair is
				// distinct: rows 7 and 8 get SMS_SENT7 and SMS_SENT8 and do not replace each other
				// under FLAG_UPDATE_CURRENT.
				intent = new Intent("SMS_SENT" + messageId);
				intent.putExtra("sf", folder);
				intent.putExtra("id", messageId);
				this.sentPI = PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				if (messages.size() >= 1) {
					// The receiver is registered as not exported, sets the row's type to SENT on
					// RESULT_OK and to FAILED on any other result code, then unregisters itself so
					// it runs once.
					context.registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context c, Intent intent) {
							if ((c != null) && (intent != null)) {
								int type;
								switch (getResultCode()) {
								case Activity.RESULT_OK:
									type = Sms.MESSAGE_TYPE_SENT;
									break;
								default:
									type = Sms.MESSAGE_TYPE_FAILED;
									break;

								}
								String sf = intent
										.getStringExtra("sf");
								// The row is found again through the folder URI from the extras
								// and the id, quoted as a string in the selection.
								Uri smsUri = Uri.parse(Sms.CONTENT_URI
										+ "/" + sf);
								int handle = intent
										.getIntExtra("id", -1);
								Cursor cur = MmsSmsMessageFolder.this.content.query(smsUri,
										null, "_id='" + handle + "'",
										null, null);
								try {
									if (cur != null) {
										if (cur.moveToFirst()) {
											ContentValues cv = new ContentValues();
											cv.put(Sms.TYPE, type);
											MmsSmsMessageFolder.this.content.update(smsUri,
													cv, "_id='"
															+ handle
															+ "'",
													null);
										}
									}
								} catch (IllegalStateException e) {
								} finally {
									if (cur != null)
										cur.close();
								}
								try {
									c.unregisterReceiver(this);
								} catch (Exception e) {
									Log.e(TAG, "", e);
								}
							}
						}
					}, new IntentFilter("SMS_SENT" + messageId), Context.RECEIVER_NOT_EXPORTED);
				}
				// Several fragments go out as one multipart send with a single sent intent in the
				// list; a single fragment goes through sendTextMessage, whose failures are only
				// printed.
				if (messages.size() > 1) {
					ArrayList<PendingIntent> sents = new ArrayList<PendingIntent>();
					sents.add(sentPI);
					SmsManager.getDefault().sendMultipartTextMessage(
							address, null, messages, sents, null);
				} else {
					try {
						SmsManager.getDefault().sendTextMessage(
								address, null, messages.get(0), sentPI, null);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
		}
		response = new MessageFolder.PushMessageResponse();
		response.status = ResponseCodes.OBEX_HTTP_OK;
	    // The handle type follows the bMessage type, 1 for GSM and 2 for CDMA, not the device
	    // phone type used in listings; for any other type response.handle is not set here.
	    if (msg.property.Type == BMessageProperty.TYPE_SMS_GSM_VALUE)
	    	response.handle = baseToMapID(messageId, 1);
	    else if (msg.property.Type == BMessageProperty.TYPE_SMS_CDMA_VALUE)
	    	response.handle = baseToMapID(messageId, 2);
		// The handle is recorded for checkHandles before the observer is unlocked and the
		// check-message broadcast goes out.
		smsMmsHandles.add(response.handle);
		SmsObserver.unlockObserver();
	    intent = new Intent("com.samsung.map.intent.action.MNS_CHECKMSG");
	    context.sendBroadcast(intent);
		return response;
	}

	/**
	 * MMS push is not supported: every call answers BAD_REQUEST without reading its arguments.
	 */
	PushMessageResponse pushMmsMessage(String folder, boolean Transparent,
			boolean Retry, int Charset, BMessage msg) {
		return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_BAD_REQUEST);
	}

	/**
	 * Checks the target folder, then routes by bMessage type: GSM or CDMA SMS to pushSmsMessage
	 * with the lower-cased folder name, MMS to pushMmsMessage, and anything else to BAD_REQUEST.
	 */
	@Override
	public PushMessageResponse PushMessage(String folder, boolean Transparent,
			boolean Retry, int Charset, BMessage msg) {
		PushMessageResponse response;

		FolderEntry Folder = currentFolder.cd(folder);
		if (Folder == null) {
			response = new PushMessageResponse();
			response.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
			return response;
		}
		// A folder that maps to a negative SMS or MMS id, such as -7, which both mappings turn
		// into -1, cannot take a pushed message.
		if ((getSmsFolderID(Folder) < 0) || (getMmsFolderID(Folder) < 0)) {
			return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_BAD_REQUEST);
		}
		String subfolder;
		subfolder = Folder.getName();
		// 2: GSM SMS, 4: CDMA SMS, 8: MMS
		if ((msg.property.Type == BMessageProperty.TYPE_SMS_GSM_VALUE)
				|| (msg.property.Type == BMessageProperty.TYPE_SMS_CDMA_VALUE)) {
			response = pushSmsMessage(subfolder.toLowerCase(), Transparent, Retry, Charset, msg);
		} else
			if (msg.property.Type == BMessageProperty.TYPE_MMS_VALUE) {
			response = pushMmsMessage(subfolder.toLowerCase(), Transparent, Retry, Charset, msg);
		} else {
			return new MessageFolder.PushMessageResponse(ResponseCodes.OBEX_HTTP_BAD_REQUEST);
		}
		return response;
	}
	
	/**
	 * Converts hex text to bytes, two characters per byte with the high digit first: "0A1F" gives
	 * 0x0A, 0x1F. An odd trailing character is dropped by the halved length, and a non-hex
	 * character gives digit -1, which sets every bit it is combined into.
	 */
	public static byte[] hexStringToPdu(String inString) {
		byte[] result = new byte[inString.length()/2];
			for (int i = 0; i < result.length; i++)
			{
		// get the first character and shift it 4
			result[i] = (byte)(Character.digit(inString.charAt(i*2),16)<<4);

		// add the second - or it together 
		result[i] |= Character.digit(inString.charAt(i*2+1),16);
		}
	return result;
	}
	
	/**
	 * Walks a GSM submit PDU through the parser in PDU order: service centre address, first octet,
	 * message reference, destination address, protocol id, coding scheme and a one-byte validity
	 * period, then user data. Returns the text for 7-bit or UCS2 coding, and null for a deliver
	 * PDU, compressed data, 8-bit data or an unsupported scheme.
	 */
	private String parseSubmitGSMPdu(byte[] pdu) {
		  SubmitPduGsmParser p = new SubmitPduGsmParser(pdu);

		  // SMSC information
		  String smsc = p.getSCAddress();

		  // first octet, fixed for submit pdu
		  int octet = p.getByte();

		  // what message type
		  int mtype = octet & 0x01;
		  if (mtype == 0) { // delivery pdu
		    return null;
		  } else { // submit pdu
		    int messageRef = p.getByte(); // this is the reference for the submit, and
		    // not the actual data!
		    String address = p.getAddress(); // dest address

		    // 1: GSM 7 bit, 2: 8 bit data, 3: UCS2, 0: unsupported
		    int encoding = 0;
		    int pid = p.getByte();
		    int dcs = p.getByte();
		    int validity = p.getByte(); // validity period

		    dcs |= 0x13;

		    if ((dcs & 0x80) == 0 && (dcs & 0x20) != 0) {
		      // compressed user data is not supported
		      return null;
		    }

		    // With the OR applied, a received 0x08 becomes 0x1B, whose bits 2-3 equal 2, so UCS2;
		    // a received 0x00 becomes 0x13, whose bits 2-3 are 0, so GSM 7-bit. In the 0xF0 group
		    // bit 2 chooses 8-bit over 7-bit, and among 0xC0 to 0xE0 only 0xE0 gives UCS2.
		    if ((dcs & 0x80) == 0) {
		      switch (dcs >> 2 & 0x03) {
		      case 0x00:
		        encoding = 1;
		        break;
		      case 0x02:
		        encoding = 3;
		        break;
		      }
		    } else if ((dcs & 0xf0) == 0xf0) {
		      // Bit 2 of the octet selects 8-bit data instead of 7-bit
		      if ((dcs & 0x04) == 0)
		        encoding = 1;
		      else
		        encoding = 2;
		    } else if ((dcs & 0xf0) == 0xc0 || (dcs & 0xf0) == 0xd0
		        || (dcs & 0xf0) == 0xe0) {
		      if ((dcs & 0xf0) == 0xe0)
		        encoding = 3;
		      else
		        encoding = 0;
		    }

		    // bit 6 of the first octet flags a user data header
		    int length = p.constructUserData(
		        (octet & 0x40) == 0x40, 
		        encoding == 1);
		    byte[] sms_data = p.getUserData();
		    byte[] udh = p.getUserDataHeader();

		    String Text = "";

		    // Encodings 0 and 2 return null, which pushSmsMessage logs as an invalid PDU.
		    switch (encoding) {
		    case 0:
		    case 2:
		      Text = null;
		      break;
		    case 1:
		      Text = p.getUserDataGSM7Bit(length);
		      break;
		    case 3:
		      Text = p.getUserDataUCS2(length);
		      break;
		    }

		    return Text;
		  }
		}

	/**
	 * Reads a serialized CDMA SMS envelope with DataInputStream, big-endian and in fixed order:
	 * three ints, four address bytes and a digit count, the address bytes, the bearer reply int,
	 * three single bytes, then a bearer-data length and the bearer data. The bearer data is
	 * decoded with BearerData.decode and its payload text returned.
	 */
	private String parseSubmitCDMAPdu(byte [] msg) {
	    ByteArrayInputStream bais = new ByteArrayInputStream(msg);
	    DataInputStream dis = new DataInputStream(bais);
	    SmsEnvelope env = new SmsEnvelope();
	    CdmaSmsAddress addr = new CdmaSmsAddress();
	    
	    try {
		    env.messageType = dis.readInt();
		    env.teleService = dis.readInt();
		    env.serviceCategory = dis.readInt();
		    addr.digitMode = dis.readByte();
		    addr.numberMode = dis.readByte();
		    addr.ton = dis.readByte();
		    addr.numberPlan = dis.readByte();
		    // The digit count is a signed byte, so a stored value above 127 reads as negative, the
		    // array allocation throws, and the method returns null.
		    int addrNbrDigits = dis.readByte();
		    addr.numberOfDigits=addrNbrDigits;
		    addr.origBytes = new byte[addrNbrDigits];
		    dis.read(addr.origBytes, 0, addrNbrDigits);
		    env.bearerReply = dis.readInt();
		    env.replySeqNo = dis.readByte();
		    env.errorClass = dis.readByte();
		    env.causeCode = dis.readByte();
		    int bearerDataLength = dis.readInt();
		    // The length is checked against the bytes left, so a corrupt length fails as an
		    // IOException and returns null instead of allocating an oversized array.
		    if (bearerDataLength < 0 || bearerDataLength > dis.available()) {
		    	throw new IOException("bearer data length " + bearerDataLength
		    			+ " exceeds remaining pdu");
		    }
		    env.bearerData = new byte[bearerDataLength];
		    dis.read(env.bearerData, 0, bearerDataLength);
		    dis.close();
	    } catch(Exception e) {
	    	// Any read or allocation failure closes the stream and returns null, which
	    	// pushSmsMessage logs as an invalid PDU.
	    	Log.e(TAG, "cdma conversion from byte array to object failed: " + e);
	      try {
		dis.close();
	      } catch (IOException ex) {
	      }
	      return null;
	    }

	    env.origAddress = addr;
	    // An empty string, not null, comes back when decoding yields no bearer data or no user
	    // data, and pushSmsMessage then fragments an empty text.
	    String txtStr = "";
	    
	    BearerData bData = null;
	    bData = BearerData.decode(env.bearerData);
	    if (bData != null) {
        	if ( bData.userData !=null )
        	{
        		txtStr=bData.userData.payloadStr;
        	}
        	
        	if ( addr!=null)
	    	{
        		// The address bytes become a string in the platform charset; it is stored on the
        		// address object but does not affect the returned text.
        		addr.address = new String(addr.origBytes);
	    	}
	    }
	    return txtStr;
		}
	}
