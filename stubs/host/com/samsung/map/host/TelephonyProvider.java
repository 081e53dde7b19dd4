/*
 * Host stand-in for the phone's Telephony provider (authorities sms, mms and mms-sms): SMS rows,
 * MMS rows with their addresses, parts and DRM entries. content://sms/<box> names the rows of
 * that box and an insert there takes its type, as the platform's provider does. Every change also
 * notifies content://mms-sms/.
 */
package com.samsung.map.host;

import android.net.Uri;

import java.util.List;

public class TelephonyProvider extends SqliteProvider {
    private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox", "failed", "queued" };

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " protocol INTEGER DEFAULT 0, subject TEXT, body TEXT)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, read_status INTEGER DEFAULT 0,"
                + " sub TEXT, ct_t TEXT, m_size INTEGER, pri INTEGER DEFAULT 129)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, type INTEGER, address TEXT)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT,"
                + " text TEXT, _data TEXT)",
            "CREATE TABLE drm (_id INTEGER PRIMARY KEY, _data TEXT)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (uri.getAuthority().equals("sms")) {
            Target t;
            int box = path.isEmpty() ? -1 : java.util.Arrays.asList(BOXES).indexOf(path.get(0));
            if (box > 0) {
                t = path.size() > 1 ? new Target("sms", "type = ? AND _id = ?", "" + box, path.get(1))
                        : new Target("sms", "type = ?", "" + box);
                // Only type is filled in; the platform's provider also sets thread_id from the
                // address, which stays empty here.
                t.defaults.put("type", box);
            } else {
                // Any other first segment is read as a row id, where the platform's provider
                // matches names such as conversations.
                t = path.isEmpty() ? new Target("sms", null) : new Target("sms", "_id = ?", path.get(0));
            }
            return t;
        }
        if (path.isEmpty())
            return new Target("pdu", null);
        if (path.get(0).equals("drm"))
            return new Target("drm", null);
        if (path.size() == 1)
            return new Target("pdu", "_id = ?", path.get(0));
        Target t = path.get(1).equals("addr") ? new Target("addr", "msg_id = ?", path.get(0))
                : new Target("part", "mid = ?", path.get(0));
        t.defaults.put(path.get(1).equals("addr") ? "msg_id" : "mid", path.get(0));
        return t;
    }

    @Override
    protected Uri[] notified(Uri uri) {
        return new Uri[] { uri, Uri.parse("content://mms-sms/") };
    }
}
