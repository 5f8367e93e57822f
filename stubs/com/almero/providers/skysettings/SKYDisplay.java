/*
 * Stand-in for the phone maker's display settings contract: name and value rows, answered by
 * stubs/standin/TableProvider.
 */
package com.almero.providers.skysettings;

import android.net.Uri;

public final class SKYDisplay {
    public static final Uri CONTENT_URI = Uri.parse("content://" + SKYCallmode.AUTHORITY + "/display");
}
