/*
 * Stand-in for the platform's javax.obex: reads and writes OBEX packets (opcode or response code,
 * 16-bit length, fields, headers) and sends a body longer than one packet as several.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ObexPacket {
    static final int MAX_PACKET = 4096;

    private ObexPacket() {
    }

    static byte[] read(InputStream in) throws IOException {
        int code = in.read();
        int high = in.read();
        int low = in.read();
        if (code < 0 || high < 0 || low < 0)
            throw new EOFException("OBEX session closed");
        byte[] packet = new byte[(high << 8) | low];
        packet[0] = (byte) code;
        packet[1] = (byte) high;
        packet[2] = (byte) low;
        for (int off = 3; off < packet.length;) {
            int n = in.read(packet, off, packet.length - off);
            if (n < 0)
                throw new EOFException("OBEX packet cut short");
            off += n;
        }
        return packet;
    }

    static void write(OutputStream out, int code, byte[] fields, byte[] headers) throws IOException {
        int len = 3 + (fields == null ? 0 : fields.length) + headers.length;
        ByteArrayOutputStream p = new ByteArrayOutputStream(len);
        p.write(code);
        p.write(len >> 8);
        p.write(len);
        if (fields != null)
            p.write(fields, 0, fields.length);
        p.write(headers, 0, headers.length);
        out.write(p.toByteArray());
        out.flush();
    }

    /**
     * Sends headers, then the body in Body headers, each packet but the last with code more and
     * the last, holding End-of-Body, with code last. After each packet but the last the peer's
     * next packet is read: a client stops there unless it is Continue. A client (readLast) also
     * reads and returns the answer to the last packet.
     */
    static byte[] send(InputStream in, OutputStream out, int more, int last, byte[] headers,
            byte[] body, boolean readLast) throws IOException {
        int pos = 0;
        boolean first = true;
        while (true) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            if (first)
                p.write(headers, 0, headers.length);
            int n = Math.min(MAX_PACKET - 6 - p.size(), body.length - pos);
            boolean end = pos + n == body.length;
            HeaderSet.writeHeader(p, end ? HeaderSet.END_OF_BODY : HeaderSet.BODY, body, pos, n);
            pos += n;
            write(out, end ? last : more, null, p.toByteArray());
            if (end)
                return readLast ? read(in) : null;
            byte[] reply = read(in);
            if (readLast && (reply[0] & 0xff) != ResponseCodes.OBEX_HTTP_CONTINUE)
                return reply;
            first = false;
        }
    }
}
