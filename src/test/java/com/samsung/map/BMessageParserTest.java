/*
 * Runs BMessageParser on in-memory strings under Robolectric. One case checks that a full SMS with
 * a nested envelope lands in the expected BMessage fields. The other checks that each kind of
 * malformed input yields its own ParsingStatus.
 */
package com.samsung.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.map.bmessage.BMessage;
import com.samsung.map.parser.BMessageParser;
import com.samsung.map.parser.ParsingStatus;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BMessageParserTest {
    static final String HEAD = "BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:UNREAD\r\nTYPE:SMS_GSM\r\nFOLDER:TELECOM/MSG/OUTBOX\r\n";
    static final String ORIGINATOR = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Me\r\nTEL:+15550009\r\nEND:VCARD\r\n";

    /**
     * The helper asserts the status first and returns the parser, so callers can read getBMessage
     * afterwards.
     */
    private static BMessageParser parse(String text, ParsingStatus expected) throws Exception {
        BMessageParser parser = new BMessageParser(new StringReader(text));
        assertEquals(expected, parser.parse());
        return parser;
    }

    @Test
    public void completeSmsWithNestedEnvelope() throws Exception {
        // The outer BENV holds only the recipient, so its content is null. The inner BENV holds
        // the body, whose lines lose their leading spaces and are joined by CRLF with no trailing
        // break.
        BMessage msg = parse(HEAD + ORIGINATOR
                + "BEGIN:BENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\nFN:Alice A\r\nTEL:+15550001\r\nEND:VCARD\r\n"
                + "BEGIN:BENV\r\nBEGIN:BBODY\r\nENCODING:8BIT\r\nCHARSET:UTF-8\r\nLENGTH:30\r\n"
                + "BEGIN:MSG\r\n  line one\r\n  line two\r\nEND:MSG\r\nEND:BBODY\r\nEND:BENV\r\n"
                + "END:BENV\r\nEND:BMSG\r\n", ParsingStatus.OK).getBMessage();
        // Type 2 and ReadStatus 0 are what SMS_GSM and UNREAD in HEAD parse to.
        assertEquals(2, msg.property.Type);
        assertEquals(0, msg.property.ReadStatus);
        assertEquals("TELECOM/MSG/OUTBOX", msg.property.Folder);
        assertEquals("+15550009", msg.originators.get(0).Tel);
        assertEquals("Alice A", msg.envelope.recipients.get(0).FN);
        assertNull(msg.envelope.content);
        assertEquals(30, msg.envelope.envelope.content.Properties.Length);
        assertEquals("UTF-8", msg.envelope.envelope.content.Properties.Charset);
        assertEquals("line one\r\nline two", msg.envelope.envelope.content.BodyContents.get(0));
    }

    @Test
    public void wrongTagBadLengthAndPropertiesOutOfOrderAreRefused() throws Exception {
        // The begin tag must match BEGIN:BMSG exactly.
        parse("BEGIN:BMSGX\r\n", ParsingStatus.INVALID_TAG);
        // A LENGTH that is not numeric is an invalid value.
        parse(HEAD + "BEGIN:BENV\r\nBEGIN:BBODY\r\nLENGTH:many\r\n", ParsingStatus.INVALID_PROPERTY_VALUE);
        // A BBODY that ends without any LENGTH is also an invalid value.
        parse(HEAD + "BEGIN:BENV\r\nBEGIN:BBODY\r\nCHARSET:UTF-8\r\n", ParsingStatus.INVALID_PROPERTY_VALUE);
        // VERSION must come before STATUS.
        parse("BEGIN:BMSG\r\nSTATUS:READ\r\nVERSION:1.0\r\n", ParsingStatus.UNEXPECTED_PROPERTY);
        parse(HEAD.replace("SMS_GSM", "FAX"), ParsingStatus.INVALID_PROPERTY_VALUE);
        // Input that ends before FOLDER is an unexpected property, so FOLDER is required.
        parse(HEAD.substring(0, HEAD.indexOf("FOLDER")), ParsingStatus.UNEXPECTED_PROPERTY);
        // A body whose MSG block is followed by no closing tags is refused as INVALID_TAG.
        parse(HEAD + "BEGIN:BENV\r\nBEGIN:BBODY\r\nLENGTH:22\r\nBEGIN:MSG\r\nHi\r\nEND:MSG\r\n", ParsingStatus.INVALID_TAG);
        // An EMAIL line between N and TEL in the vCard yields INVALID_TAG.
        parse(HEAD + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Me\r\nEMAIL:a@b\r\nTEL:1\r\nEND:VCARD\r\n", ParsingStatus.INVALID_TAG);
    }
}
