/*
 * Host stand-in: the remote device's end of an RFCOMM link, read and written through the pipes
 * of a Robolectric BluetoothSocket. A pipe refuses while the thread last on the phone's side has
 * ended; a radio link doesn't, so this end waits and tries again while the socket is open.
 */
package com.samsung.map.host;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.ObexTransport;

public class Link implements ObexTransport {
    private final BluetoothSocket socket;
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean closed;

    public Link(BluetoothSocket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    private void retry(IOException e, long since) throws IOException {
        if (closed || !socket.isConnected() || System.currentTimeMillis() - since > 30000)
            throw e;
        try {
            Thread.sleep(10);
        } catch (InterruptedException ie) {
            throw e;
        }
    }

    @Override
    public InputStream openInputStream() {
        return new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                long since = System.currentTimeMillis();
                while (true) {
                    try {
                        return in.read(b, off, len);
                    } catch (IOException e) {
                        retry(e, since);
                    }
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
        };
    }

    @Override
    public OutputStream openOutputStream() {
        return new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                long since = System.currentTimeMillis();
                while (true) {
                    try {
                        out.write(b, off, len);
                        out.flush();
                        return;
                    } catch (IOException e) {
                        retry(e, since);
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }
        };
    }

    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
    }
}
