/*
 * Starts the floating dialer in Robolectric as a phone does, plays the touches of -Dkeys (keys
 * 0-9 * #, buttons by name, long:NAME for a long press) on the data of -Ddata, and prints what the
 * window shows. See the README.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.aotdialer.PCUAOTDialer;
import com.almero.app.aotdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerStart {
    @Test
    public void start() throws Exception {
        DialerHost.load(System.getProperty("data"));
        PCUAOTDialer dialer = DialerHost.start().get();
        // An empty or absent -Dkeys still yields one token, because "".split("\\s+") returns [""];
        // the isEmpty check below skips it, so no touch is played.
        for (String token : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!token.isEmpty()) DialerHost.touch(dialer, token);
        }

        // A view that has been added through the WindowManager has a parent, so a null parent
        // means the window is not on screen. The hidden check runs before the mini-mode check, so
        // a closed window reports hidden even if mini mode was left on.
        View window = dialer.getAlwaysOnTopBG();
        StringBuilder out = new StringBuilder("\n");
        out.append("window: ").append(window.getParent() == null ? "hidden" : dialer.isMiniMode() ? "mini" : "shown").append('\n');
        out.append("field: ").append(text(window, R.id.pcu_aot_dial_digits)).append('\n');
        // The match line appears only while the search panel is visible, and the number is
        // appended only when its own view is visible too.
        if (window.findViewById(R.id.pcu_aot_dial_search).getVisibility() == View.VISIBLE) {
            out.append("match: ").append(text(window, R.id.pcu_searched_name));
            if (window.findViewById(R.id.pcu_searched_number).getVisibility() == View.VISIBLE) {
                out.append(" / ").append(text(window, R.id.pcu_searched_number));
            }
            out.append('\n');
        }
        out.append("keypad letters:");
        for (String key : "1 2 3 4 5 6 7 8 9 0".split(" ")) {
            // The key view is looked up by reflection on R.id, so a missing
            // pcu_aot_dial_id_btn_<key> field fails the test. Child 1 of the key view is read as
            // the group of letter labels.
            ViewGroup keyView = window.findViewById(R.id.class.getField("pcu_aot_dial_id_btn_" + key).getInt(null));
            ViewGroup letters = (ViewGroup) keyView.getChildAt(1);
            for (int i = 0; i < letters.getChildCount(); i++) {
                TextView label = (TextView) letters.getChildAt(i);
                // Each visible, non-empty label prints its key, then its text: key 2 with label
                // ABC gives " 2ABC".
                if (label.getVisibility() == View.VISIBLE && label.length() > 0) out.append(' ').append(key).append(label.getText());
            }
        }
        out.append("\nbuttons:");
        for (java.lang.reflect.Field field : R.id.class.getFields()) {
            View button = window.findViewById(field.getInt(null));
            // The name checks run before isShown, and keypad keys (the _id_btn_ ids) are excluded.
            // The offset 5 is the length of "_btn_", so a field named x_btn_call prints "call".
            if (field.getName().contains("_btn_") && !field.getName().contains("_id_btn_") && button.isShown()) {
                out.append(' ').append(field.getName().substring(field.getName().indexOf("_btn_") + 5));
            }
        }
        // When no toast has been shown, this appends "null".
        out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        Intent intent = null;
        // getNextStartedActivity removes each intent from the queue, so this loop empties it and
        // keeps only the last activity started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        out.append("\nintent: ");
        if (intent != null) {
            // A missing action or data string is appended as "null" by StringBuilder.
            out.append(intent.getAction()).append(' ').append(intent.getDataString());
            if (intent.getComponent() != null) out.append(' ').append(intent.getComponent().flattenToShortString());
            if (intent.getPackage() != null) out.append(" package=").append(intent.getPackage());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    out.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
            }
        }
        System.out.println(out);
    }

    private static String text(View window, int id) {
        // Assumes the id exists in the window and names a TextView; otherwise the lookup or the
        // cast throws.
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
