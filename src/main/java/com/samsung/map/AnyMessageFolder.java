/*
 * Presents SMS/MMS messages and, when an email account is active, email messages as one folder by
 * delegating each request to an MmsSmsMessageFolder and an optional EmailMessageFolder. Listing
 * requests hand one MessagesListingBuilder to both delegates and read the combined size and text
 * from it at the end. Message reads, status changes and pushes are routed to a single delegate
 * chosen by message type. Folder changes go to the base class first and then to each delegate, so
 * every delegate must accept the same folder names.
 */
package com.samsung.map;

import android.content.ContentResolver;
import android.content.Context;

import com.samsung.map.bmessage.BMessage;
import com.samsung.map.bmessage.BMessageProperty;

import javax.obex.ResponseCodes;

/**
 * Wrapper class to expose any kind of message
 *
 */
public class AnyMessageFolder extends MessageFolder {

	ContentResolver content = null;

	/**
	 * Always created by the constructor; reads and status changes for message types 3 and 8 go
	 * here.
	 */
	MmsSmsMessageFolder mmsSmsMessageFolder = null;
	/**
	 * Stays null when the constructor gets a negative account ID; methods below test it for null
	 * before delegating to it.
	 */
	EmailMessageFolder emailMessageFolder = null;

	/**
	 * Constructor
	 * 
	 * @param activeEmailAccount
	 *            Email account ID to expose messages from. -1 to avoid to use a
	 *            Email account.
	 */
	public AnyMessageFolder(int activeEmailAccount, Context context) {
		super();

		content = context.getContentResolver();

		mmsSmsMessageFolder = new MmsSmsMessageFolder(context);
		// An ID of -1 or lower skips the email delegate, so the folder then exposes only what the
		// mms/sms delegate returns.
		if (activeEmailAccount > -1)
			emailMessageFolder = new EmailMessageFolder(activeEmailAccount,
					context);
	}

	/**
	 * Set application context
	 */
	@Override
	public void setContext(Context c) {
		// The email check is needed because that delegate is optional.
		if (mmsSmsMessageFolder != null)
			mmsSmsMessageFolder.setContext(c);
		if (emailMessageFolder != null)
			emailMessageFolder.setContext(c);

	}

	/**
	 * Get a messages listing
	 * 
	 * @return MessageListingResponse instance
	 */
	@Override
	public MessageListingResponse getMessageListing(String name, int MaxListCount,
			int ListStartOffset, int SubjectLength, int ParameterMask,
			int FilterMessageType, String FilterPeriodBegin,
			String FilterPeriodEnd, int FilterReadStatus,
			String FilterRecipient, String FilterOriginator, int FilterPriority) {

		MessageListingResponse mlr = new MessageListingResponse();

		// One builder carries all filter and paging values and is handed to both delegates, so
		// whatever each one adds ends up in the single listing produced below.
		MessagesListingBuilder mlb = new MessagesListingBuilder(
				MaxListCount, ListStartOffset, SubjectLength, ParameterMask,
				FilterMessageType, FilterPeriodBegin, FilterPeriodEnd,
				FilterReadStatus, FilterRecipient, FilterOriginator,
				FilterPriority);

		mmsSmsMessageFolder.setMessagesListingBuilder(mlb);
		
		// Without an email delegate this response is the one returned; its status is kept and only
		// its size and listing are filled in below.
		mlr = mmsSmsMessageFolder.getMessageListing(name, MaxListCount,
				ListStartOffset, SubjectLength, ParameterMask,
				FilterMessageType, FilterPeriodBegin, FilterPeriodEnd,
				FilterReadStatus, FilterRecipient, FilterOriginator,
				FilterPriority);
		
		
		if (emailMessageFolder != null) {
			emailMessageFolder.setMessagesListingBuilder(mlb);
			// The email response replaces the mms/sms one, so with an email account the returned
			// status is the email folder's.
			mlr = emailMessageFolder.getMessageListing(name, MaxListCount,
					ListStartOffset, SubjectLength, ParameterMask,
					FilterMessageType, FilterPeriodBegin, FilterPeriodEnd,
					FilterReadStatus, FilterRecipient, FilterOriginator,
					FilterPriority);

			// Any status other than 160 from the email folder returns that response at once,
			// without a size or listing from the shared builder.
			if (mlr.status != ResponseCodes.OBEX_HTTP_OK)
				return mlr;
		}


		/* When no listing is requested, only count the messages of the target folder */
		FolderEntry newFolder = currentFolder.cd(name);
		// A zero MaxListCount with a folder that resolves asks each delegate for a count instead
		// of a listing; e.g. 5 SMS, 2 MMS and 3 email messages give a size of 10. Otherwise, or
		// when cd returns null, the size is whatever the builder collected.
		if(MaxListCount == 0 && newFolder!=null){
			int sms_count = mmsSmsMessageFolder.getSmsMessageListing(newFolder,
					mlb);
			int mms_count = mmsSmsMessageFolder.getMmsMessageListing(newFolder,
					mlb);
			int email_count = emailMessageFolder != null
					? emailMessageFolder.getMessageCount(newFolder) : 0;
			mlr.MessageListingSize = sms_count + mms_count + email_count;
		}else{
			mlr.MessageListingSize = mlb.getSize();
		}
		
		// The listing text is always taken from the shared builder, even in the count-only case.
		mlr.listing = mlb.toString();

		return mlr;
	}

