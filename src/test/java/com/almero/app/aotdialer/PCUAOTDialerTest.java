/*
 * Exercises PCUAOTDialer as a started service that shows an always-on-top window with a title bar,
 * keypad, number field, search result, call buttons and a dropdown list. setUp puts a launcher on
 * top and adds two contacts. Each test adds call-log, speed-dial, call-mode or system rows, starts
 * the service through DialerHost, and plays named touches, each ending in a settle. It then reads
 * views, toasts, ringer state or the next started activity. assertCall checks the launched intent
 * and that the window was detached. tearDown resets the static MODEL_TARGET, which one test
 * switches to KT.
 */
package com.almero.app.aotdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import host.DialerHost;

@RunWith(RobolectricTestRunner.class)
public class PCUAOTDialerTest {
    /**
     * As raw digits these are 01012345678 and 025550101; both contain "010", which several search
     * tests rely on.
     */
    private static final String HONG = "010-1234-5678";
    private static final String ANNA = "02-555-0101";

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<PCUAOTDialer> controller;
    private PCUAOTDialer dialer;

    @Before
    public void setUp() {
        DialerHost.install(DialerHost.LAUNCHER);
        DialerHost.addContact("홍길동", HONG);
        DialerHost.addContact("Anna Kim", ANNA);
    }

    @After
    public void tearDown() {
        // MODEL_TARGET is static and outlives a test, so without this reset the KT model would
        // carry into later tests.
        PCUAOTDialer.MODEL_TARGET = PCUAOTDialer.MODEL_SKT;
    }

    /**
     * Every call builds and starts a new service; earlier controllers are destroyed only where a
     * test does so explicitly.
     */
    private void start() {
        controller = DialerHost.start();
        dialer = controller.get();
    }

    private void touch(String... tokens) {
        for (String token : tokens) DialerHost.touch(dialer, token);
    }

    private View view(int id) {
        return dialer.getAlwaysOnTopBG().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Removes separators such as dashes so assertions compare raw digits whatever formatting the
     * field applies.
     */
    private String digits() {
        return PhoneNumberUtils.stripSeparators(dialer.getDialText().toString());
    }

    private boolean shown() {
        return dialer.getAlwaysOnTopBG().getParent() != null;
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so a second call gives the following
     * one or null.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertCall(String action, String number) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(number, intent.getData().getSchemeSpecificPart());
        assertFalse(shown());
    }

    @Test
    public void opensWithTitleBarKeypadAndField() {
        start();
        assertTrue(shown());
        assertEquals("Dialer", ((TextView) dialer.getTitleView()).getText().toString());
        for (String name : new String[] { "openapp", "minimize", "exit", "1", "*", "#", "voicecall" }) {
            assertTrue(name, DialerHost.find(dialer, name).isShown());
        }
        assertEquals("", digits());
    }

    @Test
    public void refusesOverTheFullDialer() {
        // With the full dialer activity as the top task, start is expected to show the refusal
        // toast and never attach the window.
        DialerHost.install("com.android.dialer.PCUDialtactsActivity");
        start();
        assertEquals(app.getString(R.string.pcu_aot_dial_not_start), ShadowToast.getTextOfLatestToast());
        assertFalse(shown());
    }

    @Test
    public void keysEnterDigitsWithToneAndDeleteRemoves() {
        // Enables DTMF tones so every key press plays one; the third press, *, is expected to play
        // TONE_DTMF_S, and five presses give five tones.
        Settings.System.putInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        start();
        touch("0", "1", "*", "#", "5");
        assertEquals("01*#5", digits());
        assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(2).type());
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());

