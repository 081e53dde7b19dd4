/*
 * Decodes a byte array of tag, length and value triplets into a map from tag to value, all at
 * construction. Parse walks the array with the shared cursor i, which the getByte, getWord,
 * getDouble and getString readers advance. getInt and getString(id, def) then look values up,
 * falling back to the caller's default.
 */
package com.samsung.map;

import java.util.HashMap;

class MapApplicationParameter {
	private byte[] data;
	HashMap<Integer, Object> parameters;
	/**
	 * Read cursor into data; only Parse and the private readers move it.
	 */
	int i;
	
	MapApplicationParameter(byte[] data) {
		this.data = data;
		parameters = new HashMap<Integer, Object>();
		i = 0;
		Parse();
	}
	
	public int getInt(int id, int def) {
		Object v = parameters.get(id);
		if(v != null)
			return ((Integer)v).intValue();
		else return def;
	}
	
	public String getString(int id, String def) {
		String v = def;
		Object obj = parameters.get(id);
		if(obj != null)
			v = (String)obj;
		return v;
	}
	
	private int getByte() {
		int r = data[i] & 0xff;
		i++;
		return r;
	}
	
	/**
	 * Big-endian 16-bit read, e.g. bytes 0x01 0x02 give 258.
	 */
	private int getWord() {
		int rhigh = data[i] & 0xff;
		int rlow = data[i+1] & 0xff;
		i += 2;
		int r = (rhigh << 8) + rlow;
		return r;
	}
	
	/**
	 * Big-endian 32-bit read; a first byte of 0x80 or more yields a negative int.
	 */
	private int getDouble() {
		int hhigh = data[i] & 0xff;
		int hlow = data[i+1] & 0xff;
		int lhigh = data[i+2] & 0xff;
		int llow = data[i+3] & 0xff;
		int r = (hhigh << 24) + (hlow << 16) + (lhigh <<8) + llow;
		i += 4;
		return r;
	}
	
	/**
	 * Decodes with the platform default charset.
	 */
	private String getString(int length) {
		String ret = new String(data, i, length);
		i += length;
		return ret;
	}
	
	/**
	 * True when n more bytes remain after the cursor; a negative n is rejected.
	 */
	private boolean fits(int n) {
		return n >= 0 && n <= data.length - i;
	}
	
	void Parse() {
		if(data == null)
			return;
		while(i < data.length) {
			// Stops when a tag and length byte pair cannot be read, or when the declared length
			// runs past the end.
			if(!fits(2))
				break;
			int tag = getByte();
			int length = getByte();
			if(!fits(length))
				break;
			Object value = null; 
			// Numeric tags read one, two or four bytes according to the tag, not the declared
			// length. String tags read exactly length bytes. Unknown tags skip length bytes and
			// are stored with a null value, so getInt returns the default for them. For example,
			// bytes 01 02 00 0A store tag 1 as 10.
			switch (tag) {
			case 1:
				if(fits(2)) value = getWord();
				break;
			case 2:
				if(fits(2)) value = getWord();
				break;
			case 3:
				if(fits(1)) value = getByte();
				break;
			case 4:
				value = getString(length);
				break;
			case 5:
				value = getString(length);
				break;
			case 6:
				if(fits(1)) value = getByte();
				break;
			case 7:
				value = getString(length);
				break;
			case 8:
				value = getString(length);
				break;
			case 9:
				if(fits(1)) value = getByte();
				break;
			case 10:
				if(fits(1)) value = getByte();
				break;
			case 11:
				if(fits(1)) value = getByte();
				break;
			case 12:
				if(fits(1)) value = getByte();
				break;
			case 14:
				if(fits(1)) value = getByte();
				break;
			case 15:
				if(fits(1)) value = getByte();
				break;
			case 16:
				if(fits(4)) value = getDouble();
				break;
			case 17:
				if(fits(2)) value = getWord();
				break;
			case 18:
				if(fits(2)) value = getWord();
				break;
			case 19:
				if(fits(1)) value = getByte();
				break;
			case 20:
				if(fits(1)) value = getByte();
				break;
			case 21:
				if(fits(1)) value = getByte();
				break;
			case 23:
				if(fits(1)) value = getByte();
				break;
			case 24:
				if(fits(1)) value = getByte();
				break;
			default:
				i += length;
				break;
			}
			parameters.put(tag, value);
		}
	}
}
