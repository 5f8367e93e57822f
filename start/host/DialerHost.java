/*
 * The host's part of starting the dialer in Robolectric, as a phone does it: a launcher as the top
 * task, the stand-in providers of stubs/standin registered and filled, PCUAOTDialer started with an
 * Intent, and touches played on its window. Shared by DialerStart and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.almero.app.aotdialer.PCUAOTDialer;
import com.almero.app.aotdialer.R;
import com.almero.provider.skycontacts.SkyContacts;
import com.almero.providers.skysettings.SKYCallmode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import standin.ContactsProvider;
import standin.TableProvider;

public final class DialerHost {
    public static final String LAUNCHER = "com.android.launcher3.Launcher";
    public static final Uri KEYBOARD_TYPE_URI =
            Uri.parse("content://com.almero.inputmethods.SkyIME.SkyIMEProvider/data/KeyboardTypeKor");

    private static long sContacts = 0;

    private DialerHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the given activity on top and registers the stand-in providers, all empty. */
    public static void install(String topActivity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(topActivity.substring(0, topActivity.lastIndexOf('.')), topActivity);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        ContentProviderController.of(new ContactsProvider()).create(ContactsContract.AUTHORITY);
        ContentProviderController.of(new TableProvider(
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, type_ex INTEGER, date INTEGER)"))
                .create(CallLog.AUTHORITY);
        ContentProviderController.of(new TableProvider(
                "CREATE TABLE important_contacts (speed_dial INTEGER, data_id INTEGER, phone_number TEXT)"))
                .create(SkyContacts.AUTHORITY);
        ContentProviderController.of(new TableProvider(
                "CREATE TABLE callmode (_id INTEGER PRIMARY KEY, name TEXT, value TEXT)",
                "CREATE TABLE display (_id INTEGER PRIMARY KEY, name TEXT, value TEXT)"))
                .create(SKYCallmode.AUTHORITY);
        ContentProviderController.of(new TableProvider("CREATE TABLE data (keyboard_type INTEGER)"))
                .create(KEYBOARD_TYPE_URI.getAuthority());
    }

    private static Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return app().getContentResolver().insert(uri, values);
    }

    /** Adds a contact with one phone row; returns its contact_id. */
    public static long addContact(String name, String number) {
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", ++sContacts, "mimetype", Phone.CONTENT_ITEM_TYPE,
                "data1", number, "data2", Phone.TYPE_MOBILE, "display_name", name, "photo_id", 0);
        return sContacts;
    }

    /** Adds a call-log entry: type 2 is outgoing; type_ex 0 voice, 3 video. */
    public static void addCall(String number, int type, int typeEx) {
        insert(CallLog.Calls.CONTENT_URI, "number", number, "type", type, "type_ex", typeEx,
                "date", System.currentTimeMillis());
    }

    /** Sets speed-dial key to the phone row holding the number. */
    public static void addSpeedDial(int key, String number) {
        long id = -1;
        try (Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, new String[] { "_id" },
                Phone.NUMBER + "=?", new String[] { number }, null)) {
            if (c.moveToFirst()) id = c.getLong(0);
        }
        insert(SkyContacts.SkyImportantContacts.CONTENT_URI, "speed_dial", key, "data_id", id, "phone_number", number);
    }

    public static void putCallMode(String name, String value) {
        insert(SKYCallmode.CONTENT_URI, "name", name, "value", value);
    }

    public static void setKeyboardType(int type) {
        insert(KEYBOARD_TYPE_URI, "keyboard_type", type);
    }

    /**
     * Reads a data file, a line each: contact NAME NUMBER, call NUMBER TYPE TYPE_EX, speeddial KEY
     * NUMBER, callmode NAME VALUE, keyboard TYPE, system NAME VALUE (a system setting), roaming,
     * top ACTIVITY. Lines starting with # are skipped.
     */
    public static void load(String file) throws IOException {
        String top = LAUNCHER;
        java.util.List<String> lines = file == null ? Collections.emptyList()
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("top ")) top = line.substring(4).trim();
        }
        install(top);
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            String rest = line.trim().substring(w[0].length()).trim();
            switch (w[0]) {
                case "contact":
                    addContact(rest.substring(0, rest.lastIndexOf(' ')), w[w.length - 1]);
                    break;
                case "call":
                    addCall(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    break;
                case "speeddial":
                    addSpeedDial(Integer.parseInt(w[1]), w[2]);
                    break;
                case "callmode":
                    putCallMode(w[1], w[2]);
                    break;
                case "keyboard":
                    setKeyboardType(Integer.parseInt(w[1]));
                    break;
                case "system":
                    Settings.System.putString(app().getContentResolver(), w[1], w[2]);
                    break;
                case "roaming":
                    shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                            .setIsNetworkRoaming(true);
                    break;
            }
        }
    }

    /** Starts the dialer with an Intent, as the system starts a service. */
    public static ServiceController<PCUAOTDialer> start() {
        ServiceController<PCUAOTDialer> controller =
                Robolectric.buildService(PCUAOTDialer.class, new Intent(app(), PCUAOTDialer.class));
        controller.create().startCommand(0, 1);
        settle();
        return controller;
    }

    /** Lets the query thread and the main thread finish what they were handed. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /**
     * Finds a view of the window by touch name: a key (0-9, *, #), openapp, minimize, maximize,
     * exit, or the end of a dialer id such as voicecall, delete or dropdown.
     */
    public static View find(PCUAOTDialer dialer, String name) {
        switch (name) {
            case "*": name = "id_btn_star"; break;
            case "#": name = "id_btn_pound"; break;
            case "openapp": return find(dialer.getAlwaysOnTopBG(), com.android.internal.R.id.action_button);
            case "minimize": return find(dialer.getAlwaysOnTopBG(), com.android.internal.R.id.minimize_button);
            case "maximize": return find(dialer.getAlwaysOnTopBG(), com.android.internal.R.id.maximize_button);
            case "exit": return find(dialer.getAlwaysOnTopBG(), com.android.internal.R.id.close_button);
            default: if (name.matches("\\d")) name = "id_btn_" + name;
        }
        for (java.lang.reflect.Field field : R.id.class.getFields()) {
            if (field.getName().endsWith("_" + name)) {
                try {
                    View view = find(dialer.getAlwaysOnTopBG(), field.getInt(null));
                    if (view != null) return view;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no shown view called " + name);
    }

    /** The first shown view with the id, so a close button of a hidden bar is passed over. */
    private static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Plays one touch: a view's name is a click, long:NAME a long press, row:N a click on the
     * search list's row N, key:CODE a hardware key on the number field.
     */
    public static void touch(PCUAOTDialer dialer, String token) {
        if (token.startsWith("long:")) {
            find(dialer, token.substring(5)).performLongClick();
        } else if (token.startsWith("row:")) {
            ListView list = (ListView) dialer.getAlwaysOnTopBG().findViewById(R.id.pcu_aot_dial_listview);
            int row = Integer.parseInt(token.substring(4));
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
        } else if (token.startsWith("key:")) {
            View field = dialer.getAlwaysOnTopBG().findViewById(R.id.pcu_aot_dial_digits);
            int code = Integer.parseInt(token.substring(4));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            find(dialer, token).performClick();
        }
        settle();
    }
}
