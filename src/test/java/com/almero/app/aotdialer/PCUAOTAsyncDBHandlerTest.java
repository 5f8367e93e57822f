/*
 * Checks that each start*Query method of PCUAOTAsyncDBHandler answers through onQueryComplete with
 * the token it was given. setUp installs the host providers and builds a handler whose
 * onQueryComplete only records the cursor and the cookie under that token. Each test fills the
 * providers through DialerHost or direct inserts, starts queries, and calls DialerHost.settle so
 * the worker looper and the main looper both run before the maps are read. JUnit builds a new
 * instance for every test, so the maps start empty each time.
 */
package com.almero.app.aotdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.almero.providers.skysettings.SKYCallmode;
import com.almero.providers.skysettings.SKYDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DialerHost;

@RunWith(RobolectricTestRunner.class)
public class PCUAOTAsyncDBHandlerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by token, so a second completion with the same token would replace the first cursor.
     */
    private final Map<Integer, Cursor> results = new HashMap<>();
    private final Map<Integer, Object> cookies = new HashMap<>();
    private PCUAOTAsyncDBHandler handler;

    @Before
    public void setUp() {
        DialerHost.install(DialerHost.LAUNCHER);
        handler = new PCUAOTAsyncDBHandler(app.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                results.put(token, cursor);
                cookies.put(token, cookie);
            }
        };
    }

    /**
     * The pairs alternate column name and value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private void insert(android.net.Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        app.getContentResolver().insert(uri, values);
    }

    /**
     * Reads from the cursor's current position onward and leaves the cursor open, so a cursor
     * already moved past its rows gives an empty list.
     */
    private List<String> column(Cursor c, int column) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(column));
        return values;
    }

    @Test
    public void eachQueryAnswersItsToken() {
        long anna = DialerHost.addContact("Anna Kim", "02-555-0101");
        DialerHost.addContact("Bob", "010-9999-0000");
        // Uses Anna's contact_id so the email row belongs to the same contact, which the email
        // query is expected to reach through her number fragment "555-0101".
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", "" + anna, "mimetype", Email.CONTENT_ITEM_TYPE,
                "data1", "anna@example.com");
        DialerHost.putCallMode("local_number", "02");
        DialerHost.setKeyboardType(4);
        insert(SKYDisplay.CONTENT_URI, "name", "dialer_screen", "value", "2");
        DialerHost.addSpeedDial(5, "02-555-0101");
        DialerHost.addSpeedDial(6, "010-9999-0000");
        ContentValues moved = new ContentValues();
        moved.put("data1", "010-9999-1111");
        // Bob's phone row now holds 010-9999-1111, so speed dial 6 no longer matches a stored
        // number, and the speed-dial cursor is expected to hold only key 5.
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, moved, "display_name='Bob'", null);

        handler.startCommonQuery(1, "cookie", SKYCallmode.CONTENT_URI, new String[] { "value" }, "name=?",
                new String[] { "local_number" }, null);
        // On a phone keypad "2662" spells A-N-N-A, so the name search finds "Anna Kim" by keypad
        // letters rather than by her number.
        handler.startContactsQuery(2, "2662", null, 0);
        handler.startSpeedDialQuery(3);
        handler.startDialSkinQuery(4);
        handler.startEmailQuery(5, "555-0101");
        handler.startInputTypeQuery(6);
        DialerHost.settle();

        assertEquals("cookie", cookies.get(1));
        assertEquals(List.of("02"), column(results.get(1), 0));
        // Column 3 of the contacts cursor holds the display name; the merge test reads the same
        // column.
        assertEquals(List.of("Anna Kim"), column(results.get(2), 3));
        Cursor speedDial = results.get(3);
        assertEquals(1, speedDial.getCount());
        speedDial.moveToFirst();
        assertEquals(5, speedDial.getInt(0));
        assertEquals("Anna Kim", speedDial.getString(3));
        Cursor skin = results.get(4);
        skin.moveToFirst();
        // The skin cursor carries the keyboard type 4 in column 0 and the dialer_screen value 2 in
        // column 1.
        assertEquals(4, skin.getInt(0));
        assertEquals(2, skin.getInt(1));
        assertEquals(List.of("anna@example.com"), column(results.get(5), 0));
        assertEquals(List.of("4"), column(results.get(6), 0));
    }

    @Test
    public void cancelOperationDropsAQueuedQuery() {
        // The worker is found by its thread name; pausing it lets both queries queue before
        // cancelOperation(7) removes token 7, so after unPause only token 8 reaches
        // onQueryComplete.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("PCUAOTAsyncDBWorker")) worker = looper;
        }
        shadowOf(worker).pause();
        handler.startSpeedDialQuery(7);
        handler.startInputTypeQuery(8);
        handler.cancelOperation(7);
        shadowOf(worker).unPause();
        DialerHost.settle();
        assertFalse(results.containsKey(7));
        assertTrue(results.containsKey(8));
    }

    @Test
    public void contactsQueryMergesNamesThenNumbersThenCallLog() {
        DialerHost.addContact("Zed", "010-266-0000");
        DialerHost.addContact("Anne", "02-2660-1111");
        DialerHost.addContact("Anna Kim", "02-555-0101");
        DialerHost.addCall("0102660000", 2, 0);
        DialerHost.addCall("0312669999", 1, 0);
        DialerHost.addCall("0312669999", 2, 0);

        // Trace for "266": Anna Kim (2662) and Anne (2663) match by name first, Zed matches
        // through 010-266-0000, and Anne's number is not listed again. The call-log number
        // 0102660000 already belongs to Zed. 0312669999, logged twice, appears once as a nameless
        // row.
        handler.startContactsQuery(1, "266", null, 0);
        handler.startContactsQuery(2, "26", null, 0);
        DialerHost.settle();

        Cursor c = results.get(1);
        assertEquals(List.of("Anna Kim", "Anne", "Zed", ""), column(c, 3));
        c.moveToLast();
        // The call-log row carries -1 in the contact-id column and the raw logged number in column
        // 2.
        assertEquals(-1, c.getLong(1));
        assertEquals("0312669999", c.getString(2));
        // With only "26" the cursor is expected to hold just the name matches, although Zed's
        // number and the call-log number also contain "26".
        assertEquals(List.of("Anna Kim", "Anne"), column(results.get(2), 3));
    }
}
