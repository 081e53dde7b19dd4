/*
 * The README's run: the program under Robolectric, with the host doing only its part (stand-in
 * providers given a few messages, both services built as Android would, the car kit connected),
 * then a short car-kit session that prints each request and its answer.
 */
package com.samsung.map.host;

import android.os.Looper;

import javax.obex.ApplicationParameter;
import javax.obex.HeaderSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarKitDevice.class)
public class CarKitSession {
    private CarKit kit;

    @Test
    public void session() throws Exception {
        Phone phone = new Phone();
        phone.insert("content://com.android.contacts/data/phones", "display_name", "Alice", "data1", "+15550001");
        phone.sms("inbox", "+15550001", "Running late, see you at 8");
        phone.sms("inbox", "+15550002", "Your code is 4711");
        phone.sms("sent", "+15550001", "On my way");
        phone.mms(1, "+15550001", "Photo", "Look at this");
        phone.insert("content://com.android.email.provider/account", "displayName", "work");
        phone.insert("content://com.android.email.provider/mailbox", "accountKey", 1, "type", 0);
        phone.insert("content://com.android.email.provider/message", "accountKey", 1, "mailboxKey", 1,
                "subject", "Minutes", "timeStamp", 1700000000000L, "fromList", "bob@example.com\2Bob",
                "toList", "me@example.com");
        phone.insert("content://com.android.email.provider/body", "messageKey", 1, "textContent", "See attached.");
        phone.start();

        kit = new CarKit(phone.listener(0));
        print("CONNECT MAS", kit.connect(CarKit.MAS_TARGET));
        print("SETPATH TELECOM", kit.setPath("telecom"));
        print("SETPATH MSG", kit.setPath("msg"));
        print("GET x-obex/folder-listing", kit.get("x-obex/folder-listing", null, null));
        print("SETPATH INBOX", kit.setPath("inbox"));
        print("GET x-bt/MAP-msg-listing", kit.get("x-bt/MAP-msg-listing", "", null));
        print("GET x-bt/message 0000000000000010 (UTF-8)",
                kit.get("x-bt/message", "0000000000000010", CarKit.params(10, 1, 0, 20, 1, 1)));
        print("PUT x-bt/messageStatus 0000000000000010 read",
                kit.put("x-bt/messageStatus", "0000000000000010", CarKit.params(23, 1, 0, 24, 1, 1), "0"));
        print("PUT x-bt/MAP-NotificationRegistration on",
                kit.put("x-bt/MAP-NotificationRegistration", null, CarKit.params(14, 1, 1), "0"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MNS server: " + CarKitDevice.await("CONNECT"));
        print("SETPATH ..", kit.setPath(".."));
        ApplicationParameter charset = CarKit.params(20, 1, 1);
        print("PUT x-bt/message OUTBOX", kit.put("x-bt/message", "OUTBOX", charset,
                "BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:READ\r\nTYPE:SMS_GSM\r\nFOLDER:TELECOM/MSG/OUTBOX\r\n"
                + "BEGIN:BENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Alice\r\nTEL:+15550001\r\nEND:VCARD\r\n"
                + "BEGIN:BBODY\r\nCHARSET:UTF-8\r\nLENGTH:35\r\nBEGIN:MSG\r\nSee you there\r\nEND:MSG\r\n"
                + "END:BBODY\r\nEND:BENV\r\nEND:BMSG\r\n"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        phone.radioSent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MNS server: " + CarKitDevice.await("SendingSuccess"));
        phone.sms("inbox", "+15550002", "New message while driving");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MNS server: " + CarKitDevice.await("NewMessage"));
        kit.disconnect();
        System.out.println("DISCONNECT");
    }

    private static void print(String request, int code) {
        System.out.println(request + " -> 0x" + Integer.toHexString(code));
    }

    private static void print(String request, CarKit.Reply reply) {
        System.out.println(request + " -> 0x" + Integer.toHexString(reply.code)
                + (reply.headers.getHeader(HeaderSet.NAME) == null ? "" : ", Name " + reply.headers.getHeader(HeaderSet.NAME))
                + (reply.body.isEmpty() ? "" : "\n" + reply.body));
    }
}
