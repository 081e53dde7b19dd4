/*
 * Base message store: a fixed folder tree under TELECOM/MSG, with a current-folder pointer that
 * SetFolder moves and getFolderListing reads. The message operations here only return default
 * responses, with status 209. The static helpers convert between base message ids and handles
 * whose low four bits mark the message type, the same encoding EmailObserver uses. Response
 * objects are inner classes that carry status codes and payloads back to the caller.
 */
package com.samsung.map;

import android.content.Context;

import com.samsung.map.bmessage.BMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.obex.ResponseCodes;

public class MessageFolder {
	protected Context context = null;
	protected FolderEntry root;
	protected FolderEntry currentFolder;
	

	MessageFolder() {
		// The root has an empty name, so a listing of it shows TELECOM. The folder ids are
		// distinct negative numbers from -1 to -8.
		root = new FolderEntry("", -1, null);

		FolderEntry tmpfolder = root.addFolder("TELECOM", -2).addFolder("MSG", -3);

		tmpfolder.addFolder("INBOX", -4);
		tmpfolder.addFolder("OUTBOX", -5);
		tmpfolder.addFolder("SENT", -6);
		tmpfolder.addFolder("DELETED", -7);
		tmpfolder.addFolder("DRAFT", -8);
		currentFolder = root;
	}

	public void setContext(Context c) {
		this.context = c;
	}

	/**
	 * Returns 160 on success, and 196 when the target does not exist, leaving currentFolder
	 * unchanged. A null name also returns 160 without moving. Names are resolved one level at a
	 * time, e.g. "TELECOM" then "MSG"; "TELECOM/MSG" matches no child.
	 */
	public int SetFolder(String name){
	   int status = ResponseCodes.OBEX_HTTP_OK;// initialize with Success

	   if(name == null){
	      // not a valid text field of the SetPath header
	   }
	   else if(name.equals("") || name.equals("/")){
	      // go back to the root
	       currentFolder = root;
	   }
	   else if(name.equals("..")){
	      // next rearward
	      FolderEntry newPath = currentFolder.getParent();
	      if(newPath==null)
		      // folder doesn't exist
	    	  status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
	      else
	    	  currentFolder = newPath;
	          }
	   else{
	      FolderEntry newPath = currentFolder.cd(name);
	      if(newPath==null)
	    	  // folder doesn't exist
	    	  status = ResponseCodes.OBEX_HTTP_NOT_FOUND;
	      else
	          currentFolder = newPath;
	   }
	   return(status);
	}
	
	 /**
	  * Both values page the children of currentFolder with the same window; the status is always
	  * 160.
	  */
	 public final FolderListingResponse getFolderListing(int MaxListCount, int ListStartOffset) {
		 FolderListingResponse flr = new FolderListingResponse();
		 flr.listing = currentFolder.getListing(MaxListCount, ListStartOffset);
		 flr.FolderListingSize = currentFolder.getListingSize(MaxListCount, ListStartOffset);
		 flr.status = ResponseCodes.OBEX_HTTP_OK;
		 return flr;
	}
	 
	 public MessageListingResponse getMessageListing(String folder, int MaxListCount, int ListStartOffset, int SubjectLength,
			 int ParameterMask, int FilterMessageType, 
			 String FilterPeriodBegin, 
			 String FilterPeriodEnd,
			 int FilterReadStatus, 
			 String FilterRecipient, String FilterOriginator,
			 int FilterPriority) {
		MessageListingResponse mlr = new MessageListingResponse();
		
		return mlr;
	}
	
	public GetMessageResponse GetMessage(int Handle, boolean Attachment, int Charset, int FractionRequest) {
		GetMessageResponse gmr = new GetMessageResponse();
		
		return gmr;
	}
	
	public int SetStatus(int handle, int StatusIndicator, int StatusValue) {
		int status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
		
		return status;
	}
	
	public PushMessageResponse PushMessage(String folder, boolean Transparent, boolean Retry, int Charset, BMessage bMessage) {
		PushMessageResponse pmr = new PushMessageResponse();
		
		return pmr;
	}
	
