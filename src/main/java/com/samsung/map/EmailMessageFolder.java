/*
 * Serves message-access requests for one email account by reading and updating the email content
 * provider's message, body, mailbox and attachment tables. Listings walk the message rows of the
 * mailbox that a folder entry resolves to, unpack their address lists and pass each row to a
 * MessagesListingBuilder. GetMessage assembles headers, body text and attachment files into a
 * bMessage, and SetStatus rewrites the read flag or moves a message between the deleted and inbox
 * mailboxes. Negative folder ids are translated through getFolder to the account's mailbox of a
 * fixed type. Handles moved by SetStatus are recorded in a static list that checkHandles consumes
 * one at a time, and the Context used for broadcasts and attachment files must be supplied through
 * setContext.
 */
package com.samsung.map;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.samsung.map.bmessage.BMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.obex.ResponseCodes;

public class EmailMessageFolder extends MessageFolder {

    /**
     * Resolver used for every provider query and update here; taken from the constructor's
     * Context.
     */
    private ContentResolver content = null;
    /**
     * When set through setMessagesListingBuilder, getMessageListing adds rows to this shared
     * builder and leaves building the listing text to its owner; when null, each call creates its
     * own builder.
     */
    private MessagesListingBuilder messagesListingBuilder = null;
    /**
     * Shared by all instances: SetStatus appends the handle of each message it moves, and each
     * matching checkHandles call removes one occurrence, so a handle added twice needs two calls
     * to clear.
     */
    private static ArrayList<Integer> emailHandles = new ArrayList<Integer>();
    /**
     * Account id used to filter message and mailbox queries, to name the attachment directory and
     * to tag the wakeup broadcast.
     */
    private int Account;
    /**
     * Keeps only the ContentResolver of the given Context; the Context itself isn't stored here,
     * see setContext.
     */
    public EmailMessageFolder(int account, Context context) {
        super();
        content = context.getContentResolver();
        Account  = account;
    }

