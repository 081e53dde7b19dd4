/*
 * Host stand-in for the rest of the phone, under Robolectric: registers the stand-in providers,
 * enables the Bluetooth adapter, installs the email app's package (its attachment files live in
 * its database directory), stores messages as the phone's own apps would, builds both services
 * as Android would, and plays the radio's part in sending an SMS.
 */
package com.samsung.map.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.samsung.map.BluetoothMapService;
import com.samsung.map.EmailMessageFolder;
import com.samsung.map.MessageNotificationService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentResolver resolver = app.getContentResolver();
    public BluetoothMapService mas;
    public MessageNotificationService mns;

    public Phone() {
        TelephonyProvider telephony = Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", telephony);
        ShadowContentResolver.registerProviderInternal("mms-sms", telephony);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(EmailProvider.class, "com.android.email.provider");
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        PackageInfo email = new PackageInfo();
        email.packageName = "com.android.email";
        email.applicationInfo = new ApplicationInfo();
        email.applicationInfo.packageName = email.packageName;
        email.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), email.packageName).getPath();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(email);
        Settings.Secure.putInt(resolver, "device_provisioned", 1);
        Radio.sent.clear();
        synchronized (CarKitDevice.received) {
            CarKitDevice.received.clear();
        }
    }

    /** Builds MessageNotificationService, then BluetoothMapService, as Android starts them. */
    public void start() {
        // A service's singleton and the handles the folders remember outlive a Robolectric test; each run of the phone starts anew.
        ReflectionHelpers.setStaticField(MessageNotificationService.class, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(EmailMessageFolder.class, "emailHandles")).clear();
        mns = Robolectric.setupService(MessageNotificationService.class);
        mas = Robolectric.setupService(BluetoothMapService.class);
    }

    /** The socket a MAS instance listens on, where the car kit's connection arrives. */
    public BluetoothServerSocket listener(int instance) {
        List<BluetoothServerSocket> listeners = ReflectionHelpers.getField(mas, "listeners");
        return listeners.get(instance);
    }

    public Uri insert(String uri, Object... columnValue) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValue.length; i += 2) {
            Object v = columnValue[i + 1];
            if (v instanceof Integer)
                values.put((String) columnValue[i], (Integer) v);
            else if (v instanceof Long)
                values.put((String) columnValue[i], (Long) v);
            else
                values.put((String) columnValue[i], (String) v);
        }
        return resolver.insert(Uri.parse(uri), values);
    }

    public Uri sms(String box, String address, String body) {
        return insert("content://sms/" + box, "address", address, "body", body, "date", 1700000000000L);
    }

    /** An MMS of one text part from (137) or to (151) address; msg_box 1 inbox, 2 sent. */
    public Uri mms(int box, String address, String subject, String text) {
        Uri uri = insert("content://mms", "msg_box", box, "sub", subject, "date", 1700000000L,
                "ct_t", "application/vnd.wap.multipart.related", "m_size", text.length());
        insert(uri + "/addr", "type", box == 1 ? 137 : 151, "address", address);
        insert(uri + "/part", "ct", "text/plain", "text", text);
        return uri;
    }

    /** Writes an attachment file where the email app keeps it. */
    public void attachmentFile(int account, long attachmentId, String content) throws Exception {
        File dir = app.createPackageContext("com.android.email", 0).getDatabasePath(account + ".db_att");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "" + attachmentId))) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** The radio's part: reports each SMS handed to SmsManager since the last call as sent. */
    public void radioSent() throws Exception {
        for (PendingIntent pi : Radio.sent) {
            ShadowPendingIntent sent = Shadow.extract(pi);
            app.sendOrderedBroadcast(sent.getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
        Radio.sent.clear();
    }

    /** SmsManager as the radio takes each text: it keeps the text's sent-result intent. */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        static final List<PendingIntent> sent = new ArrayList<PendingIntent>();

        @Implementation
        protected void sendTextMessage(String destination, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destination, scAddress, text, sentIntent, deliveryIntent);
            sent.add(sentIntent);
        }
    }
}
