/*
 * Writes a BENV block into a byte stream as UTF-8: first the recipient vCards, then the nested
 * BBODY, then the closing line.
 */
package com.samsung.map;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

// BENV class
class BENV extends Indentable {

	public BBODY body = null;
	public ArrayList<VCard> recipients;

	public BENV(ArrayList<VCard> vcardsr, BBODY body) {
		this.body = body;
		recipients = vcardsr;
	}

	public void appendBytesToStream(ByteArrayOutputStream b) {

		String envelope = in + "BEGIN:BENV\r\n";

		if (recipients != null) {
			for (VCard vcard : recipients) {
				envelope += vcard.toString();
			}
		}
		byte[] envBytes;
		try {			
			envBytes = envelope.getBytes("UTF-8");
			
			
		} catch (UnsupportedEncodingException e) {
			envBytes = envelope.getBytes();
		}
		b.write(envBytes, 0, envBytes.length);
		// The body writes itself straight into the same stream, so the opening text must be
		// written before it to keep the block in order.
		if (body != null) {
			body.appendBytesToStream(b);
		}

		envelope = in + "END:BENV\r\n";

		try {
			envBytes = envelope.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			envBytes = envelope.getBytes();
		}
		b.write(envBytes, 0, envBytes.length);

	}

}
