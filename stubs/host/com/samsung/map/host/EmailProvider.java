/*
 * Host stand-in for the phone's Email provider (content://com.android.email.provider/...):
 * accounts, mailboxes, messages, bodies and attachments.
 */
package com.samsung.map.host;

import android.net.Uri;

import java.util.List;

/**
 * Holds in memory only a few of the columns the phone's Email provider keeps in each of these
 * tables.
 */
public class EmailProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE account (_id INTEGER PRIMARY KEY, displayName TEXT)",
            "CREATE TABLE mailbox (_id INTEGER PRIMARY KEY, accountKey INTEGER, type INTEGER,"
                + " displayName TEXT)",
            "CREATE TABLE message (_id INTEGER PRIMARY KEY, accountKey INTEGER, mailboxKey INTEGER,"
                + " subject TEXT, timeStamp INTEGER, fromList TEXT, toList TEXT, replyToList TEXT,"
                + " snippet TEXT, flagRead INTEGER DEFAULT 0, flagLoaded INTEGER DEFAULT 1,"
                + " flagAttachment INTEGER DEFAULT 0)",
            "CREATE TABLE body (_id INTEGER PRIMARY KEY, messageKey INTEGER, textContent TEXT)",
            "CREATE TABLE attachment (_id INTEGER PRIMARY KEY, messageKey INTEGER, fileName TEXT,"
                + " mimeType TEXT, size INTEGER, contentId TEXT)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("attachment") && path.size() > 2)
            return new Target("attachment", "messageKey = ?", path.get(2));
        if (path.size() > 1)
            return new Target(path.get(0), "_id = ?", path.get(1));
        return new Target(path.get(0), null);
    }
}
