/*
 * Stand-in for the platform's javax.obex: the server end of an OBEX session. A thread of its own
 * reads each request from the transport, asks the handler, and answers, until the peer goes away.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSession extends Thread {
    private final ObexTransport transport;
    private final ServerRequestHandler handler;

    public ServerSession(ObexTransport transport, ServerRequestHandler handler) {
        super("OBEX server session");
        this.transport = transport;
        this.handler = handler;
        start();
    }

    @Override
    public void run() {
        try {
            InputStream in = transport.openInputStream();
            OutputStream out = transport.openOutputStream();
            while (true) {
                byte[] p = ObexPacket.read(in);
                int opcode = p[0] & 0xff;
                HeaderSet request = new HeaderSet();
                HeaderSet reply = new HeaderSet();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (opcode == 0x80) {
                    request.parse(p, 7, body);
                    int code = handler.onConnect(request, reply);
                    byte[] fields = { 0x10, 0, (byte) (ObexPacket.MAX_PACKET >> 8), (byte) ObexPacket.MAX_PACKET };
                    ObexPacket.write(out, code, fields, reply.toBytes());
                } else if (opcode == 0x81) {
                    request.parse(p, 3, body);
                    handler.onDisconnect(request, reply);
                    ObexPacket.write(out, ResponseCodes.OBEX_HTTP_OK, null, reply.toBytes());
                } else if (opcode == 0x85) {
                    request.parse(p, 5, body);
                    int code = handler.onSetPath(request, reply, (p[3] & 1) != 0, (p[3] & 2) == 0);
                    ObexPacket.write(out, code, null, reply.toBytes());
                } else if (opcode == 0x02 || opcode == 0x82) {
                    request.parse(p, 3, body);
                    // The whole body is read before onPut runs, where the platform calls onPut
                    // after the first packet and streams the rest.
                    while ((p[0] & 0xff) == 0x02) {
                        ObexPacket.write(out, ResponseCodes.OBEX_HTTP_CONTINUE, null, new byte[0]);
                        p = ObexPacket.read(in);
                        request.parse(p, 3, body);
                    }
                    Operation op = new Operation(request, body.toByteArray());
                    int code = handler.onPut(op);
                    ObexPacket.write(out, code, null, op.sent.toBytes());
                } else if (opcode == 0x83) {
                    request.parse(p, 3, body);
                    Operation op = new Operation(request, body.toByteArray());
                    int code = handler.onGet(op);
                    if (code == ResponseCodes.OBEX_HTTP_OK)
                        ObexPacket.send(in, out, ResponseCodes.OBEX_HTTP_CONTINUE, code,
                                op.sent.toBytes(), op.out.toByteArray(), false);
                    else
                        ObexPacket.write(out, code, null, op.sent.toBytes());
                } else {
                    // A GET spread over several packets (opcode 0x03) ends up here, where the
                    // platform accepts it.
                    ObexPacket.write(out, ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, null, new byte[0]);
                }
            }
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        try {
            transport.close();
        } catch (IOException e) {
        }
    }
}
