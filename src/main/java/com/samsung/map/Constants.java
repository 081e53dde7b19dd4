/*
 * Values shared by the MAS and MNS sides.
 */
package com.samsung.map;

class Constants {
	/**
	 * A message handle as MAP writes it: hexadecimal, zero-padded to 16 digits; 81 gives
	 * "0000000000000051".
	 */
	static String handleToString(int handle) {
		return String.format("%016X", handle & 0xffffffffL);
	}
}
