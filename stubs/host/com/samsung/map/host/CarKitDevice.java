/*
 * Host stand-in for the remote car kit as the phone's BluetoothDevice sees it (a Robolectric
 * shadow): sdpSearch for the MNS UUID answers, once the main looper runs, with the ACTION_SDP_RECORD broadcast of its MNS
 * record, and createInsecureRfcommSocket on that record's channel gives a socket whose other end
 * is the car kit's MNS server, which keeps the event reports it receives.
 */
package com.samsung.map.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.SdpMnsRecord;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.ServerSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class CarKitDevice extends ShadowBluetoothDevice {
    public static final int MNS_CHANNEL = 17;
    static final ParcelUuid MNS_UUID = ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");
    static final byte[] MNS_TARGET = new byte[] {
        (byte) 0xbb, 0x58, 0x2b, 0x41, 0x42, 0x0c, 0x11, (byte) 0xdb,
        (byte) 0xb0, (byte) 0xde, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66
    };

    /** What the MNS server saw, in order: CONNECT, DISCONNECT and "<instance> <report>". */
    public static final List<String> received = new ArrayList<String>();
    /** How many of the next CONNECTs the MNS server refuses, each recorded as REFUSED. */
    public static int refuse;

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected boolean sdpSearch(ParcelUuid uuid) {
        if (!uuid.equals(MNS_UUID))
            return false;
        Intent intent = new Intent(BluetoothDevice.ACTION_SDP_RECORD);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_UUID, uuid);
        intent.putExtra(BluetoothDevice.EXTRA_SDP_RECORD, new SdpMnsRecord(0, MNS_CHANNEL, 0x0100, 0x1f, "MAP MNS"));
        // The answer comes later, as the radio's would.
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        return true;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        if (channel != MNS_CHANNEL)
            throw new IOException("no service on channel " + channel);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        new ServerSession(new Link(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()),
                new MnsServer());
        return socket;
    }

    /** Waits up to ten seconds for a received entry that contains text. */
    public static String await(String text) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            synchronized (received) {
                for (String r : received)
                    if (r.contains(text))
                        return r;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the car kit's MNS server got no '" + text + "': " + received);
    }

    private static void add(String entry) {
        synchronized (received) {
            received.add(entry);
        }
    }

    private static class MnsServer extends ServerRequestHandler {
        @Override
        public int onConnect(HeaderSet request, HeaderSet reply) {
            if (!Arrays.equals((byte[]) request.getHeader(HeaderSet.TARGET), MNS_TARGET))
                return ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE;
            if (refuse > 0) {
                refuse--;
                add("REFUSED");
                return ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE;
            }
            reply.setHeader(HeaderSet.WHO, MNS_TARGET);
            reply.setHeader(HeaderSet.CONNECTION_ID, new byte[] { 0, 0, 0, 1 });
            add("CONNECT");
            return ResponseCodes.OBEX_HTTP_OK;
        }

        @Override
        public void onDisconnect(HeaderSet request, HeaderSet reply) {
            add("DISCONNECT");
        }

        @Override
        public int onPut(Operation op) {
            try {
                HeaderSet request = op.getReceivedHeader();
                byte[] params = (byte[]) request.getHeader(HeaderSet.APPLICATION_PARAMETER);
                if (!"x-bt/MAP-event-report".equals(request.getHeader(HeaderSet.TYPE))
                        || params == null || params.length < 3 || params[0] != 0x0F)
                    return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = op.openInputStream();
                for (int b; (b = in.read()) >= 0;)
                    body.write(b);
                add(params[2] + " " + body.toString("UTF-8"));
                return ResponseCodes.OBEX_HTTP_OK;
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }
        }
    }
}
