/*
 * Holds the mailbox and flagLoaded value EmailObserver last saw for one email.
 */
package com.samsung.map;

class EmailInfo {

	public int box;
	public int flag;

	public EmailInfo(int box, int flag) {
		this.box = box;
		this.flag = flag;
	}
}
