/*
 * Writes a complete BMSG block as UTF-8, with version, status, type and folder lines, an optional
 * originator vCard and an optional envelope.
 */
package com.samsung.map;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * BMSG
 * 
 */
class BMSG extends Indentable {

	public String status = "";
	public String type = "";
	public String folder = "";
	public VCard originator = null;
	public BENV envelope = null;

	public BMSG(String status, String type, String folder) {
		super();
		this.status = status;
		this.type = type;
		this.folder = folder;
	}

	public void appendBytesToStream(ByteArrayOutputStream b) {

		// BMSG metadata
		String meta = "BEGIN:BMSG\r\n" + in + "VERSION:1.0\r\n" + in + "STATUS:"
				+ status + "\r\n" + in + "TYPE:" + type + "\r\n" + in
				+ "FOLDER:" + folder + "\r\n";

		if (originator != null) {
			meta += originator.toString();
		}

		byte[] metaAsBytes;
		try {
			metaAsBytes = meta.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			metaAsBytes = meta.getBytes();
		}

		b.write(metaAsBytes, 0, metaAsBytes.length);

		// The envelope appends its own bytes between the metadata and END:BMSG, so the writes must
		// stay in this order.
		if (envelope != null) {
			envelope.appendBytesToStream(b);
		}

		try {
			metaAsBytes = "END:BMSG\r\n".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			metaAsBytes = "END:BMSG\r\n".getBytes();
		}

		b.write(metaAsBytes, 0, metaAsBytes.length);

	}

}
