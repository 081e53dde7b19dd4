/*
 * The javax.obex transport over a connected RFCOMM socket: its two streams, and closing the
 * socket. The MAS instance id its callers pass is not needed for either.
 */
package com.samsung.map;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.ObexTransport;

public class BluetoothMapObexTransport implements ObexTransport {
	private BluetoothSocket socket;

	public BluetoothMapObexTransport(BluetoothSocket socket, int MASInstanceID) {
		this.socket = socket;
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}
