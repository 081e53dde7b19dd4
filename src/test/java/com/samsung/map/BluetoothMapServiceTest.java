package com.samsung.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.samsung.map.host.CarKit;
import com.samsung.map.host.CarKitDevice;
import com.samsung.map.host.Phone;

import javax.obex.HeaderSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarKitDevice.class)
public class BluetoothMapServiceTest {
    static final String MSG_LISTING = "x-bt/MAP-msg-listing";
    Phone phone;
    CarKit kit;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.insert("content://com.android.contacts/data/phones", "display_name", "Alice", "data1", "+15550001");
        phone.sms("inbox", "+15550001", "Hello from Alice");
        phone.insert("content://sms/inbox", "address", "+15550002", "body", "Read one", "read", 1, "date", 1L);
        phone.sms("sent", "+15550001", "On my way");
        phone.mms(1, "+15550001", "Photo", "Look at this");
        phone.insert("content://com.android.email.provider/account", "displayName", "work");
        phone.insert("content://com.android.email.provider/mailbox", "accountKey", 1, "type", 0);
        phone.insert("content://com.android.email.provider/mailbox", "accountKey", 1, "type", 6);
        phone.insert("content://com.android.email.provider/message", "accountKey", 1, "mailboxKey", 1,
                "subject", "Minutes", "timeStamp", 1700000000000L, "fromList", "bob@example.com",
                "toList", "me@example.com", "flagAttachment", 1);
        phone.insert("content://com.android.email.provider/body", "messageKey", 1, "textContent", "See attached.");
        phone.insert("content://com.android.email.provider/attachment", "messageKey", 1, "fileName", "notes.txt",
                "mimeType", "text/plain", "size", 14);
        phone.attachmentFile(1, 1, "attached notes");
        phone.start();
        kit = new CarKit(phone.listener(0));
        assertEquals(0xA0, kit.connect(CarKit.MAS_TARGET));
    }

    private void toInbox() throws Exception {
        assertEquals(0xA0, kit.setPath("telecom"));
        assertEquals(0xA0, kit.setPath("msg"));
        assertEquals(0xA0, kit.setPath("inbox"));
    }

    private Cursor row(String uri) {
        Cursor c = phone.resolver.query(Uri.parse(uri), null, null, null, null);
        assertTrue(uri, c.moveToFirst());
        return c;
    }

    private static String bmsg(String folder, String bbody) {
        return "BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:READ\r\nTYPE:SMS_GSM\r\nFOLDER:" + folder + "\r\n"
                + "BEGIN:BENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\nTEL:+15550001\r\nEND:VCARD\r\n"
                + "BEGIN:BBODY\r\n" + bbody + "END:BBODY\r\nEND:BENV\r\nEND:BMSG\r\n";
    }

    @Test
    public void browseFoldersAndListThem() throws Exception {
        assertTrue(kit.get("x-obex/folder-listing", null, null).body.contains("<folder name=\"TELECOM\" />"));
        assertEquals(0xA0, kit.setPath("telecom"));
        assertEquals(0xA0, kit.setPath("msg"));
        CarKit.Reply listing = kit.get("x-obex/folder-listing", null, CarKit.params(1, 2, 2, 2, 2, 1));
        assertEquals("<folder name=\"OUTBOX\" /><folder name=\"SENT\" /></folder-listing>",
                listing.body.substring(listing.body.indexOf("<folder ")));
        assertEquals(2, ((byte[]) listing.headers.getHeader(HeaderSet.APPLICATION_PARAMETER))[3]);
        assertEquals(0xC4, kit.setPath("nowhere"));
        assertEquals(0xA0, kit.setPath(".."));
        assertEquals(0xA0, kit.setPath(""));
        assertEquals(0xC4, kit.setPath(".."));
    }

    @Test
    public void wrongTargetIsRefused() throws Exception {
        CarKit other = new CarKit(phone.listener(0));
        assertEquals(0xC6, other.connect(new byte[16]));
    }

    @Test
    public void messageListingOfSmsMmsAndEmailWithFilters() throws Exception {
        toInbox();
        String all = kit.get(MSG_LISTING, "", null).body;
        assertTrue(all.contains("handle=\"0000000000000010\" subject=\"\""));
        assertTrue(all.contains("sender_name=\"Alice\" sender_addressing=\"+15550001\""));
        assertTrue(all.contains("handle=\"0000000000000020\""));
        assertTrue(all.contains("handle=\"0000000000000011\" subject=\"Photo\""));
        assertTrue(all.contains("type=\"MMS\""));
        assertTrue(all.contains("handle=\"0000000000000012\" subject=\"Minutes\""));
        assertTrue(all.contains("sender_name=\"bob@example.com\" sender_addressing=\"bob@example.com\""));

        String unreadSms = kit.get(MSG_LISTING, "", CarKit.params(3, 1, 0x0C, 6, 1, 1)).body;
        assertTrue(unreadSms.contains("0000000000000010"));
        assertFalse(unreadSms.contains("0000000000000020"));
        assertFalse(unreadSms.contains("0000000000000011"));
        assertFalse(unreadSms.contains("EMAIL"));
        assertFalse(kit.get(MSG_LISTING, "", CarKit.params(8, 3, 0x426f62)).body.contains("SMS_GSM"));

        CarKit.Reply count = kit.get(MSG_LISTING, "", CarKit.params(1, 2, 0));
        assertEquals("", count.body);
        byte[] params = (byte[]) count.headers.getHeader(HeaderSet.APPLICATION_PARAMETER);
        assertEquals(0x12, params[0]);
        assertEquals(4, params[3]);
        assertEquals(0xC4, kit.get(MSG_LISTING, "nowhere", null).code);

        phone.mms(1, "+15550003", "Bell\u0007", "Ring");
        String bell = kit.get(MSG_LISTING, "", null).body;
        assertTrue(bell.contains("subject=\"Bell\"") && bell.endsWith("</MAP-msg-listing>"));
    }

    @Test
    public void getSmsInUtf8AndNative() throws Exception {
        String utf8 = kit.get("x-bt/message", "0000000000000010", CarKit.params(10, 1, 0, 20, 1, 1)).body;
        assertTrue(utf8.contains("TYPE:SMS_GSM\r\nFOLDER:TELECOM/MSG/INBOX\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\n"));
        assertTrue(utf8.contains("CHARSET:UTF-8\r\nLENGTH:38\r\nBEGIN:MSG\r\nHello from Alice\r\nEND:MSG"));

        String pdu = kit.get("x-bt/message", "0000000000000010", CarKit.params(10, 1, 0, 20, 1, 0)).body;
        assertTrue(pdu.contains("ENCODING:G-7BIT\r\nCHARSET:native\r\n"));
        String hex = pdu.split("BEGIN:MSG\r\n")[1].split("\r\n")[0];
        SmsMessage deliver = SmsMessage.createFromPdu(MmsSmsMessageFolder.hexStringToPdu(hex), "3gpp");
        assertEquals("Hello from Alice", deliver.getMessageBody());
        assertEquals("15550001", deliver.getOriginatingAddress());
    }

    @Test
    public void getEmailWithAttachmentAndMms() throws Exception {
        phone.insert("content://com.android.email.provider/attachment", "messageKey", 1, "fileName", "raw.bin");
        phone.attachmentFile(1, 2, "raw bytes");
        String email = kit.get("x-bt/message", "0000000000000012", CarKit.params(10, 1, 1, 20, 1, 1)).body;
        assertTrue(email.contains("TYPE:EMAIL\r\nFOLDER:TELECOM/MSG/INBOX"));
        assertTrue(email.contains("Subject:Minutes\r\nFrom:bob@example.com\r\nTo:me@example.com\r\n\r\nSee attached.\r\n"));
        assertTrue(email.contains("--_Part_1\r\nContent-Type: text/plain name=notes.txt\r\nattached notes\r\n--_Part_1--"));
        assertTrue(email.contains("--_Part_2\r\nraw bytes\r\n--_Part_2--"));

        String mms = kit.get("x-bt/message", "0000000000000011", CarKit.params(10, 1, 0, 20, 1, 1)).body;
        assertTrue(mms.contains("TYPE:MMS\r\nFOLDER:TELECOM/MSG/INBOX\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\nTEL:+15550001\r\n"));
        assertTrue(mms.contains("Subject:Photo\r\nFrom:+15550001\r\n"));
        assertTrue(mms.contains("--_Part_1\r\nContent-Type: text/plain\r\n\r\nLook at this\r\n--_Part_1--"));

        assertEquals(0xC4, kit.get("x-bt/message", "0000000000000091", null).code);
        assertEquals(0xC4, kit.get("x-bt/message", "0000000000000990", null).code);
        assertEquals(0xC0, kit.get("x-bt/message", "not a handle", null).code);
    }

    @Test
    public void setReadDeleteAndUndelete() throws Exception {
        String status = "x-bt/messageStatus";
        assertEquals(0xA0, kit.put(status, "0000000000000010", CarKit.params(23, 1, 0, 24, 1, 1), "0").code);
        assertEquals(1, row("content://sms/1").getInt(row("content://sms/1").getColumnIndex("read")));
        assertEquals(0xA0, kit.put(status, "0000000000000010", CarKit.params(23, 1, 1, 24, 1, 1), "0").code);
        assertEquals(0xA0, kit.put(status, "0000000000000011", CarKit.params(23, 1, 1, 24, 1, 1), "0").code);
        phone.insert("content://com.android.contacts/data/phones", "display_name", "Bob", "data1", "+15550002");
        assertEquals(0xA0, kit.put(status, "0000000000000020", CarKit.params(23, 1, 1, 24, 1, 1), "0").code);
        assertEquals(0xA0, kit.put(status, "0000000000000030", CarKit.params(23, 1, 1, 24, 1, 1), "0").code);
        assertEquals(0, phone.resolver.query(Uri.parse("content://sms/1"), null, null, null, null).getCount());
        assertEquals(0, phone.resolver.query(Uri.parse("content://mms/1"), null, null, null, null).getCount());
        assertEquals(0xA0, kit.setPath("telecom"));
        assertEquals(0xA0, kit.setPath("msg"));
        String deleted = kit.get(MSG_LISTING, "deleted", null).body;
        assertTrue(deleted.contains("handle=\"0000000000000010\""));
        assertTrue(deleted.contains("handle=\"0000000000000011\" subject=\"Photo\""));
        assertTrue(deleted.contains("sender_name=\"Bob\" sender_addressing=\"+15550002\""));
        String sent = deleted.substring(deleted.indexOf("0000000000000030"));
        sent = sent.substring(0, sent.indexOf("/>"));
        assertTrue(sent.contains("recipient_name=\"Alice\" recipient_addressing=\"+15550001\"") && sent.contains("sent=\"yes\""));
        assertEquals(0xC4, kit.put(status, "0000000000000030", CarKit.params(23, 1, 1, 24, 1, 0), "0").code);

        String email = "content://com.android.email.provider/message/1";
        assertEquals(0xC4, kit.put(status, "0000000000000012", CarKit.params(23, 1, 1, 24, 1, 0), "0").code);
        assertEquals(0xA0, kit.put(status, "0000000000000012", CarKit.params(23, 1, 1, 24, 1, 1), "0").code);
        assertEquals(2, row(email).getInt(row(email).getColumnIndex("mailboxKey")));
        assertEquals(0xA0, kit.put(status, "0000000000000012", CarKit.params(23, 1, 1, 24, 1, 0), "0").code);
        assertEquals(1, row(email).getInt(row(email).getColumnIndex("mailboxKey")));
        assertEquals(0xC4, kit.put(status, "00000000000009A0", CarKit.params(23, 1, 0, 24, 1, 1), "0").code);
    }

    @Test
    public void pushSmsToOutboxSendsIt() throws Exception {
        assertEquals(0xA0, kit.setPath("telecom"));
        assertEquals(0xA0, kit.setPath("msg"));
        CarKit.Reply reply = kit.put("x-bt/message", "OUTBOX", CarKit.params(20, 1, 1),
                bmsg("TELECOM/MSG/OUTBOX", "CHARSET:UTF-8\r\nLENGTH:35\r\nBEGIN:MSG\r\nSee you there\r\nEND:MSG\r\n")
                        .replace("TEL:+15550001", "TEL:Alice"));
        assertEquals(0xA0, reply.code);
        assertEquals("0000000000000040", reply.headers.getHeader(HeaderSet.NAME));
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        assertEquals("+15550001", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("See you there", sms.getLastSentTextMessageParams().getText());
        assertEquals(4, row("content://sms/4").getInt(row("content://sms/4").getColumnIndex("type")));
        phone.radioSent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row("content://sms/4").getInt(row("content://sms/4").getColumnIndex("type")));

        assertEquals(0xA0, kit.put("x-bt/message", "OUTBOX", CarKit.params(20, 1, 1),
                bmsg("TELECOM/MSG/OUTBOX", "CHARSET:UTF-8\r\nLENGTH:26\r\nBEGIN:MSG\r\nBoth\r\nEND:MSG\r\n").replace("END:VCARD\r\n",
                        "END:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Bob\r\nTEL:+15550002\r\nEND:VCARD\r\n")).code);
        phone.radioSent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row("content://sms/5").getInt(row("content://sms/5").getColumnIndex("type")));
        assertEquals(2, row("content://sms/6").getInt(row("content://sms/6").getColumnIndex("type")));
    }

    @Test
    public void pushEmailWithoutAnEmailAccountIsNotImplemented() throws Exception {
        phone.resolver.delete(Uri.parse("content://com.android.email.provider/account"), null, null);
        phone.start();
        CarKit alone = new CarKit(phone.listener(0));
        assertEquals(0xA0, alone.connect(CarKit.MAS_TARGET));
        assertEquals(0xD1, alone.put("x-bt/message", "OUTBOX", null, bmsg("TELECOM/MSG/OUTBOX",
                "LENGTH:20\r\nBEGIN:MSG\r\nx\r\nEND:MSG\r\n").replace("SMS_GSM", "EMAIL")).code);
    }

    @Test
    public void pushSmsToDraftAsUtf8AndNativePdu() throws Exception {
        assertEquals(0xA0, kit.setPath("telecom"));
        assertEquals(0xA0, kit.setPath("msg"));
        assertEquals(0xA0, kit.put("x-bt/message", "DRAFT", CarKit.params(20, 1, 1), bmsg("TELECOM/MSG/DRAFT",
                "CHARSET:UTF-8\r\nLENGTH:27\r\nBEGIN:MSG\r\nDraft\r\nEND:MSG\r\n")).code);
        Cursor draft = row("content://sms/draft");
        assertEquals("Draft", draft.getString(draft.getColumnIndex("body")));
        assertEquals("+15550001", draft.getString(draft.getColumnIndex("address")));

        // SMS-SUBMIT as a car kit sends it: no SMSC, relative validity period after the DCS
        byte[] submit = SmsMessage.getSubmitPdu(null, "+15550001", "Native hello", false).encodedMessage;
        int vp = 4 + (submit[2] + 1) / 2 + 2;
        StringBuilder hex = new StringBuilder("00");
        for (int i = 0; i < submit.length; i++)
            hex.append(i == vp ? "A7" : "").append(String.format("%02X", (i == 0 ? submit[0] | 0x10 : submit[i]) & 0xff));
        CarKit.Reply reply = kit.put("x-bt/message", "DRAFT", CarKit.params(20, 1, 0), bmsg("TELECOM/MSG/DRAFT",
                "ENCODING:G-7BIT\r\nCHARSET:native\r\nLENGTH:60\r\nBEGIN:MSG\r\n" + hex + "\r\nEND:MSG\r\n"));
        assertEquals(0xA0, reply.code);
        assertEquals("0000000000000050", reply.headers.getHeader(HeaderSet.NAME));
        Cursor nativeDraft = row("content://sms/5");
        assertEquals("Native hello", nativeDraft.getString(nativeDraft.getColumnIndex("body")));
        assertEquals(3, nativeDraft.getInt(nativeDraft.getColumnIndex("type")));

        assertEquals(0xC0, kit.put("x-bt/message", "DRAFT", null, "BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:maybe\r\n").code);
        assertEquals(0xC0, kit.put("x-bt/message", "DRAFT", null, bmsg("TELECOM/MSG/DRAFT",
                "LENGTH:20\r\nBEGIN:MSG\r\nx\r\nEND:MSG\r\n").replace("SMS_GSM", "MMS")).code);
        assertEquals(0xC4, kit.put("x-bt/message", "nowhere", null, bmsg("x", "LENGTH:1\r\n")).code);
    }

    @Test
    public void updateWakesTheEmailApp() throws Exception {
        assertEquals(0xA0, kit.put("x-bt/MAP-messageUpdate", null, null, "0").code);
        Intent wakeup = Shadows.shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> "com.android.email.intent.action.MAIL_SERVICE_WAKEUP".equals(i.getAction()))
                .findFirst().get();
        assertEquals(1L, wakeup.getLongExtra("com.android.email.intent.extra.ACCOUNT", -1));
    }
}
