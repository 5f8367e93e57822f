/*
 * Stand-in for the phone maker's call-mode settings contract: name and value rows, answered by
 * stubs/standin/TableProvider.
 */
package com.almero.providers.skysettings;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

public final class SKYCallmode {
    public static final String AUTHORITY = "com.almero.providers.skysettings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/callmode");

    /** Reads the named setting's value; a missing setting throws SettingNotFoundException. */
    public static int getInt(ContentResolver cr, String name) throws Settings.SettingNotFoundException {
        Cursor c = cr.query(CONTENT_URI, new String[] { "value" }, "name=?", new String[] { name }, null);
        try {
            if (c == null || !c.moveToFirst()) throw new Settings.SettingNotFoundException(name);
            return c.getInt(0);
        } finally {
            if (c != null) c.close();
        }
    }
}
