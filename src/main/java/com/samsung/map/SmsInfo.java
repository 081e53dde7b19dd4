/*
 * Holds an SMS's type and proto values as two public ints.
 */
package com.samsung.map;

class SmsInfo{
	
	public int type;
	public int proto;

	public SmsInfo( int type, int proto)
	{
		this.type = type;
		this.proto = proto;
	}

}
