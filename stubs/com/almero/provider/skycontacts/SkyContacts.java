/*
 * Stand-in for the phone maker's contacts contract: the important contacts (speed dial) URI that
 * the dialer queries and observes. stubs/standin/TableProvider answers it.
 */
package com.almero.provider.skycontacts;

import android.net.Uri;

public final class SkyContacts {
    public static final String AUTHORITY = "com.almero.provider.skycontacts";

    /** Speed-dial entries: speed_dial, data_id (a phone row's _id), phone_number. */
    public static final class SkyImportantContacts {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/important_contacts");
    }
}