	public int Update() {
		int status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
		
		return status;
	}
	
	/**
	 * Packs a base id and a type into a handle. Types 1, 2 and 3 leave the low nibble 0, type 8
	 * sets it to 1, type 4 sets it to 2, and other types return the id unchanged. For example, id
	 * 5 with type 8 gives 81.
	 */
	public static int baseToMapID(int msgId, int msgType) {  
		if ((msgType == 1) || ((msgType == 2)) || (msgType == 3) )
			msgId <<= 4;
		else if (msgType == 8)
			msgId = (msgId << 4) + 1;
		else if (msgType == 4)
			msgId = (msgId << 4) + 2;
		return msgId;
	}

	/**
	 * Arithmetic shift that drops the type nibble: 81 gives 5.
	 */
	public static int mapIdToBase(int msgId) {
		return (msgId >> 4);
	}
	
	/**
	 * Reads the type from the low nibble. Nibble 0 gives 3, so handles made from types 1 and 2
	 * also read back as 3. For example, 81 gives 8, and unknown nibbles give -1.
	 */
	public static int getMsgType(int Handle) {
		int t = Handle & 0x0F;
		switch(t) {
		case 0 : return 3;
		case 2 : return 4;
		case 1 : return 8;
		default : return -1;
		}
	}
	
	
	/**
	 * Copies the file at path data into buffer in 256-byte chunks. Returns false if buffer is null
	 * or the file cannot be opened or read to its end.
	 */
	boolean writeAttachmentToBuffer(ByteArrayOutputStream buffer, String data) {
		boolean result = false;
		if(buffer != null) {
			File openFrom = new File(data);
		    FileInputStream is;
			try {
				is = new FileInputStream(openFrom);
			    if (is == null)
			    	return result;
			} catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    	return result;
			}		    
		    
		    byte[] in = new byte[256];
		    int len;
			try {
				do {
					len = is.read(in, 0, in.length);
					if(len > 0)
						buffer.write(in, 0, len);
				} while(len > 0);
				
			} catch (IOException e) {
				return result;
			} finally {
				if (is != null){
					try {
						is.close();						
					} catch (IOException e) {
						}
					}
			}
			result = true;
		
		}
		return result;
	}
	
	
	/**
	 * The response types are inner classes, so each instance needs an enclosing MessageFolder.
	 */
	public class GetMessageResponse {
		public int status;
		public int FractionDeliver;
		public ByteArrayOutputStream messageBuffer;
		
		public GetMessageResponse() {
			status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
			FractionDeliver = -1;
			messageBuffer = new ByteArrayOutputStream();
		}
		
		public GetMessageResponse(int status) {
			this.status = status;
			FractionDeliver = -1;
			messageBuffer = new ByteArrayOutputStream();
		}
		
		/**
		 * Empty arrays are ignored; a null array throws NullPointerException.
		 */
		public void appendBytes(byte[] buffer) {
			if(buffer.length > 0)
				messageBuffer.write(buffer, 0, buffer.length);
		}
	}
	
	/**
	 * Starts with status 209, no listing and a size of 0 until the caller fills it in.
	 */
	public class MessageListingResponse {
		public int status;
		public String MSETime;
		public String listing;		// XML-listing
		public boolean NewMessage;
		public int MessageListingSize;
		
		public MessageListingResponse() {
			status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
			MSETime = null;
			listing = null;
			NewMessage = false;
			MessageListingSize = 0;
		}
		
	}
	
	public class FolderListingResponse {
		public int status;
		public int FolderListingSize;
		public String listing;
		
		public FolderListingResponse() {
			status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
			FolderListingSize = 0;
			listing = null;
		}
		
	}

	public class PushMessageResponse {
		public int status;
		public int handle;
		
		public PushMessageResponse() {
			status = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
			handle = -1;
		}
		
		public PushMessageResponse(int respCode) {
			status = respCode;
			handle = -1;
		}
	}
}
