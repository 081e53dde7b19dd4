/*
 * One SMS or MMS deleted through SetStatus, kept with the values the DELETED folder's listing
 * shows for it once its provider row is gone.
 */
package com.samsung.map;

import java.util.Date;

/**
 * One deleted SMS or MMS; the class has no constructor of its own, so every field keeps its Java
 * default (null, 0, false) until add is called.
 */
class DeletedSmsMms {
	public int Handle;
	public String subject;
	public Date DateTime;
	public String senderName;
	public String senderAddressing;
	public String replaytoAddressing;
	public String recipientName;
	public String recipientAddressing;
	public int type;
	public int size;
	public boolean text;
	public int receptionStatus;
	public int attachmentSize;
	public boolean priority;
	public boolean read;
	public boolean sent;
	public boolean protect;

	/**
	 * add sets all seventeen fields at once and replaces any earlier values, so an object always
	 * describes exactly one deleted message and cannot be filled in part.
	 */
	public void add(int Handle, String subject, Date DateTime, String senderName,
			String senderAddressing, String replaytoAddressing, String recipientName,
			String recipientAddressing, int type, int size, boolean text, int receptionStatus,
			int attachmentSize, boolean priority, boolean read, boolean sent, boolean protect) {
		this.Handle = Handle;
		this.subject = subject;
		this.DateTime = DateTime;
		this.senderName = senderName;
		this.senderAddressing = senderAddressing;
		this.replaytoAddressing = replaytoAddressing;
		this.recipientName = recipientName;
		this.recipientAddressing = recipientAddressing;
		this.type = type;
		this.size = size;
		this.text = text;
		this.receptionStatus = receptionStatus;
		this.attachmentSize = attachmentSize;
		this.priority = priority;
		this.read = read;
		this.sent = sent;
		this.protect = protect;
	}
}
