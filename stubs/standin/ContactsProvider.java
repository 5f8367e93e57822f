/*
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: one
 * data table of phone and e-mail rows, answering Phone.CONTENT_URI, Phone.CONTENT_URI/<id>,
 * Phone.CONTENT_FILTER_URI/<digits> and Data.CONTENT_URI. The phone maker's
 * KOREAN_DIALNUM_CONSONANT_MATCH(name, 'digits', 'KEYPAD') is given here: each character of the
 * name becomes a key (a Hangul syllable by its initial consonant through the keypad's table, a
 * Latin letter by the phone keypad, a digit by itself), and the name matches when those keys begin
 * with the digits.
 */
package standin;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends TableProvider {
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String[][] KEYPADS = {
            { "SKY_KEYPAD", "ㄱㅋㄲ1 ㄷㅌㄸ4 ㄴㄹ5 ㅂㅍㅃ7 ㅅㅎㅆ8 ㅈㅊㅉ9 ㅇㅁ0" },
            { "CHEONJIIN_KEYPAD", "ㄱㅋㄲ4 ㄴㄹ5 ㄷㅌㄸ6 ㅂㅍㅃ7 ㅅㅎㅆ8 ㅈㅊㅉ9 ㅇㅁ0" },
            { "NARA_KEYPAD", "ㄱㅋㄲ1 ㄴㄷㅌㄸ2 ㄹ4 ㅁㅂㅍㅃ5 ㅅㅈㅊㅆㅉ7 ㅇㅎ8" },
    };
    private static final String LATIN_KEYS = "22233344455566677778889999";

    public ContactsProvider() {
        super("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, display_name TEXT, photo_id INTEGER)");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        mDb.setCustomScalarFunction("STRIP_SEPARATORS", PhoneNumberUtils::stripSeparators);
        for (String[] keypad : KEYPADS) {
            char[] keys = new char[INITIALS.length()];
            for (String group : keypad[1].split(" ")) {
                for (int i = 0; i < group.length() - 1; i++) {
                    keys[INITIALS.indexOf(group.charAt(i))] = group.charAt(group.length() - 1);
                }
            }
            mDb.setCustomScalarFunction(keypad[0], name -> dialKeys(name, keys));
        }
        return true;
    }

    private static String dialKeys(String name, char[] initialKeys) {
        StringBuilder keys = new StringBuilder();
        for (char c : (name == null ? "" : name).toUpperCase().toCharArray()) {
            if (c >= '가' && c <= '힣') {
                char key = initialKeys[(c - '가') / 588];
                if (key != 0) keys.append(key);
            } else if (c >= 'A' && c <= 'Z') {
                keys.append(LATIN_KEYS.charAt(c - 'A'));
            } else if (c >= '0' && c <= '9') {
                keys.append(c);
            }
        }
        return keys.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        if (selection != null) {
            selection = selection.replaceAll(
                    "KOREAN_DIALNUM_CONSONANT_MATCH\\((\\w+),\\s*('[^']*'),\\s*'(\\w+)'\\)", "instr($3($1), $2) = 1");
        }
        if (path.size() > 1) {
            // data/phones, data/phones/<id> or data/phones/filter/<digits>
            String phones = "mimetype = ?";
            args.add(Phone.CONTENT_ITEM_TYPE);
            if (path.size() == 3) {
                phones += " AND _id = ?";
                args.add(path.get(2));
            } else if (path.size() == 4) {
                phones += " AND instr(STRIP_SEPARATORS(data1), ?) > 0";
                args.add(path.get(3));
            }
            selection = selection == null ? phones : "(" + selection + ") AND " + phones;
        }
        return mDb.query("data", projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }
}