	/**
	 * Used in getMessage to get a message
	 * 
	 * @param Handle
	 *            The handle of the message we're looking for
	 * @param Attachment
	 *            Is this an attachment request?
	 * @param Charset
	 *            Charset flag
	 * @param FractionRequest
	 *            is this the first or last request?
	 * @return a GetMessageResponse instance
	 */
	@Override
	public GetMessageResponse GetMessage(int Handle, boolean Attachment,
			int Charset, int FractionRequest) {

		GetMessageResponse ret = null;
		// The type from getMsgType picks the delegate: 3 and 8 go to mms/sms, 4 goes to email, and
		// anything else gets a 196 response.
		int type = this.getMsgType(Handle);
		switch (type) {
		
		case 3:
		case 8:	
			ret = mmsSmsMessageFolder.GetMessage(Handle, Attachment, Charset,
					FractionRequest);			

			break;

		case 4:
			// Type 4 without an email account gets the same 196 response as an unknown type.
			if (emailMessageFolder != null)
				ret = emailMessageFolder.GetMessage(Handle, Attachment,
						Charset, FractionRequest);
			else
				ret = new GetMessageResponse(ResponseCodes.OBEX_HTTP_NOT_FOUND);

			break;

		default:
			ret = new GetMessageResponse(ResponseCodes.OBEX_HTTP_NOT_FOUND);

		}

		return ret;
	}

	/**
	 * Handle a push file event
	 * 
	 * @param FolderName
	 * @param Transparent
	 *            Booleen indicating if we need to actually send the message
	 *            (false) or if we should save the message in the drafts folder
	 *            (true)
	 * @param Retry
	 *            true allows to retry a failed sending
	 * @param Charset
	 *            Charset flag
	 * @param msg
	 *            BMessage object representing a BMessage vCard to be sent
	 * @return PushMessageResponse of the folder that handled the message, or 209 when none can
	 * 
	 */
	@Override
	public PushMessageResponse PushMessage(String FolderName,
			boolean Transparent, boolean Retry, int Charset, BMessage msg) {

		// Routing here uses the BMessage's own type rather than a handle: 2, 4 and 8 go to mms/sms
		// and every other type goes to the email delegate, or gets 209 without one.
		if (msg.property.Type == BMessageProperty.TYPE_SMS_GSM_VALUE
				|| msg.property.Type == BMessageProperty.TYPE_SMS_CDMA_VALUE
				|| msg.property.Type == BMessageProperty.TYPE_MMS_VALUE) {
			return mmsSmsMessageFolder.PushMessage(FolderName, Transparent,
					Retry, Charset, msg);
		} else if (emailMessageFolder != null)
			return emailMessageFolder.PushMessage(FolderName, Transparent,
					Retry, Charset, msg);
		else
			return new PushMessageResponse(ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED);

	}

	/**
	 * Set Status (read status) of a message to the gives handle
	 * 
	 * @param handle
	 *            The message handle of the message we want to update
	 * @param StatusIndicator
	 *            The name of this status (read, deleted, whatever is in the MAP
	 *            spec)
	 * @param StatusValue
	 *            The status value (0 or 1)
	 * @return the response code of the folder handling the message, or 196
	 *         if no folder handles it
	 */
	@Override
	public int SetStatus(int handle, int StatusIndicator, int StatusValue) {

		int type = this.getMsgType(handle);
		switch (type) {
		case 3:
		case 8:			
			return mmsSmsMessageFolder.SetStatus(handle, StatusIndicator,
					StatusValue);
		case 4:
			// Without an email delegate, case 4 falls through to the default and returns 196.
			if (emailMessageFolder != null)
				return emailMessageFolder.SetStatus(handle, StatusIndicator,
						StatusValue);
		default:
			return ResponseCodes.OBEX_HTTP_NOT_FOUND;

		}
	}

	/**
	 * Change the current folder
	 * 
	 * @param name
	 *            The folder to move to
	 * @return 196 if a folder rejects the change, 160 otherwise
	 */
	@Override
	public int SetFolder(String name) {
		// Set folder in currentFolder object
		super.SetFolder(name);

		// The base class is updated first so that currentFolder follows the move. Because of the
		// short-circuit, a 196 from mms/sms leaves the email delegate's folder unchanged.
		if (mmsSmsMessageFolder.SetFolder(name) == ResponseCodes.OBEX_HTTP_NOT_FOUND
				|| (emailMessageFolder != null && emailMessageFolder.SetFolder(name) == ResponseCodes.OBEX_HTTP_NOT_FOUND))
			return ResponseCodes.OBEX_HTTP_NOT_FOUND;
		else
			return ResponseCodes.OBEX_HTTP_OK;

	}

	/**
	 * 
	 * @return 209 if there is no email account enabled, the result of the
	 *         email folder update otherwise
	 */
	@Override
	public int Update() {
		// No mms/sms work happens here; any result other than 209 comes solely from the email
		// folder.
		if (emailMessageFolder != null)
			return emailMessageFolder.Update();
		else
			return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
	}
}