        touch("delete");
        assertEquals("01*#", digits());
        ((android.widget.EditText) view(R.id.pcu_aot_dial_digits)).setSelection(2);
        touch("long:delete");
        assertEquals("*#", digits());
    }

    @Test
    public void searchShowsMatchesAndTheListFillsTheNumber() {
        start();
        // "26" matches Anna Kim by keypad letters. After clearing, "010" matches both numbers, so
        // the first result is shown with a count of (2).
        touch("2", "6");
        assertEquals("Anna Kim", text(R.id.pcu_searched_name));
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_search).getVisibility());

        touch("delete", "delete", "0", "1", "0");
        assertEquals("홍길동", text(R.id.pcu_searched_name));
        assertTrue(text(R.id.pcu_searched_number).endsWith("(2)"));

        touch("dropdown");
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_searchlist).getVisibility());
        touch("close");
        assertEquals(View.INVISIBLE, view(R.id.pcu_aot_dial_searchlist).getVisibility());
        // Row 1 is Anna's entry; choosing it fills her number and brings the keypad back.
        touch("dropdown", "row:1");
        assertEquals("025550101", digits());
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_dialpad).getVisibility());
    }

    @Test
    public void callButtonCallsTheNumber() {
        start();
        touch("0", "1", "0", "voicecall");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, "010");
    }

    @Test
    public void callKeyCallsAndEmptyFieldOpensTheCallLog() {
        start();
        // Code 5 is KeyEvent.KEYCODE_CALL; sent as down and up on the field, it is expected to
        // call like the voice button.
        touch("0", "1", "0", "key:5");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, "010");

        start();
        // A long press on delete clears the field; the voice button on an empty field then opens
        // the call log in CALLLOG_MODE_ALL instead of calling.
        touch("long:delete", "voicecall");
        Intent intent = started();
        assertEquals("com.android.dialer.DialtactsCallLogEntryActivity", intent.getComponent().getClassName());
        assertEquals(PCUAOTDialer.CALLLOG_MODE_ALL, intent.getIntExtra("RunMode", -1));
    }

    @Test
    public void longPressCallRedialsTheLastOutgoingVoiceCall() {
        // Type 2 is outgoing and 1 incoming; type_ex 0 is voice and 3 video. The voice redial must
        // pick 0101111, the outgoing voice entry, and skip the video and incoming entries. The
        // video redial must pick 0103333.
        DialerHost.addCall("0101111", 2, 0);
        DialerHost.addCall("0102222", 1, 0);
        DialerHost.addCall("0103333", 2, 3);
        start();
        touch("long:voicecall");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, "0101111");

        start();
        touch("long:videocall");
        assertCall("com.almero.action.VT_CALL", "0103333");
    }

    @Test
    public void redialWithoutOutgoingCallShowsToast() {
        // Only an incoming call is logged, so redial finds no outgoing entry, shows the toast and
        // starts nothing.
        DialerHost.addCall("0102222", 1, 0);
        start();
        touch("long:voicecall");
        assertEquals(app.getString(R.string.pcu_dialer_no_outgoing_log), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void videoButtonAndKeyPlaceVideoCalls() {
        start();
        touch("0", "1", "0", "videocall");
        assertCall("com.almero.action.VT_CALL", "010");

        start();
        // Hardware key code 248 on the field is expected to place a video call, as the video
        // button does.
        touch("long:delete", "0", "1", "1", "key:248");
        assertCall("com.almero.action.VT_CALL", "011");

        start();
        touch("long:delete", "videocall");
        // On an empty field the video button opens the call log filtered to video calls.
        assertEquals(PCUAOTDialer.CALLLOG_MODE_VIDEO_CALLS, started().getIntExtra("RunMode", -1));
    }

    @Test
    public void messageButtonSendsToTheMessenger() {
        start();
        touch("0", "1", "0", "message");
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The message intent targets the messenger package with an sms: URI holding the number;
        // with an empty field the URI is a bare "sms:".
        assertEquals("sms:010", intent.getDataString());
        assertEquals("com.almero.app.mms", intent.getPackage());

        start();
        touch("long:delete", "message");
        assertEquals("sms:", started().getDataString());
    }

    @Test
    public void saveButtonShowsForUnknownNumbersAndInsertsIt() {
        start();
        touch("9", "9");
        // Two digits keep save hidden; the third digit with no contact or call-log match shows it,
        // and save hands the typed digits to INSERT_OR_EDIT.
        assertEquals(View.INVISIBLE, view(R.id.pcu_aot_dial_btn_save).getVisibility());
        touch("9");
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_btn_save).getVisibility());
        touch("save");
        Intent intent = started();
        assertEquals("android.intent.action.INSERT_OR_EDIT", intent.getAction());
        assertEquals("999", intent.getStringExtra("phone"));
    }

    @Test
    public void saveButtonShowsForALoneCallLogMatch() {
        DialerHost.addCall("0317778888", 2, 0);
        start();
        // The full number matches only a call-log entry with no contact, so save is offered and
        // the search result stays hidden.
        touch("0", "3", "1", "7", "7", "7", "8", "8", "8", "8");
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_btn_save).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.pcu_aot_dial_search).getVisibility());
    }

    @Test
    public void longPressOnAKeyCallsItsSpeedDial() {
        DialerHost.addSpeedDial(12, HONG);
        start();
        // Typing "1" then long-pressing 2 forms key 12, which holds HONG's number. On an empty
        // field, long-pressing 3 finds no entry and shows the invalid-speed-dial toast.
        touch("1", "long:2");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, HONG);

        start();
        touch("long:delete", "long:3");
        assertEquals(app.getString(R.string.pcu_aot_dial_invalid_speeddial), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void speedDialNumberAnswersNullEmptyOrTheNumber() {
        DialerHost.addSpeedDial(2, HONG);
        start();
        // "123" has three digits and "2#" holds a non-digit, so both give null. "02" drops its
        // leading zero to key 2 and gives HONG's number without a toast. The unset key 3 gives an
        // empty string and, with the flag true, the toast.
        assertNull(dialer.getSpeedDialNumber("123", true));
        assertNull(dialer.getSpeedDialNumber("2#", true));
        assertEquals(HONG, dialer.getSpeedDialNumber("02", true));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", dialer.getSpeedDialNumber("3", true));
        assertEquals(app.getString(R.string.pcu_aot_dial_invalid_speeddial), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressZeroOnEmptyFieldTypesPlus() {
        start();
        // A long press on 0 types "+" in an empty field.
        touch("long:0");
        assertEquals("+", digits());
    }

    @Test
    public void longPressStarTogglesEtiquetteMode() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start();
        // The first long press on * switches the ringer to vibrate, toasts and vibrates for 500
        // ms. The second returns it to normal. The field stays empty, so neither long press types
        // a star.
        touch("long:*");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(app.getString(R.string.pcu_aot_dial_etiquette_mode_on), ShadowToast.getTextOfLatestToast());
        assertEquals(500, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        touch("long:*");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(app.getString(R.string.pcu_aot_dial_etiquette_mode_off), ShadowToast.getTextOfLatestToast());
        assertEquals("", digits());
    }

    @Test
    public void openAppOpensTheFullDialerWithTheNumber() {
        start();
        touch("0", "1", "0", "openapp");
        // Open-app hands the typed number to ACTION_DIAL and detaches the window.
        assertCall(Intent.ACTION_DIAL, "010");
    }

    @Test
    public void closeSavesTheNumberAndTheNextStartRestoresIt() {
        start();
        // Exit detaches the window; a new service started after destroy restores the saved "010".
        // The AOTDIALER_END broadcast then closes the window.
        touch("0", "1", "0", "exit");
        assertFalse(shown());
        controller.destroy();

        start();
        assertEquals("010", digits());
        app.sendBroadcast(new Intent("android.intent.action.AOTDIALER_END"));
        DialerHost.settle();
        assertFalse(shown());
    }

    @Test
    public void miniModeIsEnteredLeftAndRemembered() {
        start();
        touch("minimize");
        assertTrue(dialer.isMiniMode());
        assertTrue(DialerHost.find(dialer, "maximize").isShown());
        // After maximize, minimize and exit, the preference records mini mode, so the next start
        // opens minimized until maximize brings the keypad back.
        touch("maximize", "minimize", "exit");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AOTDialer_last_mode", false));
        controller.destroy();

        start();
        assertTrue(dialer.isMiniMode());
        touch("maximize");
        assertFalse(dialer.isMiniMode());
        assertTrue(DialerHost.find(dialer, "voicecall").isShown());
    }

    @Test
    public void localNumberPrefixIsPrefilledAndLeftOutOfTheNumber() {
        // With local-number mode on, the field starts as "031", but the number without that prefix
        // is "", so save stays hidden. After typing 2 that number is "2", and the call goes to
        // speed dial 2, HONG's number.
        DialerHost.putCallMode("local_number_mode", "1");
        DialerHost.putCallMode("local_number", "031");
        DialerHost.addSpeedDial(2, HONG);
        start();
        assertEquals("031", digits());
        assertEquals("", dialer.getNumberWithoutAutoLN());
        assertEquals(View.INVISIBLE, view(R.id.pcu_aot_dial_btn_save).getVisibility());

        touch("2");
        assertEquals("2", dialer.getNumberWithoutAutoLN());
        touch("voicecall");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, HONG);
    }

    @Test
    public void localNumberPrefixIsRemovedAsAUnit() {
        DialerHost.putCallMode("local_number_mode", "1");
        DialerHost.putCallMode("local_number", "031");
        start();
        // Deleting "5" leaves the prefix, and the next delete removes all of "031" at once.
        touch("5", "delete");
        assertEquals("031", digits());
        touch("delete");
        assertEquals("", digits());
    }

    @Test
    public void aNumberTypedAfterRemovingThePrefixIsRestored() {
        DialerHost.putCallMode("local_number_mode", "1");
        DialerHost.putCallMode("local_number", "031");
        start();
        // The first run closes holding only the prefix. The second clears it, types "010" and
        // closes. The third start must restore "010" rather than prefill "031".
        touch("exit");
        controller.destroy();

        start();
        touch("long:delete", "0", "1", "0", "exit");
        controller.destroy();

        start();
        assertEquals("010", digits());
    }

    @Test
    public void keyboardTypeChoosesTheLetterRowAndTheNameSearch() {
        // Keyboard type 3 shows the second letter row on key 4 and hides the first. With that
        // type, typing "84" finds 홍길동 by name.
        DialerHost.setKeyboardType(3);
        start();
        View letters = ((android.view.ViewGroup) view(R.id.pcu_aot_dial_id_btn_4)).getChildAt(1);
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) letters).getChildAt(1).getVisibility());
        assertEquals(View.GONE, ((android.view.ViewGroup) letters).getChildAt(0).getVisibility());
        touch("8", "4");
        assertEquals("홍길동", text(R.id.pcu_searched_name));
    }

    @Test
    public void voLTEIndicatorSwapsTheCallButtons() {
        start();
        // The indicator broadcast with HDVoice true swaps voicecall for voltecall, and voltecall
        // still places an ordinary privileged call.
        app.sendBroadcast(new Intent("com.almero.action.VoLTE_INDICATOR_VISIBLE").putExtra("HDVoice", true));
        DialerHost.settle();
        assertTrue(DialerHost.find(dialer, "voltecall").isShown());
        assertEquals(View.GONE, view(R.id.pcu_aot_dial_btn_voicecall).getVisibility());
        touch("0", "1", "0", "voltecall");
        assertCall(Intent.ACTION_CALL_PRIVILEGED, "010");
    }

    @Test
    public void ktShowsVoLTEWithHDVoiceInService() {
        // For the KT model, kt_hd_voice_onoff "1" with an in-service state shows voltecall. The
        // HDVoiceOnOff broadcast with set false brings voicecall back.
        PCUAOTDialer.MODEL_TARGET = PCUAOTDialer.MODEL_KT;
        DialerHost.putCallMode("kt_hd_voice_onoff", "1");
        start();
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        DialerHost.settle();
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_btn_voltecall).getVisibility());

        app.sendBroadcast(new Intent("com.almero.callmode.HDVoiceOnOff.SETTINGS").putExtra("set", false));
        DialerHost.settle();
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_btn_voicecall).getVisibility());
        assertEquals(View.GONE, view(R.id.pcu_aot_dial_btn_voltecall).getVisibility());
    }

    @Test
    public void roamingAutoDialShowsItsButtonsAndCallsWithRadMode() {
        // When roaming with auto-dial on, both voicecall and voicecall_kor2 are gone and
        // voicecall_etc calls with the popup-on rad_mode. The roaming flag stays set for the
        // second start, where KOREA_ONLY hides voicecall_kor and voicecall_kor2 calls with popup
        // off.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        Settings.System.putInt(app.getContentResolver(), "roaming_auto_dial_setting", PCURoamingAutoDialSKT.RAD_SETTING_ON);
        start();
        assertEquals(View.GONE, view(R.id.pcu_aot_dial_btn_voicecall).getVisibility());
        assertEquals(View.GONE, view(R.id.pcu_aot_dial_btn_voicecall_kor2).getVisibility());
        touch("0", "1", "0", "voicecall_etc");
        Intent intent = started();
        assertEquals("010", intent.getData().getSchemeSpecificPart());
        assertEquals(PCURoamingAutoDialSKT.RAD_POPUP_DISPLAY_ON, intent.getIntExtra("rad_mode", -1));

        Settings.System.putInt(app.getContentResolver(), "roaming_auto_dial_setting", PCURoamingAutoDialSKT.RAD_SETTING_KOREA_ONLY);
        start();
        assertEquals(View.GONE, view(R.id.pcu_aot_dial_btn_voicecall_kor).getVisibility());
        touch("0", "1", "0", "voicecall_kor2");
        assertEquals(PCURoamingAutoDialSKT.RAD_POPUP_DISPLAY_OFF, started().getIntExtra("rad_mode", -1));
    }

    @Test
    public void speedDialChangeReloadsTheCache() {
        start();
        // Key 3 is unset at start; after a row is added and the loopers settle, the running dialer
        // is expected to return Anna's number without restarting.
        assertEquals("", dialer.getSpeedDialNumber("3", false));
        DialerHost.addSpeedDial(3, ANNA);
        DialerHost.settle();
        assertEquals(ANNA, dialer.getSpeedDialNumber("3", false));
    }

    @Test
    public void rotationRebuildsTheViewAndKeepsTheListOpen() {
        start();
        touch("0", "1", "0", "dropdown");
        View oldField = view(R.id.pcu_aot_dial_digits);
        // A configuration change must inflate a new number field, keep "010" and leave the
        // dropdown open with both contacts that contain "010".
        dialer.onConfigurationChanged(new Configuration());
        DialerHost.settle();
        assertTrue(oldField != view(R.id.pcu_aot_dial_digits));
        assertEquals("010", digits());
        assertEquals(View.VISIBLE, view(R.id.pcu_aot_dial_searchlist).getVisibility());
        assertEquals(2, ((ListView) view(R.id.pcu_aot_dial_listview)).getCount());
    }

    @Test
    public void searchListShowsANamelessRowAsItsNumber() {
        // "031777" matches Bob's number and the unnamed call-log number, giving a named row 0 and
        // a nameless row 1. Each getView call reuses the other row's view, so the adapter must
        // reset name text and number visibility in both directions.
        DialerHost.addCall("0317778888", 2, 0);
        DialerHost.addContact("Bob", "031-777-0000");
        start();
        touch("0", "3", "1", "7", "7", "7", "dropdown");
        ListView list = (ListView) view(R.id.pcu_aot_dial_listview);
        View named = list.getAdapter().getView(0, null, list);
        View nameless = list.getAdapter().getView(1, named, list);
        assertEquals(View.GONE, nameless.findViewById(R.id.pcu_adapter_number).getVisibility());
        assertEquals("0317778888", PhoneNumberUtils.stripSeparators(
                ((TextView) nameless.findViewById(R.id.pcu_adapter_name)).getText().toString()));
        named = list.getAdapter().getView(0, nameless, list);
        assertEquals("Bob", ((TextView) named.findViewById(R.id.pcu_adapter_name)).getText().toString());
        assertEquals(View.VISIBLE, named.findViewById(R.id.pcu_adapter_number).getVisibility());
    }
}
