package com.samsung.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.samsung.map.host.CarKit;
import com.samsung.map.host.CarKitDevice;
import com.samsung.map.host.Phone;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarKitDevice.class)
public class MessageNotificationServiceTest {
    /**
     * MIME type of the PUT that turns event reports on or off for the MAS instance it arrives on.
     */
    static final String REGISTRATION = "x-bt/MAP-NotificationRegistration";
    Phone phone;
    CarKit kit;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.sms("outbox", "+15550001", "Going out");
        phone.sms("inbox", "+15550002", "Old one");
        phone.insert("content://com.android.email.provider/account", "displayName", "home");
        phone.insert("content://com.android.email.provider/account", "displayName", "work");
        phone.insert("content://com.android.email.provider/mailbox", "accountKey", 1, "type", 0);
        phone.insert("content://com.android.email.provider/mailbox", "accountKey", 2, "type", 0);
        phone.start();
        kit = new CarKit(phone.listener(0));
        assertEquals(0xA0, kit.connect(CarKit.MAS_TARGET));
        register(kit, 1);
        // CarKitDevice posts its SDP answer to the main looper, so the MNS connection can only
        // follow this idle; await then blocks until the CONNECT is recorded.
        idle();
        CarKitDevice.await("CONNECT");
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for about two seconds and returns quietly on timeout, so callers
        // assert the condition afterwards where it matters.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    private static int connects() {
        synchronized (CarKitDevice.received) {
            return Collections.frequency(CarKitDevice.received, "CONNECT");
        }
    }

    private void register(CarKit carKit, int on) throws Exception {
        // Tag 14 with a one-byte value, 1 to register and 0 to unregister; the body is a
        // one-character "0" filler, and 0xA0 is OBEX success.
        assertEquals(0xA0, carKit.put(REGISTRATION, null, CarKit.params(14, 1, on), "0").code);
    }

    /** Unregisters instance 0 and waits until the MNS session is gone. */
    private void unregistered() throws Exception {
        register(kit, 0);
        CarKitDevice.await("DISCONNECT");
        // DISCONNECT shows only the car kit's side; clientSession turning null shows the phone's
        // side has closed too, before the next registration.
        waitFor(() -> ReflectionHelpers.getField(phone.mns, "clientSession") == null);
    }

    private static String report(String type, String handle, String folder, String msgType) {
        return "<event type=\"" + type + "\" handle=\"" + handle + "\" folder=\"TELECOM/MSG/" + folder
                + "\" msg_type=\"" + msgType + "\" />";
    }

    @Test
    public void newSmsInInbox() throws Exception {
        phone.sms("inbox", "+15550003", "Hi");
        idle();
        // The leading "0 " is the instance id taken from the report's application parameters; the
        // new SMS is row 3.
        assertTrue(CarKitDevice.await("NewMessage").startsWith("0 <MAP-event-report version=\"1.0\">"
                + report("NewMessage", "0000000000000030", "INBOX", "SMS_GSM")));
    }

    @Test
    public void smsSentDeletedAndSimFull() throws Exception {
        ContentValues sent = new ContentValues();
        // Type 2 is Telephony's sent box, expected as SendingSuccess in SENT; type 5, the failed
        // type, is expected next as SendingFailure in OUTBOX.
        sent.put("type", 2);
        phone.resolver.update(Uri.parse("content://sms/1"), sent, null, null);
        idle();
        assertTrue(CarKitDevice.await("SendingSuccess").contains(report("SendingSuccess", "0000000000000010", "SENT", "SMS_GSM")));
        sent.put("type", 5);
        phone.resolver.update(Uri.parse("content://sms/1"), sent, null, null);
        idle();
        assertTrue(CarKitDevice.await("Failure").contains(report("SendingFailure", "0000000000000010", "OUTBOX", "SMS_GSM")));
        phone.resolver.delete(Uri.parse("content://sms/2"), null, null);
        idle();
        assertTrue(CarKitDevice.await("MessageDeleted").contains(report("MessageDeleted", "0000000000000020", "INBOX", "SMS_GSM")));
        phone.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SIM_FULL_ACTION));
        idle();
        assertTrue(CarKitDevice.await("MemoryFull").contains("<event type=\"MemoryFull\" />"));
    }

    @Test
    public void newMms() throws Exception {
        phone.mms(1, "+15550001", "Photo", "Look");
        assertTrue(CarKitDevice.await("MMS").contains(report("NewMessage", "0000000000000011", "INBOX", "MMS")));
    }

    @Test
    public void newEmailOfSecondAccountGoesToItsInstance() throws Exception {
        // Instance 1's car kit registers too; the expected "1 " prefix shows account 2's email
        // reaches it and not instance 0.
        CarKit second = new CarKit(phone.listener(1));
        assertEquals(0xA0, second.connect(CarKit.MAS_TARGET));
        register(second, 1);
        // The message keeps flagLoaded 2 rather than the table's default 1, and its attachment
        // row, keyed to message 1, exists first; the test expects a download broadcast naming
        // account 2 and attachment 1.
        phone.insert("content://com.android.email.provider/attachment", "messageKey", 1, "fileName", "a.pdf");
        phone.insert("content://com.android.email.provider/message", "accountKey", 2, "mailboxKey", 2,
                "subject", "Invoice", "timeStamp", 1L, "flagLoaded", 2);
        assertTrue(CarKitDevice.await("EMAIL").startsWith("1 <MAP-event-report version=\"1.0\">"
                + report("NewMessage", "0000000000000012", "INBOX", "EMAIL")));
        Intent download = Shadows.shadowOf(phone.app).getBroadcastIntents().stream().filter(i ->
                "com.android.email.intent.action.MAIL_SERVICE_DOWNLOAD_ATTACHMENT".equals(i.getAction())).findFirst().get();
        assertEquals(2L, download.getLongExtra("com.android.email.intent.extra.ACCOUNT", -1));
        assertEquals(1L, download.getLongExtra("com.android.email.intent.extra.ATTACHMENT_ID", -1));
    }

    @Test
    public void nothingForAnUnregisteredInstanceNorAfterStop() throws Exception {
        phone.insert("content://com.android.email.provider/message", "accountKey", 2, "mailboxKey", 2,
                "subject", "Invoice", "timeStamp", 1L);
        // Account 2's email belongs to instance 1, which never registered, so only setUp's CONNECT
        // is expected.
        assertEquals("[CONNECT]", CarKitDevice.received.toString());
        register(kit, 0);
        CarKitDevice.await("DISCONNECT");
        phone.sms("inbox", "+15550003", "Hi");
        idle();
        assertEquals("[CONNECT, DISCONNECT]", CarKitDevice.received.toString());
    }

    @Test
    public void aFailedQueryReportsNoMessageAsDeleted() throws Exception {
        phone.mms(1, "+15550001", "Photo", "Look");
        phone.insert("content://com.android.email.provider/message", "accountKey", 1, "mailboxKey", 1,
                "subject", "Hi", "timeStamp", 1L);
        CarKitDevice.await("EMAIL");
        // Registering null leaves the three authorities without providers while their change
        // notifications go out, so the service's queries cannot be answered.
        String[] authorities = { "sms", "mms", "com.android.email.provider" };
        ContentProvider[] providers = new ContentProvider[3];
        for (int i = 0; i < 3; i++) {
            providers[i] = phone.resolver.acquireContentProviderClient(authorities[i]).getLocalContentProvider();
            ShadowContentResolver.registerProviderInternal(authorities[i], null);
        }
        phone.resolver.notifyChange(Uri.parse("content://mms-sms/"), null);
        phone.resolver.notifyChange(Uri.parse("content://mms/"), null);
        phone.resolver.notifyChange(Uri.parse("content://com.android.email.provider/message"), null);
        idle();
        for (int i = 0; i < 3; i++)
            ShadowContentResolver.registerProviderInternal(authorities[i], providers[i]);
        phone.sms("inbox", "+15550003", "Hi");
        idle();
        // Waiting for the later SMS's report orders the check after the failed-query notifications
        // were handled; none of them may have turned into MessageDeleted.
        CarKitDevice.await("0000000000000030");
        assertFalse(CarKitDevice.received.toString().contains("MessageDeleted"));
    }

    @Test
    public void aRefusedConnectIsTriedAgainOnTheNextRegistration() throws Exception {
        unregistered();
        // The next MNS CONNECT is refused and recorded as REFUSED; the second registration must
        // try again, making two connects with setUp's.
        CarKitDevice.refuse = 1;
        register(kit, 1);
        idle();
        CarKitDevice.await("REFUSED");
        waitFor(() -> ReflectionHelpers.getField(phone.mns, "clientSession") == null);
        register(kit, 1);
        idle();
        waitFor(() -> connects() == 2);
        assertEquals(2, connects());
    }

    @Test
    public void twoRegistrationsAtOnceConnectOnce() throws Exception {
        unregistered();
        CarKit second = new CarKit(phone.listener(1));
        assertEquals(0xA0, second.connect(CarKit.MAS_TARGET));
        register(kit, 1);
        register(second, 1);
        idle();
        // One new CONNECT joins setUp's; the 300 ms sleep lets a duplicate connection show up
        // before the count is checked.
        waitFor(() -> connects() == 2);
        Thread.sleep(300);
        assertEquals(2, connects());
    }

    @Test
    public void registeringAgainRightAfterStopKeepsTheSession() throws Exception {
        // Off and on back to back without waiting for DISCONNECT; after 300 ms the session must
        // still deliver the next SMS report and the car kit must have seen no DISCONNECT.
        register(kit, 0);
        register(kit, 1);
        Thread.sleep(300);
        phone.sms("inbox", "+15550003", "Hi");
        idle();
        assertTrue(CarKitDevice.await("NewMessage").contains("0000000000000030"));
        assertFalse(CarKitDevice.received.contains("DISCONNECT"));
    }
}
