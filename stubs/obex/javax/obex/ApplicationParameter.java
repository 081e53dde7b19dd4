/*
 * Stand-in for the platform's javax.obex: builds the tag, length, value triplets of an OBEX
 * Application Parameters header.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;

public final class ApplicationParameter {
    private final ByteArrayOutputStream params = new ByteArrayOutputStream();

    public void addAPPHeader(byte tag, byte len, byte[] value) {
        params.write(tag);
        params.write(len);
        params.write(value, 0, len & 0xff);
    }

    public byte[] getAPPparam() {
        return params.toByteArray();
    }
}
