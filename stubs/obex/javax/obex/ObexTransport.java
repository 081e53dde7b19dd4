/*
 * Stand-in for the platform's javax.obex (a shared library on the phones this was written for,
 * not in the SDK): the byte streams one OBEX session runs over.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ObexTransport {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
