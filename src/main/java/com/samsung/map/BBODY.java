/*
 * Holds a message body as bytes and writes it out as a BBODY block whose LENGTH covers the
 * optional email headers, the buffered content and the MSG markers. The constructor buffers the
 * initial text, and appendString and appendBytes add more. appendBytesToStream must run last,
 * because it measures the buffer at the moment it is called.
 */
package com.samsung.map;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

// BBODY class
class BBODY extends Indentable {

	String encoding;
	String charset;
	String language;
	ByteArrayOutputStream baos;
	ArrayList<Header> headers = null;

	public BBODY(String enc, String chr, String lang,
			ArrayList<Header> emailHeaders, String msg) {
		encoding = enc;
		charset = chr;
		language = lang;
		headers = emailHeaders;

		baos = new ByteArrayOutputStream();
		this.appendString(msg);

	}

	/**
	 * Raw bytes are cut into chunks of at most 998 bytes, each followed by CRLF; e.g. 2000 bytes
	 * become chunks of 998, 998 and 4. Advancing by 998 every time is enough, because the loop
	 * ends once offset reaches or passes the length.
	 */
	public void appendBytes(byte[] buf) {
		if (buf != null) {

			int offset = 0;
			int len;

			// Split the data into lines of at most 998 bytes
			while (buf.length > offset) {
				if (buf.length - offset > 998) {
					len = 998;
				} else {
					len = buf.length - offset;
				}

				baos.write(buf, offset, len);
				baos.write("\r\n".getBytes(), 0, 2);

				offset = offset + 998;
			}

		}
	}

	public void appendString(String msg) {
		if (msg != null) {
			byte[] buf;

			// Splitting on CRLF and rejoining puts in before each line and ends each line with
			// CRLF; trailing empty lines are dropped by split.
			String messageLines[] = msg.split("\r\n");

			String body_content = "";

			for (String line : messageLines) {
				body_content = body_content + in + line + "\r\n";
			}

			try {
				buf = body_content.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				buf = body_content.getBytes();
			}
			baos.write(buf, 0, buf.length);
		}
	}

	public void appendBytesToStream(ByteArrayOutputStream b) {

		// body
		String body = in + "BEGIN:BBODY\r\n";
		if (encoding != null && !encoding.equals("")) {
			body += in + "ENCODING:" + encoding + "\r\n";
		}
		if (charset != null && !charset.equals("")) {
			body += in + "CHARSET:" + charset + "\r\n";
		}
		if (language != null && !language.equals("")) {
			body += in + "LANGUAGE:" + language + "\r\n";
		}

		String body_headers = "";
		byte[] bodyHeadersAsBytes;

		// When present, the header block ends with an empty line that separates it from the
		// content.
		if (headers != null && headers.size() > 0) {
			for (Header header : headers) {
				body_headers += in + header.name + ":" + header.value + "\r\n";
			}
			body_headers += "\r\n"; // End of headers
		}
		try {
			bodyHeadersAsBytes = body_headers.getBytes("UTF-8");			
		} catch (UnsupportedEncodingException e) {
			bodyHeadersAsBytes = body_headers.getBytes();
		}

		// Calculate the length
		int size = baos.size() + bodyHeadersAsBytes.length
				+ "BEGIN:MSG\r\n".length() + "END:MSG\r\n".length();

		body += in + "LENGTH:" + size + "\r\n" + in + "BEGIN:MSG\r\n";

		byte[] bodyAsBytes;

		try {
			bodyAsBytes = body.getBytes("UTF-8");
						
		} catch (UnsupportedEncodingException e) {
			bodyAsBytes = body.getBytes();
		}

		b.write(bodyAsBytes, 0, bodyAsBytes.length);
		b.write(bodyHeadersAsBytes, 0, bodyHeadersAsBytes.length);
		b.write(baos.toByteArray(), 0, baos.size());

		body = in + "END:MSG\r\n" +
				in + "END:BBODY\r\n";

		try {
			bodyAsBytes = body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bodyAsBytes = body.getBytes();
		}

		b.write(bodyAsBytes, 0, bodyAsBytes.length);

	}

}
