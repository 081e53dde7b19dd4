/*
 * Host stand-in for the phone's Contacts provider: phone rows (content://com.android.contacts/
 * data/phones) and the phone-number lookup (content://com.android.contacts/phone_lookup/<number>).
 */
package com.samsung.map.host;

import android.net.Uri;

public class ContactsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        if (uri.getPathSegments().get(0).equals("phone_lookup"))
            return new Target("phones", "data1 = ?", uri.getLastPathSegment());
        return new Target("phones", null);
    }
}
