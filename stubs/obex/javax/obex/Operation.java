/*
 * Stand-in for the platform's javax.obex: one GET or PUT. On the client side the request goes
 * out when its answer is first asked for (or on close); on the server side it holds the request
 * as received and collects the reply's headers and body.
 */
package javax.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Operation {
    private final ClientSession session;
    final int opcode;
    /** Headers this side sends: the request's on a client, the reply's on a server. */
    final HeaderSet sent = new HeaderSet();
    HeaderSet received;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] in;
    int responseCode = -1;

    Operation(ClientSession session, int opcode, HeaderSet request) {
        this.session = session;
        this.opcode = opcode;
        sent.addAll(request);
        received = new HeaderSet();
    }

    Operation(HeaderSet request, byte[] body) {
        session = null;
        opcode = -1;
        received = request;
        in = body;
    }

    public OutputStream openOutputStream() {
        return out;
    }

    public InputStream openInputStream() throws IOException {
        finish();
        return new ByteArrayInputStream(in);
    }

    public HeaderSet getReceivedHeader() throws IOException {
        finish();
        return received;
    }

    public void sendHeaders(HeaderSet headers) {
        sent.addAll(headers);
    }

    public int getResponseCode() throws IOException {
        finish();
        return responseCode;
    }

    public void close() throws IOException {
        finish();
    }

    private void finish() throws IOException {
        if (session != null && responseCode < 0)
            session.exchange(this);
    }
}
