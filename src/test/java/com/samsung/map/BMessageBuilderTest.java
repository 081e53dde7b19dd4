/*
 * Builds bMessages with bMessageBuilder and compares the produced bytes with the expected text.
 * One case checks the full SMS layout, the other the LENGTH count for an email with headers and a
 * raw byte part.
 */
package com.samsung.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BMessageBuilderTest {
    @Test
    public void layoutAndLength() throws Exception {
        // Arguments true and 1 give STATUS:READ and TYPE:SMS_GSM. Later, false and 4 give UNREAD
        // and EMAIL.
        bMessageBuilder mb = new bMessageBuilder(true, 1, "TELECOM/MSG/INBOX");
        mb.addOriginatorVcard("Alice", "+15550001", null);
        // A null name still writes an empty "N:" line.
        mb.addRecipientVcard(null, "+15550009", null);
        // LENGTH 37 counts UTF-8 bytes: "BEGIN:MSG\r\n" is 11, "Grüße\r\n" is 9 because ü and ß
        // take two bytes each, "second\r\n" is 8 and "END:MSG\r\n" is 9.
        mb.addBodyPart("", "UTF-8", "", "Grüße\r\nsecond");
        String text = new String(mb.toByteArray(), "UTF-8");
        assertEquals("BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:READ\r\nTYPE:SMS_GSM\r\nFOLDER:TELECOM/MSG/INBOX\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\nTEL:+15550001\r\nEND:VCARD\r\n"
                + "BEGIN:BENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:\r\nTEL:+15550009\r\nEND:VCARD\r\n"
                + "BEGIN:BBODY\r\nCHARSET:UTF-8\r\nLENGTH:37\r\nBEGIN:MSG\r\nGrüße\r\nsecond\r\nEND:MSG\r\n"
                + "END:BBODY\r\nEND:BENV\r\nEND:BMSG\r\n", text);
    }

    @Test
    public void lengthCountsEmailHeadersAndSplitBytes() throws Exception {
        bMessageBuilder mb = new bMessageBuilder(false, 4, "TELECOM/MSG/SENT");
        mb.addHeader("Subject", "Hi");
        mb.addBodyPart("8BIT", "UTF-8", "", "text");
        mb.addBodyPart(new byte[1000]);
        String text = new String(mb.toByteArray(), "UTF-8");
        // headers 12 + blank line 2, text 6, 1000 bytes as 998 + 2 lines with CRLF 1004, markers 20
        assertEquals(true, text.contains("ENCODING:8BIT\r\nCHARSET:UTF-8\r\nLENGTH:1044\r\nBEGIN:MSG\r\nSubject:Hi\r\n\r\ntext\r\n"));
        assertEquals(true, text.startsWith("BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:UNREAD\r\nTYPE:EMAIL\r\n"));
    }
}
