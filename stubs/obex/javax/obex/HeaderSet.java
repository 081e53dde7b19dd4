/*
 * Stand-in for the platform's javax.obex: the headers of one OBEX request or response, and their
 * encoding as OBEX frames them (the two high bits of the id give the form: Unicode text, bytes,
 * one byte or four bytes).
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HeaderSet {
    public static final int NAME = 0x01;
    public static final int TYPE = 0x42;
    public static final int TARGET = 0x46;
    public static final int WHO = 0x4A;
    public static final int APPLICATION_PARAMETER = 0x4C;
    public static final int CONNECTION_ID = 0xCB;
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;

    /** The response code of the packet these headers came with. */
    public int responseCode = -1;
    private final Map<Integer, Object> headers = new LinkedHashMap<Integer, Object>();

    /**
     * Gives -1 for headers that were never parsed, where the platform's HeaderSet throws
     * IOException.
     */
    public int getResponseCode() throws IOException {
        return responseCode;
    }

    /**
     * Unlike the platform's setHeader, there is no check that the value's type suits the id; a
     * wrong type fails only later, in toBytes.
     */
    public void setHeader(int headerID, Object headerValue) {
        headers.put(headerID, headerValue);
    }

    public Object getHeader(int headerID) {
        return headers.get(headerID);
    }

    void addAll(HeaderSet other) {
        headers.putAll(other.headers);
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Object> h : headers.entrySet()) {
            int id = h.getKey();
            Object v = h.getValue();
            if (v == null)
                continue;
            byte[] data;
            if ((id & 0xC0) == 0xC0) {
                out.write(id);
                out.write((byte[]) v, 0, 4);
                continue;
            } else if ((id & 0xC0) == 0) {
                String s = (String) v;
                data = s.isEmpty() ? new byte[0] : (s + "\0").getBytes(StandardCharsets.UTF_16BE);
            } else if (v instanceof String) {
                data = (v + "\0").getBytes(StandardCharsets.US_ASCII);
            } else {
                data = (byte[]) v;
            }
            writeHeader(out, id, data, 0, data.length);
        }
        return out.toByteArray();
    }

    static void writeHeader(ByteArrayOutputStream out, int id, byte[] data, int off, int len) {
        out.write(id);
        out.write((len + 3) >> 8);
        out.write(len + 3);
        out.write(data, off, len);
    }

    /** Reads the headers of a packet from off on; Body and End-of-Body go to body. */
    void parse(byte[] packet, int off, ByteArrayOutputStream body) {
        responseCode = packet[0] & 0xff;
        while (off < packet.length) {
            int id = packet[off] & 0xff;
            if ((id & 0xC0) == 0xC0) {
                // Four-byte headers stay byte arrays here; the platform gives a Long for all but
                // Connection Id.
                headers.put(id, Arrays.copyOfRange(packet, off + 1, off + 5));
                off += 5;
                continue;
            } else if ((id & 0xC0) == 0x80) {
                headers.put(id, packet[off + 1]);
                off += 2;
                continue;
            }
            int len = ((packet[off + 1] & 0xff) << 8) | (packet[off + 2] & 0xff);
            byte[] data = Arrays.copyOfRange(packet, off + 3, off + len);
            off += len;
            if (id == BODY || id == END_OF_BODY) {
                body.write(data, 0, data.length);
            } else if ((id & 0xC0) == 0) {
                headers.put(id, trim(new String(data, StandardCharsets.UTF_16BE)));
            } else if (id == TYPE) {
                headers.put(id, trim(new String(data, StandardCharsets.US_ASCII)));
            } else {
                headers.put(id, data);
            }
        }
    }

    private static String trim(String s) {
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }
}
