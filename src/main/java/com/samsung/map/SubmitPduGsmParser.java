/*
 * Reads a GSM SMS-SUBMIT PDU from front to back with a single cursor, cur. Each getter decodes the
 * field at cur and advances it, so callers must invoke them in the order the fields appear.
 * constructUserData stores the user data and parsed header, and leaves cur at the first byte after
 * the header. getUserDataGSM7Bit or getUserDataUCS2 then decode the text from there; the 7-bit
 * path uses the septet padding that constructUserData computed.
 */
package com.samsung.map;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.SmsHeader;
import com.android.internal.telephony.gsm.GsmSmsAddress;

import java.io.UnsupportedEncodingException;

public class SubmitPduGsmParser {

	byte[] pdu;
	int cur;
	int mUserDataSeptetPadding;
	byte[] userData;
	SmsHeader userDataHeader;

	SubmitPduGsmParser(byte[] pdu) {
		this.pdu = pdu;
		cur = 0;
		mUserDataSeptetPadding = 0;
	}

	/**
	 * Returns the SC address of the SMS
	 *
	 * @return SC address string, null if not present or unable to parse
	 */
	String getSCAddress() {
		String ret;
		int len = getByte();

		if (len == 0) {
			ret = null;
		} else {
			try {
				ret = PhoneNumberUtils.calledPartyBCDToString(pdu, cur, len);
			} catch (RuntimeException tr) {
				Log.e("SubmitPduParser", "invalid SC address: ", tr);
				ret = null;
			}
		}
		// cur moves past len bytes even when decoding fails, so the next field is still read from
		// the right offset.
		cur += len;
		return ret;
	}

	/**
	 * Returns the next byte in the PDU and advances the next byte position
	 *
	 * @return the next byte in the PDU
	 */
	int getByte() {
		// The mask turns the signed byte into 0..255; reading past the end throws
		// ArrayIndexOutOfBoundsException.
		return pdu[cur++] & 0xff;
	}

	/**
	 * Parses an address field
	 *
	 * @return the address as text, null if parsing fails
	 */
	String getAddress() {
		String ret;
		int addressLength = pdu[cur] & 0xff;
		// The first byte counts digits, packed two per byte, plus one length byte and one type
		// byte: 11 digits give 2 + 6 = 8 bytes.
		int lengthBytes = 2 + (addressLength + 1) / 2;
		try {
			ret = new GsmSmsAddress(pdu, cur, lengthBytes).getAddressString();
		} catch (Exception e) {
			Log.e("SubmitPduParser", e.getMessage());
			ret = null;
		}
		cur += lengthBytes;
		return ret;
	}

	int constructUserData(boolean hasUserDataHeader, boolean dataInSeptets) {
		int offset = Math.min(cur, pdu.length);
		// Bytes missing at the end of the PDU read as 0 instead of throwing.
		int userDataLength = offset < pdu.length ? pdu[offset++] & 0xff : 0;
		int headerSeptets = 0;
		int userDataHeaderLength = 0;

		if (hasUserDataHeader) {
			userDataHeaderLength = offset < pdu.length ? pdu[offset++] & 0xff : 0;
			userDataHeaderLength = Math.min(userDataHeaderLength, pdu.length - offset);

			byte[] udh = new byte[userDataHeaderLength];
			System.arraycopy(pdu, offset, udh, 0, userDataHeaderLength);
			userDataHeader = SmsHeader.fromByteArray(udh);
			offset += userDataHeaderLength;

			// The header and its length byte are counted in whole septets. A 5-byte header gives
			// 48 bits, which rounds up to 7 septets and leaves 1 padding bit before the first text
			// septet.
			int headerBits = (userDataHeaderLength + 1) * 8;
			headerSeptets = headerBits / 7;
			headerSeptets += (headerBits % 7) > 0 ? 1 : 0;
			mUserDataSeptetPadding = (headerSeptets * 7) - headerBits;
		}

		int bufferLen;
		if (dataInSeptets){
			// For 7-bit data the length byte counts septets, so all remaining bytes are taken. For
			// 8-bit data it counts bytes, minus the header and its length byte, floored at 0.
			bufferLen = pdu.length - offset;
		} else {
			bufferLen = userDataLength - (hasUserDataHeader ? (userDataHeaderLength + 1) : 0);
			if (bufferLen < 0) {
				bufferLen = 0;
			}
		}
		if (bufferLen > pdu.length - offset) {
			bufferLen = pdu.length - offset;
		}

		userData = new byte[bufferLen];
		System.arraycopy(pdu, offset, userData, 0, userData.length);
		cur = offset;

		int count;
		if (dataInSeptets) {
			// A length of 160 septets with a 7-septet header leaves 153 text septets.
			count = userDataLength - headerSeptets;
		} else {
			count = userData.length;
		}

		if (count < 0) {
			count = 0;
		}
		return count;
	}

	byte[] getUserData() {
		return userData;
	}

	byte[] getUserDataHeader() {
		return userDataHeader == null ? null : SmsHeader.toByteArray(userDataHeader);
	}

	String getUserDataGSM7Bit(int septetCount) {
		String ret;
		ret = GsmAlphabet.gsm7BitPackedToString(pdu, cur, septetCount, mUserDataSeptetPadding, 0, 0);
		// Advances by whole bytes only: 153 septets make 1071 bits, which moves cur by 133.
		cur += (septetCount * 7) / 8;
		return ret;
	}

	String getUserDataUCS2(int byteCount) {
		String ret;
		int start = Math.min(cur, pdu.length);
		// The count is clamped to the bytes left, so a short PDU yields shorter text instead of
		// throwing; Java's utf-16 decoding reads big-endian unless a byte order mark says
		// otherwise.
		byteCount = Math.max(0, Math.min(byteCount, pdu.length - start));
		try {
			ret = new String(pdu, start, byteCount, "utf-16");
		} catch (UnsupportedEncodingException ex) {
			ret = "";
			Log.e("SubmitPduParser", "implausible UnsupportedEncodingException", ex);
		}
		cur += byteCount;
		return ret;
	}
}
