/*
 * Name and value of one email header, written by BBODY before the message text.
 */
package com.samsung.map;

class Header {
	public String name;
	public String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
