/*
 * Host stand-in for the car kit's MAP client: it connects to a MAS listener of the phone (the
 * socket Robolectric's server socket hands to accept()) and sends OBEX requests through the stubs'
 * javax.obex client.
 */
package com.samsung.map.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.obex.ApplicationParameter;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class CarKit {
    public static final byte[] MAS_TARGET = new byte[] {
        (byte) 0xbb, 0x58, 0x2b, 0x40, 0x42, 0x0c, 0x11, (byte) 0xdb,
        (byte) 0xb0, (byte) 0xde, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66
    };
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private final ClientSession session;

    /** The answer to one request: its response code, headers and body. */
    public static class Reply {
        public int code;
        public HeaderSet headers;
        public String body;
    }

    public CarKit(BluetoothServerSocket listener) throws IOException {
        ShadowBluetoothServerSocket server = Shadow.extract(listener);
        BluetoothSocket socket = server.deviceConnected(device);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        session = new ClientSession(new Link(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()));
    }

    public int connect(byte[] target) throws IOException {
        HeaderSet request = new HeaderSet();
        request.setHeader(HeaderSet.TARGET, target);
        return session.connect(request).responseCode;
    }

    /** ".." goes up one level, "" to the root. */
    public int setPath(String name) throws IOException {
        HeaderSet request = new HeaderSet();
        if (!name.equals(".."))
            request.setHeader(HeaderSet.NAME, name);
        return session.setPath(request, name.equals(".."), false).responseCode;
    }

    public Reply get(String type, String name, ApplicationParameter params) throws IOException {
        return answer(session.get(request(type, name, params)));
    }

    public Reply put(String type, String name, ApplicationParameter params, String body) throws IOException {
        Operation op = session.put(request(type, name, params));
        op.openOutputStream().write(body.getBytes("UTF-8"));
        op.close();
        return answer(op);
    }

    public void disconnect() throws IOException {
        session.disconnect(new HeaderSet());
        session.close();
    }

    /** Application parameters from tag, length, value triplets; values are big-endian numbers. */
    public static ApplicationParameter params(int... tagLengthValue) {
        ApplicationParameter params = new ApplicationParameter();
        for (int i = 0; i < tagLengthValue.length; i += 3) {
            byte[] value = new byte[tagLengthValue[i + 1]];
            for (int b = 0; b < value.length; b++)
                value[b] = (byte) (tagLengthValue[i + 2] >> (8 * (value.length - 1 - b)));
            params.addAPPHeader((byte) tagLengthValue[i], (byte) value.length, value);
        }
        return params;
    }

    private static HeaderSet request(String type, String name, ApplicationParameter params) {
        HeaderSet request = new HeaderSet();
        request.setHeader(HeaderSet.TYPE, type);
        request.setHeader(HeaderSet.NAME, name);
        if (params != null)
            request.setHeader(HeaderSet.APPLICATION_PARAMETER, params.getAPPparam());
        return request;
    }

    private static Reply answer(Operation op) throws IOException {
        Reply reply = new Reply();
        reply.code = op.getResponseCode();
        reply.headers = op.getReceivedHeader();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = op.openInputStream();
        for (int b; (b = in.read()) >= 0;)
            body.write(b);
        reply.body = body.toString("UTF-8");
        return reply;
    }
}
