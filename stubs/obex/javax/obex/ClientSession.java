/*
 * Stand-in for the platform's javax.obex: the client end of an OBEX session. Each call sends one
 * request and waits for its answer; the answer's headers carry its response code.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ClientSession {
    private final ObexTransport transport;
    private final InputStream in;
    private final OutputStream out;

    public ClientSession(ObexTransport transport) throws IOException {
        this.transport = transport;
        in = transport.openInputStream();
        out = transport.openOutputStream();
    }

    public HeaderSet connect(HeaderSet headers) throws IOException {
        byte[] fields = { 0x10, 0, (byte) (ObexPacket.MAX_PACKET >> 8), (byte) ObexPacket.MAX_PACKET };
        // The Connection Id in the reply is not kept and added to later requests, as the
        // platform's session does, so each HeaderSet must carry it itself.
        return request(0x80, fields, headers, 7);
    }

    public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create) throws IOException {
        byte[] fields = { (byte) ((backup ? 1 : 0) | (create ? 0 : 2)), 0 };
        return request(0x85, fields, headers, 3);
    }

    public HeaderSet disconnect(HeaderSet headers) throws IOException {
        return request(0x81, null, headers, 3);
    }

    public Operation get(HeaderSet headers) {
        return new Operation(this, 0x83, headers);
    }

    public Operation put(HeaderSet headers) {
        return new Operation(this, 0x82, headers);
    }

    public void close() throws IOException {
        transport.close();
    }

    private synchronized HeaderSet request(int opcode, byte[] fields, HeaderSet headers, int off)
            throws IOException {
        ObexPacket.write(out, opcode, fields, headers == null ? new byte[0] : headers.toBytes());
        HeaderSet reply = new HeaderSet();
        reply.parse(ObexPacket.read(in), off, new ByteArrayOutputStream());
        return reply;
    }

    synchronized void exchange(Operation op) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] reply;
        if (op.opcode == 0x82) {
            reply = ObexPacket.send(in, out, 0x02, 0x82, op.sent.toBytes(), op.out.toByteArray(), true);
        } else {
            ObexPacket.write(out, 0x83, null, op.sent.toBytes());
            reply = ObexPacket.read(in);
            while ((reply[0] & 0xff) == ResponseCodes.OBEX_HTTP_CONTINUE) {
                op.received.parse(reply, 3, body);
                ObexPacket.write(out, 0x83, null, new byte[0]);
                reply = ObexPacket.read(in);
            }
        }
        op.received.parse(reply, 3, body);
        op.in = body.toByteArray();
        op.responseCode = reply[0] & 0xff;
    }
}