    /**
     * Must be called before GetMessage fetches attachments, SetStatus moves a message or Update
     * runs, since those use the inherited context field that the constructor doesn't set.
     */
    @Override
    public void setContext(Context c) {
        context = c;
    }
    /*
     * Queries the mailbox row with the given id.
     */
    private Cursor getMailboxInfo(int mailbox_id){
        // Returns an open cursor that the caller must close, or null if the query threw;
        // GetMessage reads its type column to choose the folder path.
        Cursor cursor = null;
        Uri uri = null;
        String uriStr = null;
        boolean assign_ok = false;
        uriStr = "content://com.android.email.provider/mailbox/";
        uri = Uri.parse(uriStr);
        try {
            cursor  = content.query(uri, null,"_id =" + mailbox_id,null,null);
            assign_ok = true;
        }catch (Exception e) {
            Log.e("EmailMessageFolder","Exeption = "+ e.toString());
            if (assign_ok) {
                try {
                    cursor.close();
                    cursor = null;
                }catch (Exception when_close) {
                    cursor = null;
                }finally {
                }
            }
        }
        return cursor;
    }
    /**
     * Non-negative ids pass through as mailbox row ids. The ids -4 to -8 are looked up by mailbox
     * type 0, 4, 5, 6 and 3, which typeToFolder names INBOX, OUTBOX, SENT, DELETED and DRAFT. For
     * example, -6 becomes the _id of this account's first mailbox of type 5, or -1 if there is
     * none; any other negative id is returned unchanged.
     */
    int getEmailFolderID(FolderEntry fe) {
    	int ret = fe.getId();
        if (ret < 0) {
            switch (ret) {
            case -4:
                ret = getFolder(0);
                break;
            case -5:
                ret = getFolder(4);
                break;
            case -6:
                ret = getFolder(5);
                break;
            case -7:
                ret = getFolder(6);
                break;
            case -8:
                ret = getFolder(3);
                break;
            }
        }
        return ret;
    }
	static boolean checkHandles(Integer handle){
		boolean ret = false;
		if(emailHandles != null) {
	    	Iterator<Integer> iter = emailHandles.iterator();
	    	while (iter.hasNext()) {
	    		Integer recorded = iter.next();
	    		if (handle.equals(recorded)) {
	    			// indexOf yields an int, so this calls remove(int index) rather than
	    			// remove(Object); returning right after the removal keeps the iterator from
	    			// advancing over the modified list.
	    			emailHandles.remove(emailHandles.indexOf(recorded));
	    			return true;
	    		}
	    	}
		}
		return ret;
     }
    /**
     * Returns a map from the text after \2 to the text before it for each \1-separated entry.
     * Untagged entries are keyed by their own value.
     */
    private static HashMap<String,String> unpack(String container){
	/*
	 * container: entries separated by \1; an entry may hold a value and a tag separated by \2.
	 * Entries without a tag are keyed by their own value.
	 */
		HashMap<String, String> data = null;
		// Null or empty input yields a single empty key and value, so callers taking element 0 of
		// the keys or values always get a string.
		if( container == null  || container.length() == 0 ){
			data = new HashMap<String, String>();
			data.put("", "");
			return(data);
		}
		data = new HashMap<String, String>();
		int index = 0;
		int begin = 0;
		int len = container.length();
		// delim holds the next \2 not yet consumed; it moves past the current entry only when that
		// entry used it.
		int delim = container.indexOf('\2');
		do {
			index = container.indexOf('\1', begin);
			if (index < 0) {
				index = len;
			}
			String first, second;
			// An entry is tagged only if the pending \2 lies before its \1 terminator. Trace for
			// "a@x\2Ann\1b@y": the first pass stores key "Ann" with value "a@x", and the second
			// finds no \2 left and stores key "b@y" with value "b@y".
			if (index > delim  && delim >= 0) {
				first	= container.substring(begin, delim);
				second	= container.substring(delim + 1, index);
				delim	= container.indexOf('\2', index + 1);
			} else {
				first	= container.substring(begin, index);
				second 	= first;
			}
			data.put(second, first);
			begin = index + 1;
		} while (begin < len);

		return(data);    	
    }
	/**
	 * Counts every message row whose mailboxKey matches, without the account filter or the
	 * flagLoaded check that getMessageListing applies; a null cursor gives 0.
	 */
	public int getMessageCount(FolderEntry curFolder){
		String uriStr = null;
		Uri uri = null;
		Cursor cursor = null;
		int msg_count = 0;
		uriStr = "content://com.android.email.provider/message/";
		int id = getEmailFolderID(curFolder);
		uri = Uri.parse(uriStr);
		cursor = content.query(uri,
				null,
				 "mailboxKey =" + id,
				null,
				null);
		if(cursor != null) {
			msg_count = cursor.getCount();
			cursor.close();
		}
		return msg_count;		
	}
	/**
	 * Reads the size column of only the first attachment row of the message; returns 0 when there
	 * are no attachment rows or the query fails.
	 */
	private int countAttachmentsSize(int msg_id){
		String uriStr = null;
		Uri uri = null;
		Cursor cursor = null;
		boolean assign_ok = false;	
		uriStr = "content://com.android.email.provider/attachment/message/" + msg_id;
		uri = Uri.parse(uriStr);

		try {
			cursor  = content.query(uri,
					null,
					null, 
					null,
					null); 
			assign_ok = true;
		
		}catch (Exception e) {
			Log.e("EmailMessageFolder","Exeption = "+ e.toString());
			if (assign_ok) {
				try {
					cursor.close();
					cursor = null;
				}catch (Exception when_close) {
					cursor = null;
				}finally {
				}
			}
		}			
		int ret = 0;
		if(cursor != null && cursor.moveToFirst()){
			ret = cursor.getInt(cursor.getColumnIndex("size"));
		}
		if(cursor != null) {
			cursor.close();
		}
		return ret;
	}
	/**
	 * Returns the character count (String.length, not bytes) of the first body row's textContent,
	 * or 0 when there is no body row, no text, or the query fails.
	 */
	private int countMessageSize(int msg_id){
		String uriStr = null;
		Uri uri = null;
		Cursor cursor = null;
		boolean assign_ok = false;	
		uriStr = "content://com.android.email.provider/body";
		uri = Uri.parse(uriStr);

		try {
			cursor  = content.query(uri,
					null,
					"messageKey=?", 
					new String[]{String.valueOf(msg_id)},
					null); 
			assign_ok = true;
		
		}catch (Exception e) {
			Log.e("EmailMessageFolder","Exeption = "+ e.toString());
			if (assign_ok) {
				try {
					cursor.close();
					cursor = null;
				}catch (Exception when_close) {
					cursor = null;
				}finally {
				}
			}
		}			
		int ret = 0;
		if(cursor != null && cursor.moveToFirst()){
			String msg = cursor.getString(cursor.getColumnIndex("textContent"));
			if(msg != null) {
				ret = msg.length();
			}
		}
		if(cursor != null) {
			cursor.close();
		}				
		return ret;
		
	}
    public void setMessagesListingBuilder(MessagesListingBuilder mlb) {		
		messagesListingBuilder = mlb;
	}
    /**
     * A builder created here is the only thing that uses the filter and paging arguments; a preset
     * builder ignores them. Returns 196 if the folder can't be resolved, otherwise 160 with the
     * builder's size.
     */
    public MessageListingResponse getMessageListing(String folder,
													int MaxListCount, 
													int ListStartOffset,
													int SubjectLength,
													int ParameterMask,
													int FilterMessageType,
													String FilterPeriodBegin,
													String FilterPeriodEnd,
													int FilterReadStatus,
													String FilterRecipient,
													String FilterOriginator,
													int FilterPriority){
		MessageListingResponse mlr  = new MessageListingResponse();
		MessagesListingBuilder mlb = null;
		if(messagesListingBuilder == null) {
        	mlb = new MessagesListingBuilder(MaxListCount, ListStartOffset, SubjectLength, ParameterMask,
                FilterMessageType, FilterPeriodBegin, FilterPeriodEnd, FilterReadStatus, FilterRecipient,
                FilterOriginator, FilterPriority);
		} else {
			mlb = messagesListingBuilder;
		}
        // Resolves the requested path relative to the inherited currentFolder; a null result ends
        // the call before any query runs.
        FolderEntry Folder = currentFolder.cd(folder);
        if (Folder == null)  {
        	mlr.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
		    return mlr;
        } else {
	        Uri uri = null;
			uri = Uri.parse("content://com.android.email.provider/message/");
	/*
	 * select the messages of this account in the requested mailbox
	 */       
			int msg_id;
			Cursor cursor = null;
			int Handle;
			int flag;
			boolean assign_ok = false;
			try {
				cursor = content.query(uri,
						null,
						"accountKey=? AND mailboxKey=?",
						new String[] { String.valueOf(Account), String.valueOf(getEmailFolderID(Folder))  },
						null);
				assign_ok = true;
			} catch (Exception e) {
		   		Log.e("EmailMessageFolder","Exeption = "+ e.toString());
		   		if (assign_ok) {
		   			try{
		   				cursor.close();
		   				cursor = null;
		   			} catch (Exception when_close) {
		   				when_close.printStackTrace();
		   				cursor = null;
		   			} finally {
		   			}
		   		}
		   	}					
		   	// A failed query leaves cursor null, which produces an empty listing that still
		   	// reports 160.
		   	if(cursor != null && cursor.moveToFirst()){
		   		do{
		   			msg_id = cursor.getInt(cursor.getColumnIndex("_id"));
		   			flag = cursor.getInt(cursor.getColumnIndex("flagLoaded"));
		   			// Rows with flagLoaded 3 are left out of the listing entirely.
		   			if(flag != 3){
		   				// Converts the provider row id into the handle reported in the listing;
		   				// GetMessage and SetStatus turn handles back with mapIdToBase.
		   				Handle = baseToMapID(msg_id,4);
		   				String subject 		= cursor.getString(cursor.getColumnIndex("subject"));
		   				Date DateTime 		= new Date(cursor.getLong(cursor.getColumnIndex("timeStamp")));
		   				HashMap<String,String> hashmap;
		   				hashmap = unpack(cursor.getString(cursor.getColumnIndex("fromList")));
		   				String sender_name = null;
		   				String sender_addressing = null;
		   				String replayto_addressing = null;
		   				String recipient_name = null;
		   				String recipient_addressing = null;
		   				boolean protect = false;
		   				/*
		   				 * Set the sender name and addressing
		   				 */
		   				sender_name 		= (String) hashmap.keySet().toArray()[0];
		   				sender_addressing	= (String) hashmap.values().toArray()[0];
		   				/*
		   				 * Set the REPLY address
		   				 */
		   				hashmap = unpack(cursor.getString(cursor.getColumnIndex("replyToList")));
		   				replayto_addressing  	= (String) hashmap.values().toArray()[0];		   				
		   				/*
		   				 * Set the Recipient name and addressing
		   				 */
		   				hashmap = unpack(cursor.getString(cursor.getColumnIndex("toList")));
		   				recipient_name	 		= (String) hashmap.keySet().toArray()[0];
		   				recipient_addressing 	= (String) hashmap.values().toArray()[0];
		   				/*
		   				 * Set the sent and Read status
		   				 */
		   				int folderType = getFolderType(cursor.getInt(cursor.getColumnIndex("mailboxKey")));		   				
		   				boolean sent = folderType == 5;
		   				boolean read = cursor.getInt(cursor.getColumnIndex("flagRead")) != 0;
		   				boolean priority = false;
		   				int attachment_size = 0;
		   				if(cursor.getInt(cursor.getColumnIndex("flagAttachment")) != 0){
		   					attachment_size = countAttachmentsSize(msg_id);		   					
		   				}
		   				int reception_status = 0;
		   				// flagLoaded 0 or 2 gives reception status 2; every other included value
		   				// leaves it at 0.
		   				if( flag == 0 || flag ==  2 ){
		   					reception_status = 2;
		   				}
		   				// size also drives the text flag passed below, so a message with no body
		   				// text reports size 0 and false.
		   				int size = countMessageSize(msg_id);
		   				int type = 4;		   				
		   				mlb.addMessage(Handle,
		   					subject,
		   					DateTime, 
		   					sender_name,
		   					sender_addressing,
		   					replayto_addressing,
		   					recipient_name,
		   					recipient_addressing,
		   					type,
		   					size,
		   					size != 0,
		   	    			reception_status,
		   	    			attachment_size,
		   	    			priority,
		   	    			read,
		   	    			sent,
		   	    			protect);
		   			}
		        } while (cursor.moveToNext());
		   	}
		   	if (cursor != null) {
	        	cursor.close();
	        }
			// With a preset builder, only the size is filled in here and the listing text is left
			// for the builder's owner to produce.
			mlr.MessageListingSize = mlb.getSize();			
			if (messagesListingBuilder ==  null) {
    			mlr.listing = mlb.toString(); 
			}
			mlr.status = ResponseCodes.OBEX_HTTP_OK;
		}
		return mlr;
	}
	/**
	 * Maps a mailbox type to its path under TELECOM/MSG/. Types 6 and 7 both map to DELETED, and
	 * any other unlisted type falls to INBOX.
	 */
	private String typeToFolder(int type) {
		String folder = "TELECOM/MSG/";
		switch(type) {		
		case 3:
			folder += "DRAFT";
			break;
		case 4:
			folder += "OUTBOX";
			break;			
		case 5:
			folder += "SENT";
			break;
		case 6: 
		case 7:
			folder += "DELETED";
			break;
		default:
			folder += "INBOX";	
			break;
		}
		return folder;
	}
	/**
	 * Returns 192 for a native charset or a fraction request and 196 when no message row matches
	 * the handle. Otherwise returns 160 with a bMessage
	 * holding headers from the message row, the body text and, when requested and allowed, the
	 * attachment files.
	 */
	public GetMessageResponse GetMessage(int Handle,
										 boolean Attachment,
										 int Charset,
										 int FractionRequest) {
		Log.d("EmailMessageFolder","GetMessage");
		GetMessageResponse ret = new GetMessageResponse();
		int msg_id = mapIdToBase(Handle);
		if ((Charset & 1) == 0) {
			ret.status = ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			return ret;
		}
		if (FractionRequest != -1) {
			ret.status = ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			return ret;
		}

		Uri uri = null;
		Cursor cursor= null;
		boolean assign_ok = false;
		uri = Uri.parse("content://com.android.email.provider/message/");
		try {
			cursor  = content.query(uri,
					null,
					"_id =" + msg_id,
					null,
					null); 
			assign_ok = true;
		}catch (Exception e) {
			Log.e("EmailMessageFolder","Exeption = "+ e.toString());
			if (assign_ok) {
				try {
					cursor.close();
					cursor = null;
				}catch (Exception when_close) {
					cursor = null;
				}finally {
				}
			}
		}		    
		String Subject = null;
		String To = null;
		String From = null;	
		String Date = null;
		String folder = "";
		if (cursor != null && cursor.moveToFirst()){
			Subject = cursor.getString(cursor.getColumnIndex("subject"));
			To = cursor.getString(cursor.getColumnIndex("toList"));
			From = cursor.getString(cursor.getColumnIndex("fromList"));
			boolean read_status = cursor.getInt(cursor.getColumnIndex("flagRead")) == 1;
			int flag = cursor.getInt(cursor.getColumnIndex("flagLoaded"));
			String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
			// Attachments are added only when flagLoaded is exactly 1, whatever the caller asked
			// for.
			if (flag != 1) {
				Attachment = false;
			}
			Cursor mailboxCursor = getMailboxInfo(cursor.getInt(cursor.getColumnIndex("mailboxKey")));			
			// The mailbox cursor starts before its first row, so moveToNext reaches the first
			// match; without a match, folder stays empty.
			if(mailboxCursor !=null && mailboxCursor.moveToNext()) {			
				int type = mailboxCursor.getInt(mailboxCursor.getColumnIndex("type"));
				folder = typeToFolder(type);
			}
			if(mailboxCursor !=null) {	
				mailboxCursor.close();
			}
			// Formats timeStamp in the default locale as day, short month name and two-digit year.
			SimpleDateFormat format = new SimpleDateFormat("d MMM yy");
			Date = format.format(cursor.getLong(cursor.getColumnIndex("timeStamp")));
			bMessageBuilder mb = new bMessageBuilder(read_status, 4, folder);
			// The message cursor is closed here because the same variable is reused for the body
			// query.
			if(cursor != null){
				cursor.close();
			}	
			assign_ok = false;
			String msg = "";
			uri = Uri.parse("content://com.android.email.provider/body");
			try {
				cursor  = content.query(uri,
						null,
						"messageKey=" + msg_id,
						null,
						null); 
				assign_ok = true;
				
			}catch (Exception e) {
				Log.e("EmailMessageFolder","Exeption = "+ e.toString());
				if (cursor != null) {
					try {
						cursor.close();
						cursor = null;
					}catch (Exception when_close) {
						cursor = null;
					}finally {
					}
				}
			}			
			// The From and To headers carry the raw fromList and toList strings, including any \1
			// and \2 separators, unlike the listing, which unpacks them.
			mb.addHeader("MIME-Version","1.0");
			mb.addHeader("Message-ID",Integer.valueOf(msg_id).toString());
			mb.addHeader("Date",Date);
			mb.addHeader("Subject",Subject);
			mb.addHeader("From",From);		        	
			mb.addHeader("To",To);
			if(cursor != null && cursor.moveToFirst()){
				msg = cursor.getString(cursor.getColumnIndex("textContent"));
			}
			if(cursor!= null ){
				cursor.close();
			}		
			// The snippet replaces the body only when a body row exists but its textContent is
			// null; with no body row, msg stays the empty string.
			if(msg == null && snippet != null) {
				msg = snippet;
			}
			mb.addBodyPart("8BIT", "UTF-8","", msg);
			if (Attachment) {
				cursor = null;
				uri =  null;
				assign_ok = false;
				
				uri = Uri.parse("content://com.android.email.provider/attachment/message/"+msg_id);
				try {
					cursor  = content.query(uri,
							null,
							null, 
							null,
							null); 
					assign_ok = true;
				
				}catch (Exception e) {
					Log.e("EmailMessageFolder","Exeption = "+ e.toString());
					if (cursor != null) {
						try {
							cursor.close();
							cursor = null;
						}catch (Exception when_close) {
							cursor = null;
						}finally {
						}
					}
				}			
				if (cursor != null && cursor.moveToFirst()) {
					int ct_column = cursor.getColumnIndex("mimeType");
					int name_column = cursor.getColumnIndex("fileName");
					int cid_col = cursor.getColumnIndex("contentId");
					int id_col = cursor.getColumnIndex("_id");
					do {

						String CT = cursor.getString(ct_column);
			    		// Each attachment part is delimited by a boundary built from its
			    		// attachment row id; for example, id 12 gives "--_Part_12".
			    		String boundary = "--_Part_" +cursor.getString(id_col);
			    		String header = boundary+"\r\n";
			    		    		
			    		String t = cursor.getString(cid_col);
			    		if(t != null && t.length() > 0 ) {
			    			header += "Content-ID: <"+t+">\r\n" ;
			    		}
			    	// Set the filename	    		
			    		t = cursor.getString(name_column);
			    		// Content-Type, including the name, is written only when both mimeType and
			    		// fileName are non-empty.
			    		if(CT != null && CT.length() > 0 && t != null && t.length() > 0) {
			    			header += "Content-Type: "+CT+" name="+t+"\r\n" ;
			    	    }
			    		header += "\r\n";
			    		
			    		int id = cursor.getInt(id_col);
			    		
			    		Context emailContext = null;
			    		try {
			    			// The email application's own package context is needed to resolve its
			    			// database directory; a failure leaves emailContext null and the
			    			// attachment is skipped.
			    			emailContext = context.createPackageContext("com.android.email", Context.CONTEXT_IGNORE_SECURITY);
			    		}catch(Exception e) {
			    			e.printStackTrace();
			    		}
			    		if(emailContext != null) {
				    		// Attachment content is read from a file named after the attachment id
				    		// inside the "<Account>.db_att" path among the email app's databases;
				    		// for example, account 2 and id 12 give .../2.db_att/12.
				    		File openFrom = emailContext.getDatabasePath(Account+".db_att");
				    		String data = openFrom.getPath()+"/"+ id;
				    		if (data != null && data.length() > 0) {
				    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    			
				    			boolean status = writeAttachmentToBuffer(baos, data);
				    			// The part header and the data are added only when the read
				    			// succeeded and produced bytes, so an unreadable file drops the
				    			// whole part.
				    			if(status && baos.size() > 0) {
				    				mb.addBodyPart("8BIT", "UTF-8","", header);
				    				String stopHeader = "\r\n"+boundary+"--\r\n\r\n";
				    				// The byte count covers CRLF (2), the boundary, "--" and CRLF
				    				// (4); for "--_Part_12" that is 10 + 6 = 16 bytes, which
				    				// leaves out the final blank line of stopHeader.
				    				baos.write(stopHeader.getBytes(), 0, boundary.length() + 6);
				    				mb.addBodyPart(baos.toByteArray());
				    			}
				    		}
			    		}			    		
					} while (cursor.moveToNext());
				}
				if(cursor != null) {
					cursor.close();
				}
			}

		    // The status is set here, after the message is built.
		    ret.appendBytes(mb.toByteArray());
		    ret.status = ResponseCodes.OBEX_HTTP_OK;
		} else {
			if (cursor != null)
				cursor.close();
			ret.status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
		}
		return ret;
	}
	/**
	 * Returns the _id of the first of this account's mailboxes with the given type, or -1 when
	 * none matches or the query throws, which includes a null cursor.
	 */
	private int getFolder(int folderType) {
        Cursor localFolderCursor = null;
        try {
        	localFolderCursor = content.query(Uri.parse("content://com.android.email.provider/mailbox"),
        			null,"accountKey=?",
        			new String[]{String.valueOf(Account)},
        			null);        
            while (localFolderCursor.moveToNext()) {
            	int type = localFolderCursor.getInt(localFolderCursor.getColumnIndex("type"));
            	if(type == folderType) {
	                int mailboxId = localFolderCursor.getInt(localFolderCursor.getColumnIndex("_id"));
	                return mailboxId;
            	}
            }
        } catch (Exception e) {
            //ignore and fall through
        }
        finally {
            if (localFolderCursor != null)
            	localFolderCursor.close();
        }
        return -1;
	}
	/**
	 * Returns the type of the mailbox with the given _id, or -1 when no such row exists or the
	 * query fails.
	 */
	private int getFolderType(int folderId) {
        Cursor localFolderCursor = null;
        try {
        	localFolderCursor = content.query(Uri.parse("content://com.android.email.provider/mailbox"),
        			null,"_id=?",
        			new String[]{String.valueOf(folderId)},
        			null);        
            if (localFolderCursor.moveToNext()) {
                int type = localFolderCursor.getInt(localFolderCursor.getColumnIndex("type"));
                return type;
            }
        } catch (Exception e) {
        }
        finally {
            if (localFolderCursor != null)
            	localFolderCursor.close();
        }
        return -1;
	}
	/**
	 * When StatusIndicator bit 0 is clear, flagRead is set to bit 0 of StatusValue. When it is
	 * set, the message moves to the deleted mailbox (type 6) if StatusValue bit 0 is 1, or to the
	 * inbox (type 0) if it is 0. Returns 196 when the message row can't be read and 160 after an
	 * update.
	 */
	public int SetStatus(int handle,
						  int StatusIndicator,
						  int StatusValue) {

		Cursor cursor = null; 
		boolean assign_ok;
		int msg_id = mapIdToBase(handle);
		String uriStr = "content://com.android.email.provider/message/" + msg_id;
		Uri uri = Uri.parse(uriStr);
		assign_ok = false;
		try {
			cursor  = content.query(uri, null, null,null,null);
			assign_ok = true;
		}catch (Exception e) {
			Log.e("EmailMessageFolder","Exeption = "+ e.toString());
			if (assign_ok) {
				try {
					cursor.close();
					cursor = null;
				}catch (Exception when_close) {
					cursor = null;
				}finally {
				}
			}
		}
		int ret = ResponseCodes.OBEX_HTTP_NOT_FOUND;		    	
	   	if(cursor != null){
		   	if(!cursor.moveToFirst()){
		   		cursor.close();
		   		cursor = null;
		   	} else {
		   		if ((StatusIndicator &  1) == 0) {
		   			ContentValues cv = new ContentValues();
		   			cv.put("flagRead", (StatusValue & 1));
		   			content.update(uri, cv, null, null);
		   		} else {
					int folderID = cursor.getInt(cursor.getColumnIndex("mailboxKey"));
		   			// Both mailbox ids are looked up before the observer lock is taken.
		   			int deletedID = getFolder(6);
		   			int inboxID = getFolder(0);
		   			// Every path after this lock reaches unlockObserver, including the early
		   			// return below, so the mailboxKey updates happen while the observer is locked.
		   			EmailObserver.lockObserver();
					
				   	if ((StatusValue & 1) != 0) {
			   			ContentValues cv = new ContentValues();
			   			cv.put("mailboxKey", deletedID);
			   			content.update(uri, cv, null, null);
				   	}  else {
				   		// Only a message in the deleted mailbox can be restored; for any other
				   		// message the request returns 196 without any update.
				   		if (folderID != deletedID) {
				   	   		if(cursor != null){
				   	   			cursor.close();
				   	   		}
				   	   		EmailObserver.unlockObserver();
				   			return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				   		}
						ContentValues cv = new ContentValues();
			   			cv.put("mailboxKey", inboxID);
			   			content.update(uri, cv, null, null);
				   	}
				   	// The handle is recorded for checkHandles before the unlock, and the
				   	// broadcast is sent only after it.
				   	emailHandles.add(handle);
		   			EmailObserver.unlockObserver();
					Intent intent = new Intent("com.samsung.map.intent.action.MNS_CHECKMSG");
					context.sendBroadcast(intent);  
		   			
		   		}

		   		if(cursor != null){
		   			cursor.close();
		   		}
		   		ret = ResponseCodes.OBEX_HTTP_OK;
		   	}
	   	}
		return ret;	
	}
	/**
	 * Always answers with status 192 and ignores its arguments.
	 */
	public PushMessageResponse PushMessage(String FolderName,
											boolean Transparent,
											boolean Retry,
											int Charset,
											BMessage bMessage) {
		return new PushMessageResponse(ResponseCodes.OBEX_HTTP_BAD_REQUEST);
	}
	/**
	 * Broadcasts a wakeup for this account and returns 160 at once without waiting for any sync;
	 * it relies on the context set through setContext.
	 */
	public int Update() {
		Intent intent = new Intent("com.android.email.intent.action.MAIL_SERVICE_WAKEUP");
		intent.putExtra("com.android.email.intent.extra.ACCOUNT", (long)Account);
		context.sendBroadcast(intent);
		return ResponseCodes.OBEX_HTTP_OK;
	}
}
