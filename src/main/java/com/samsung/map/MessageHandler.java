/*
 * Handler subclass whose handleMessage accepts every message and does nothing with it.
 */
package com.samsung.map;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	// process incoming messages here
	}	
}
