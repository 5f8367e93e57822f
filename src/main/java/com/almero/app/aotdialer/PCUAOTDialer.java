/*
 * Runs a floating always-on-top dialer with a number field, a twelve-key pad, a match box that can
 * open into a result list, and buttons that start voice or video calls, open messaging, save a
 * contact or open the full dialer. Every edit of the field passes through MyTextWatcher, which
 * reformats the text and posts EVENT_SEARCH_LIST to MyHandler. processSearchList then starts a
 * contacts query, and MyDBHandler.onQueryComplete fills the match box from the result and chooses
 * between the save button and the match box. Speed-dial entries, the keypad letter row and an
 * auto-filled local prefix also arrive as query results in MyDBHandler. The prefix is marked in
 * the field by the mAutoLNColor span, so getNumberWithoutAutoLN can skip it. OnSaveState writes
 * the typed text, mini mode and prefix to shared preferences, and OnRestoreState reads them back
 * for fillDigitsIfNecessary to use when the view is built.
 */
package com.almero.app.aotdialer;

import android.alwaysontopservice.AlwaysOnTopService;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.provider.skycontacts.SkyContacts;
import com.almero.providers.skysettings.SKYCallmode;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PCUAOTDialer extends AlwaysOnTopService
    implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, AdapterView.OnItemClickListener
{
    private static final String TAG = "PCUAOTDialer";
    private static final boolean DBG = true;

    public static final String EXTRA_DIAL_ORIGIN = "com.android.phone.DIAL_ORIGIN";
    public static final String EXTRA_CALL_ORIGIN = "com.android.phone.CALL_ORIGIN";
    public static final String CALL_ORIGIN_DIALTACTS = "com.android.dialer.PCUDialtactsActivity";

    /**
     * Keys in the default shared preferences: OnSaveState writes the field text, the mini-mode
     * flag and the local prefix under them, and OnRestoreState reads them back.
     */
    private static final String AOT_PREF_NUMBER = "AOTDialer_last_number";
    private static final String AOT_PREF_MODE = "AOTDialer_last_mode";
    private static final String AOT_PREF_LOCALNUM = "AOTDialer_last_sVlaue";

    // Operator type
    public static final boolean OPERATOR_SKT = Build.DEVICE.toUpperCase().endsWith("S");
    /**
     * Each flag tests a different last letter of the upper-cased device name, so at most one of
     * the three can be true. If the name ends in none of these letters, all three are false.
     */
    public static final boolean OPERATOR_KT = Build.DEVICE.toUpperCase().endsWith("K");
    public static final boolean OPERATOR_LGU = Build.DEVICE.toUpperCase().endsWith("L");
    
    public static final int MODEL_SKT = 1;
    public static final int MODEL_KT = 2;
    public static final int MODEL_LGU = 3;    
    
    /**
     * Static and set in onCreate from the flags above. A device that matches no flag keeps the
     * default MODEL_SKT, so it takes the MODEL_SKT branches for the button drawables, the call-log
     * sort order and the VoLTE button handling.
     */
    public static int MODEL_TARGET = MODEL_SKT;        

	/**
	 * Both fields are static, so they outlive one service instance. mServiceState stays -1 until
	 * the first service-state callback, so the HD-setting broadcast cannot show the VoLTE button
	 * before that callback.
	 */
	private static boolean mKTHDVoice = false;
    private static int mServiceState = -1;
    
    /**
     * Sent as the RunMode extra by showCallLog when a call button is pressed with no typed digits.
     */
    public static final int CALLLOG_MODE_ALL            = 0;
    public static final int CALLLOG_MODE_VIDEO_CALLS    = 4;
    
    private View mSearchView;
    private View mSearchComboBox;
    private TextView mSearchedName;
    private TextView mSearchedNumber;
    private ImageButton mDropDownButton;
    private View mFuncView;
 
    private View mDialpadView;

    private View mMessageButton;
    private EditText mDialText;
    private ImageButton mDeleteButton;
    private Button mSaveButton;
    private View mVoiceCallButton;
    private View mVoLTECallButton;
    private View mVideoCallButton;
    private View mCloseButton;
    private ListView mSearchListView;
    private PCUSearchListAdapter mPhoneAdapter;
    private TextView mTitleView;
    
    private MyDBHandler mMyDBHandler;
    
    /**
     * Holds the local-number mode and prefix joined as one string, for example mode 1 and prefix
     * "031" give "1031". The local-number result compares against it to see whether the setting
     * changed since it was last applied.
     */
    private String mLocalNumber;    
    /**
     * Created in onCreate only when the network is roaming at that moment; otherwise it stays null
     * and every use is skipped.
     */
    private PCURoamingAutoDialSKT mRoamingAutoDial;

    private AudioManager mAudioManager;
    private ToneGenerator mToneGenerator;
    private boolean mDialToneEnabled;

    private LinearLayout[] mDialButton;
    private LinearLayout[] mDialButtonText;
    /**
     * Marks the auto-filled local prefix at the start of the field. Its colour is the field's
     * default text colour, so it changes nothing visually and serves only as a marker. Its span
     * end is the boundary between the prefix and the typed digits; it is created once, in
     * fillDigitsIfNecessary.
     */
    private ForegroundColorSpan mAutoLNColor;
    private final int EVENT_SEARCH_LIST = 1;
    private final int EVENT_VIBRATE = 2;

    /**
     * Tokens tell onQueryComplete which query a returned cursor answers, and processSearchList
     * uses QUERY_CONTACTS_TOKEN to cancel a pending search.
     */
    private final int QUERY_SPEEDDIAL_TOKEN = 1;
    private final int QUERY_INPUTTYPE_TOKEN = 2;
    private final int QUERY_LOCALNUMBER_TOKEN = 3;
    private final int QUERY_CONTACTS_TOKEN = 4;
    private final int QUERY_LAST_DIALED_VOICE_TOKEN = 5;
    private final int QUERY_LAST_DIALED_VIDEO_TOKEN = 6;
    
    /**
     * The save button needs at least three digits after separators are stripped. One or two digits
     * are treated as a speed-dial index: "7" or "12" is looked up, while "123" is dialled as
     * typed.
     */
    private final int SAVE_MIN_LEN = 3;
    private final int SPEEDDIAL_MAX_LEN = 2;
    
    private final int TONE_LENGTH_MS = 150;
    private final int TONE_RELATIVE_VOLUME = 100;
    private final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;

    /**
     * Maps a speed-dial index (cursor column 0) to its number and name. It is refilled from
     * scratch by each speed-dial query result and read by getSpeedDialNumber.
     */
    private HashMap<Integer, CachedSpeedDial> mCachedSpeedDial;
    private MyHandler mMyHandler;

    /**
     * Stays -1 until the input-type query answers. processSearchList passes it to every contacts
     * query.
     */
    private int mIMEType = -1;
    /**
     * Mirrors the last mode given to onChangeModeAlwaysOnView, so OnSaveState can store it.
     */
    private boolean isSaveMiniMode = false;
    private Toast mToastShort;
    private Toast mEtiquetteToast;
    private Vibrator mVibrator;

    /**
     * Set by OnRestoreState and cleared by the first contacts result that finds text in the field,
     * which moves the cursor to the end once.
     */
    private boolean isRestore = false;
    private SharedPreferences mAOT_Prefs;
    private boolean isRestoreMiniMode = false;

    /**
     * The number read back by OnRestoreState. fillDigitsIfNecessary puts it into the field and
     * resets this field to null. OnSaveState writes it back if the view was never built.
     */
    private String mRestoredNumber = null;

    private boolean isVoLTEReceiverRegistered = false;

    /**
     * The prefix currently covered by mAutoLNColor. It becomes null when the field empties or when
     * the text stops starting with the prefix.
     */
    private String mLocalNumberPrefix = null;
 
    /**
     * Set in onCreate when a dialer activity is on top. onAttachedToWindow then hides the window.
     */
    private boolean mIsFinish = false;
    
    private class CachedSpeedDial
    {
        public String number;
        public String name;
    }

    /**
     * Keeps the field formatted as a phone number, removes a digit together with a hyphen the user
     * deletes, drops the prefix marker once the text no longer starts with it, and schedules a
     * search after every change.
     */
    private class MyTextWatcher implements TextWatcher
    {
        /**
         * Edits made in afterTextChanged fire the watcher again. This flag makes those nested
         * callbacks return at once, which stops endless recursion.
         */
        private boolean mFormatting;
        private boolean mDeletingHyphen;
        private int mHyphenStart;
        private boolean mDeletingBackward;
        private int mAutoLNEnd;

        public MyTextWatcher()
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            if (mFormatting)
                return;

            // Selection bounds are read before the change. Equal bounds mean there was a cursor,
            // not a selected range.
            int selStart = Selection.getSelectionStart(s);
            int selEnd = Selection.getSelectionEnd(s);

            // Check if the user is currently deleting a hyphen
            if (s.length() > 1 && count == 1 && after == 0 && s.charAt(start) == '-'
                && selStart == selEnd) { // Delete of a hyphen
                // A single '-' is being removed with no range selected. Deleting backward means
                // the cursor sat just after the hyphen: in "010-1" with the cursor at 4, start is
                // 3 and selStart is start + 1.
                mDeletingHyphen = true;
                mHyphenStart = start;
                mDeletingBackward = (selStart == start + 1);
            } else {
                mDeletingHyphen = false;
            }

            // Records where the prefix span ended before the change, so afterTextChanged can tell
            // whether the edit cut into the prefix. getSpanEnd gives -1 when the span is not
            // attached.
            if (s instanceof Spannable) {
                mAutoLNEnd = ((Spannable) s).getSpanEnd(mAutoLNColor);
            } else
                mAutoLNEnd = -1;
        }

        
        @Override
        // Called to notify you that somewhere within s, the text has been
        // changed.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        	// An empty field forgets the prefix, so the next formatting pass does not treat new
        	// digits as following one.
        	if (mDialText.getText().toString().length() == 0)
        		mLocalNumberPrefix = null;
        }

        @Override
        // Called to notify you that somewhere within s, the text has been
        // changed.
        public void afterTextChanged(Editable text)
        {
            if (mFormatting)
                return;

            mFormatting = true;

            // Formatting would put the deleted hyphen back, so the digit beside it is removed as
            // well: the one before it for backspace, the one after it for forward delete. For
            // "010-1234" with backspace at index 3, the text becomes "0101234" and then the '0' at
            // index 2 is deleted. The bounds checks skip the delete if the text is now too short,
            // and a hyphen at index 0 is ignored.
            if (mDeletingHyphen && mHyphenStart > 0) {
                if (mDeletingBackward) {
                    if (mHyphenStart - 1 < text.length()) {
                        text.delete(mHyphenStart - 1, mHyphenStart);
                    }
                } else {
                    if (mHyphenStart < text.length()) {
                        text.delete(mHyphenStart, mHyphenStart + 1);
                    }
                }
            }

            // Reformats the Editable in place using the format type of the default locale. Because
            // mFormatting is set, the callbacks this raises return early.
            PhoneNumberUtils.formatNumber(text, PhoneNumberUtils
                .getFormatTypeForLocale(Locale.getDefault()));

            int length = text.length();

            // The field had a prefix span and still reaches its old end. If the visible text no
            // longer starts with the prefix, the span and the remembered prefix are dropped.
            if (mAutoLNEnd > 0 && length >= mAutoLNEnd) {
                if (mLocalNumberPrefix != null && !mDialText.getText().toString().startsWith(mLocalNumberPrefix)) {
                	text.removeSpan(mAutoLNColor);
                    mAutoLNEnd = -1;
                    mLocalNumberPrefix = null;
                }
            } else if (mAutoLNEnd < 0 && getNumberWithoutAutoLN().length() > 0) {
            	if (mLocalNumberPrefix != null && getNumberWithoutAutoLN().startsWith(mLocalNumberPrefix)) {
	                text.removeSpan(mAutoLNColor);
	                mAutoLNEnd = -1;
                    mLocalNumberPrefix = null;
            	}
            }

            // The edit shortened the text below the old prefix end while the span is still
            // attached, so the whole field is cleared. For example, with a prefix ending at 2 and
            // one character deleted, the field is emptied at once instead of leaving part of the
            // prefix.
            if (mAutoLNEnd > 0 && length < mAutoLNEnd) {
                if (text.getSpanEnd(mAutoLNColor) >= 0) {
                    text.clear();
                    length = 0;
                }
            }

            if (length > 0)
            {
                mDeleteButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // An empty field hides both the cursor and the delete button. A tap on the field
                // shows the cursor again only when there is text.
                mDialText.setCursorVisible(false);
                mDeleteButton.setVisibility(View.INVISIBLE);
            }

            // Only one search message is queued at a time. processSearchList reads the field when
            // it runs, so several quick edits lead to a single query on the latest text.
            if (!mMyHandler.hasMessages(EVENT_SEARCH_LIST)) mMyHandler.sendEmptyMessage(EVENT_SEARCH_LIST);

            mFormatting = false;
        } 
    }

    /**
     * Created in onCreate without a looper argument, so it handles messages on the thread that
     * created it. It runs the deferred search and a 500 ms vibration; the Vibrator is fetched on
     * first use.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case EVENT_SEARCH_LIST:
                    processSearchList();
                    break;
                case EVENT_VIBRATE:
                    if (mVibrator == null)
                        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    mVibrator.vibrate(500);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Passes the content resolver to PCUAOTAsyncDBHandler and routes each finished query by its
     * token. After every result it also saves the field's Editable in prevText.
     */
    private class MyDBHandler extends PCUAOTAsyncDBHandler
    {
        public MyDBHandler()
        {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c)
        {
            switch (token) {
                case QUERY_SPEEDDIAL_TOKEN:
                    if(DBG) Log.d(TAG, "QUERY_SPEEDDIAL_TOKEN ");
                    if (c != null)
                    {
                        // The cache is cleared only when a cursor arrives, so a null cursor keeps
                        // the old entries. Column 0 is the index, 2 the number and 3 the name.
                        // When an index appears more than once, the first row wins.
                        mCachedSpeedDial.clear();
                        if (c.moveToFirst()) {
                            do {
                                int i = c.getInt(0);
                                if (!mCachedSpeedDial.containsKey(i))
                                {
                                    CachedSpeedDial cache = new CachedSpeedDial();
                                    cache.number   = c.getString(2);
                                    cache.name     = c.getString(3);
                                    mCachedSpeedDial.put(i, cache);
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                    break;
                case QUERY_INPUTTYPE_TOKEN:
                    if(DBG) Log.d(TAG, "QUERY_INPUTTYPE_TOKEN ");
                    if (c != null)
                    {
                        // The input type is read from column 0 of the first row. An empty cursor
                        // leaves the keypad unchanged, and a null cursor falls back to type 0, the
                        // first letter row.
                        if (c.moveToFirst())
                            setDialpadByIME(c.getInt(0));
                        c.close();
                    }
                    else
                    {
                        setDialpadByIME(0);
                    }
                    break;
                case QUERY_LOCALNUMBER_TOKEN :
                    if(DBG) Log.d(TAG, "QUERY_LOCALNUMBER_TOKEN ");

                    // The cookie is the restored number when fillDigitsIfNecessary had one. Only
                    // its network portion is written back into the field.
                    if (!TextUtils.isEmpty((String)cookie))
                    	mDialText.setText(PhoneNumberUtils.extractNetworkPortion((String)cookie));

                    if (c != null)
                    {
                        // The query gives no sort order, so this relies on the mode row arriving
                        // first and the prefix row second, both in the "value" column. Nothing
                        // changes unless both rows are present.
                        int localNumberMode = 0;
                        String localNumberPrefix = null;

                        if (c.moveToFirst())
                        {
                            localNumberMode = c.getInt(c.getColumnIndex("value"));
                            if (c.moveToNext())
                            {
                                localNumberPrefix = c.getString(c.getColumnIndex("value"));
                                
                                if (DBG)
                                	Log.d(TAG, "localNumberPrefix : " + localNumberPrefix);
                                
                                // A number was restored and no prefix was saved with it. The
                                // setting is only recorded, so the restored text is not replaced
                                // by a prefix.
                                if (!TextUtils.isEmpty((String)cookie) && (mLocalNumberPrefix == null)) {
	                            	mLocalNumber = localNumberMode + localNumberPrefix;
                                } else if (!(localNumberMode + localNumberPrefix).equals(mLocalNumber)) {
	                                mLocalNumber = localNumberMode + localNumberPrefix;

	                                // Prefill the local number prefix only when the mode is on and it is not international
	                                if(localNumberMode>=1 && !TextUtils.isEmpty(localNumberPrefix) && !localNumberPrefix.startsWith("+")){
	                                	
	                                	int len = localNumberPrefix.length();
	                                    mDialText.setText(localNumberPrefix);
	                                    mDialText.setSelection(mDialText.getText().toString().length());
	                                    Editable text = mDialText.getText();
	
	                                    // The span covers len characters if formatting left the
	                                    // prefix text intact. If formatting put a separator inside
	                                    // it, the span covers len + 1 characters. For prefix
	                                    // "0312" shown as "031-2", the first four characters
	                                    // differ from the prefix, so the span covers five.
	                                    text.setSpan(mAutoLNColor, 0, localNumberPrefix.equals(text.subSequence(0, len).toString())?len:len+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                                    mLocalNumberPrefix = localNumberPrefix;
	                                	
	                                }else{
	                                    // With the mode off, an empty prefix or a prefix starting
	                                    // with "+", the field is emptied and no span is set.
	                                    mDialText.setText("");
	                                	
	                                }
                                } else { // (localNumberMode + localNumberPrefix).equals(mLocalNumber)
                                	// The setting is unchanged but a prefix was remembered, for
                                	// example one restored from preferences. The span is attached
                                	// again only if the field's digits still start with the
                                	// prefix, as with "031-1234" and prefix "031".
                                	if (mLocalNumberPrefix != null && mLocalNumberPrefix.length() > 0) {
                                		int len = localNumberPrefix.length();
                                		Editable text = mDialText.getText();
                                		String strInput = PhoneNumberUtils.stripSeparators(mDialText.getText().toString());
                                		if (strInput.startsWith(localNumberPrefix)) {
                                			text.setSpan(mAutoLNColor, 0, (localNumberPrefix.equals(text.subSequence(0, len).toString())?len:len+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                			mLocalNumberPrefix = localNumberPrefix;
                                		}
                                	}
                                }
                            }
                        }
                        c.close();
                    }
                    break;

                case QUERY_CONTACTS_TOKEN:
                    {
                        if(DBG) Log.d(TAG, "QUERY_CONTACTS_TOKEN ");
                        // The adapter takes this cursor, so this branch does not close it, unlike
                        // the other tokens.
                        mPhoneAdapter.changeCursor(c);

                        if (c != null) {
                            try{
                                if (c.moveToFirst())
                                {
                                    mSearchedName.setSelected(true);

                                    // Builds the match summary from the first row's formatted
                                    // number, adding the match count in parentheses when there is
                                    // more than one, such as "010-1234-5678(3)". It is shown in
                                    // place of the name when the row has no display name, and
                                    // under the name otherwise. Any exception while reading the
                                    // cursor leaves the box text as it was.
                                    StringBuilder buf = new StringBuilder();
                                    buf.append(PhoneNumberUtils.formatNumber(c.getString(PCUSearchListAdapter.COLUMN_NUMBER)));
                                    if (mPhoneAdapter.getCount() > 1)
                                    {
                                        buf.append("(").append(mPhoneAdapter.getCount()).append(")");
                                    }

                                    if (TextUtils.isEmpty(c.getString(PCUSearchListAdapter.COLUMN_DISPLAY_NAME)))
                                    {
                                        mSearchedName.setText(buf.toString());
                                        mSearchedNumber.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        mSearchedName.setText(c.getString(PCUSearchListAdapter.COLUMN_DISPLAY_NAME));
                                        mSearchedNumber.setText(buf.toString());
                                        mSearchedNumber.setVisibility(View.VISIBLE);
                                    }
                                }
                            }catch(Exception ex){
                                
                            }
                        }

                        // With no matches, the list closes and the keypad returns.
                        if (mPhoneAdapter.getCount() < 1) {
                            mDialpadView.setVisibility(View.VISIBLE);
                            mSearchView.setVisibility(View.INVISIBLE);
                            bSearchViewVisible = false;
                            
                        }
                        
                        // The adapter and row listener are set again on each result. Tapping a row
                        // copies its number into the field, moves the cursor to the end and
                        // returns to the keypad.
                        mSearchListView.setAdapter(mPhoneAdapter);
                        mSearchListView.setOnItemClickListener(new OnItemClickListener() {
                        	
                            public void onItemClick(AdapterView parent, View view, int position, long id) {
                                Cursor c = ((Cursor)parent.getItemAtPosition(position));
                                if (c != null) {
                                    mDialText.setText(c.getString(PCUSearchListAdapter.COLUMN_NUMBER));
                                }
                                mDialText.setSelection(mDialText.getText().toString().length());
                                
                                mDialpadView.setVisibility(View.VISIBLE);
                                mSearchView.setVisibility(View.INVISIBLE);
                                bSearchViewVisible = false;
                                }
                        });

                        // Chooses between the save button and the match box from the typed digits,
                        // excluding the prefix.
                        String typedNumber = getNumberWithoutAutoLN();
                        if(DBG) Log.d(TAG, "typedNumber : " + typedNumber);
                        if(DBG) Log.d(TAG, "mPhoneAdapter.getCount() : " + mPhoneAdapter.getCount());

                        if (typedNumber.length() > 0) {
                            if (mPhoneAdapter.getCount() > 0)
                            {
                                c.moveToFirst();
                                // A single match whose contact id is negative (a call-log row) and
                                // whose number equals the typed digits gets the save button instead
                                // of the match box.
                                if (mPhoneAdapter.getCount() == 1 && c.getLong(PCUSearchListAdapter.COLUMN_CONTACT_ID) < 0 && PhoneNumberUtils.stripSeparators(mDialText.getText().toString()).equals(c.getString(PCUSearchListAdapter.COLUMN_NUMBER)))
                                {
                                    mSaveButton.setVisibility(View.VISIBLE);
                                    mSearchComboBox.setVisibility(View.INVISIBLE);
                                    
                                }
                                else
                                {
                                    mSaveButton.setVisibility(View.INVISIBLE);  
                                    mSearchComboBox.setVisibility(View.VISIBLE);
                                    
                                }
                            }
                            else
                            {
                                // With no matches, the save button appears from three stripped
                                // digits upward: "12" shows neither control, while "123" shows the
                                // save button.
                                if (PhoneNumberUtils.stripSeparators(mDialText.getText().toString()).length() >= SAVE_MIN_LEN)
                                {
                                    mSaveButton.setVisibility(View.VISIBLE);
                                    mSearchComboBox.setVisibility(View.INVISIBLE);
                                    
                                }
                                else 
                                {
                                    mSaveButton.setVisibility(View.INVISIBLE);
                                    mSearchComboBox.setVisibility(View.INVISIBLE);
                                    
                                }
                            }
                        }
                        else
                        {
                            mSaveButton.setVisibility(View.INVISIBLE);
                            mSearchComboBox.setVisibility(View.INVISIBLE);
                            
                        }

                        // After a restore, the first result that finds text in the field moves the
                        // cursor to the end once.
                        if (isRestore && (mDialText.length() >0)) {
                            mDialText.setSelection(mDialText.getText().toString().length());
                            isRestore = false;
                        }
                    }
                    break;

                case QUERY_LAST_DIALED_VOICE_TOKEN:
                case QUERY_LAST_DIALED_VIDEO_TOKEN:
                {
                    // The number comes from column 0 of the first row. With no row, a toast is
                    // shown. Otherwise the call starts at once and the window hides.
                    String number = null;
                    if (c != null) {
                        if (c.moveToFirst()) {
                            number = c.getString(0);
                        }
                        c.close();
                    }

                    if (TextUtils.isEmpty(number))
                    {
                        mToastShort.setText(R.string.pcu_dialer_no_outgoing_log);
                        mToastShort.show();
                    }
                    else
                    {
                        if (token == QUERY_LAST_DIALED_VIDEO_TOKEN)
                        {
                            placeVideoCall(number, true);
                        }
                        else
                        {
                            placeVoiceCall(number, true);
                        }
                    }
                    break;
                }

                default:
                    // Cursors for tokens not handled above are closed here.
                    if (c != null)
                        c.close();
                    break;
            }
            // Holds a reference to the field's current Editable. onCreateAlwaysOnView puts this
            // text back when the view is built again.
            if (mDialText != null) {
            	prevText = mDialText.getText();
            }
        }
    }
    @Override
    public void onCreate()
    {
        if (DBG) Log.d(TAG, "onCreate ");
        
        super.onCreate();

        // Chooses MODEL_TARGET from the device-name flags. It must run before
        // onCreateAlwaysOnView, which branches on it.
        if(OPERATOR_SKT)
        	MODEL_TARGET = MODEL_SKT;
        else if(OPERATOR_KT)
        	MODEL_TARGET = MODEL_KT;
        else if(OPERATOR_LGU)
        	MODEL_TARGET = MODEL_LGU;
        
        getAlwaysOnTopBG().setBackgroundColor(Color.TRANSPARENT);

        LinearLayout lTitle = (LinearLayout)getTitleBar();
        lTitle.setBackgroundResource(R.drawable.pcu_aot_title_bg);
        lTitle.setAlpha(10);
        lTitle.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lTitle.setLayoutParams(param);

        ImageButton actionBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.action_button);
        actionBtn.setImageResource(R.drawable.pcu_aot_openapp);
        actionBtn.setPadding(6, 0, 0, 0);
        actionBtn.setOnClickListener(this);

        mTitleView = (TextView)lTitle.findViewById(com.android.internal.R.id.title);
        mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTitleView.setPadding(4, 0, 0, 0);
        setTitleText(R.string.pcu_aot_dial_title);

        ImageButton minBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.minimize_button);
        minBtn.setImageResource(R.drawable.pcu_aot_minimize);
        minBtn.setPadding(0, 6, 5, 5);

        ImageButton closeBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.close_button);
        closeBtn.setImageResource(R.drawable.pcu_aot_close);
        closeBtn.setPadding(0, 6, 5, 5);

        // Two reusable toasts. mToastShort carries the error and info texts, and mEtiquetteToast
        // is centred for ringer-mode changes; both get new text before each show.
        mToastShort = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToastShort.getView().setBackgroundResource(R.drawable.pt_toast_frame_holo_dark);

        mEtiquetteToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mEtiquetteToast.getView().setBackgroundResource(R.drawable.pt_toast_frame_holo_dark);
        mEtiquetteToast.setGravity(Gravity.CENTER, 0, 0);

        // The cache and both handlers must exist before onCreateAlwaysOnView starts queries and
        // posts messages.
        mCachedSpeedDial = new HashMap<Integer, CachedSpeedDial>();
        mMyHandler = new MyHandler();
        mMyDBHandler = new MyDBHandler();

        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Roaming is checked only once, here, so roaming that starts later does not create the
        // auto-dial helper.
        if (mTelephonyManager.isNetworkRoaming())
            mRoamingAutoDial = new PCURoamingAutoDialSKT(this);

        mAOT_Prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        Canvas.freeTextLayoutCaches();     
        
        // Do not start while a dialer activity is already on top
        ActivityManager  am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Only the top task's top activity is checked. If it is one of the three dialer classes,
        // mIsFinish is set and onAttachedToWindow hides the window.
        List<ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        Log.d(TAG, "topActivity : "+componentInfo.getClassName());
        
        if (componentInfo.getClassName().equals("com.android.dialer.PCUDialtactsActivity")
        		|| componentInfo.getClassName().equals("com.android.dialer.DialtactsActivity")
        		|| componentInfo.getClassName().equals("com.android.dialer.DialtactsCallLogEntryActivity")) {
        	Log.d(TAG, "PCU AOT DIALER not start");
        	mIsFinish = true;
        }
               
        // Registered for the whole service lifetime and removed in onDestroy.
        getContentResolver().registerContentObserver(SkyContacts.SkyImportantContacts.CONTENT_URI, true, mSDObserver);
    }

    /**
     * Restyles the title bar for the new mode and records the mode for OnSaveState. The mini bar
     * has a fixed width of 462, while the full bar fills its parent width.
     */
    public void onChangeModeAlwaysOnView(boolean bMiniMode)
    {
    	if (DBG) Log.d(TAG, "onChangeModeAlwaysOnView() : " + bMiniMode);
        getAlwaysOnTopBG().setBackgroundColor(Color.TRANSPARENT);

        if (bMiniMode) {
            // Keeps the current field text so it can be put back when the full view is built
            // again.
            if (mDialText != null)
            	prevText = mDialText.getText();
            
            LinearLayout lMiniTitle = (LinearLayout)getMiniTitleBar();
            lMiniTitle.setBackgroundResource(R.drawable.pcu_aot_title_minimum_bg);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(462, LinearLayout.LayoutParams.WRAP_CONTENT);
            lMiniTitle.setPadding(10, 3, 0, 3);
            lMiniTitle.setLayoutParams(param);

            mTitleView = (TextView)lMiniTitle.findViewById(com.android.internal.R.id.title);
            mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTitleView.setPadding(4, 0, 0, 0);
            setMiniTitleText(R.string.pcu_aot_dial_title);

            ImageButton maxBtn = (ImageButton)lMiniTitle.findViewById(com.android.internal.R.id.maximize_button);
            maxBtn.setImageResource(R.drawable.pcu_aot_maximum);
            maxBtn.setPadding(0, 6, 5, 5);

            ImageButton minicloseBtn = (ImageButton)lMiniTitle.findViewById(com.android.internal.R.id.close_button);
            minicloseBtn.setImageResource(R.drawable.pcu_aot_close);
            minicloseBtn.setPadding(0, 6, 5, 5);

        } else {
            LinearLayout lTitle = (LinearLayout)getTitleBar();
            lTitle.setBackgroundResource(R.drawable.pcu_aot_title_bg);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lTitle.setLayoutParams(param);

            ImageButton actionBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.action_button);
            actionBtn.setImageResource(R.drawable.pcu_aot_openapp);
            actionBtn.setPadding(6, 0, 0, 0);
            actionBtn.setOnClickListener(this);

            mTitleView = (TextView)lTitle.findViewById(com.android.internal.R.id.title);
            mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTitleView.setPadding(4, 0, 0, 0);
            setTitleText(R.string.pcu_aot_dial_title);

            ImageButton minBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.minimize_button);
            minBtn.setImageResource(R.drawable.pcu_aot_minimize);
            minBtn.setPadding(0, 6, 5, 5);

            ImageButton closeBtn = (ImageButton)lTitle.findViewById(com.android.internal.R.id.close_button);
            closeBtn.setImageResource(R.drawable.pcu_aot_close);
            closeBtn.setPadding(0, 6, 5, 5);
        }
        isSaveMiniMode = bMiniMode;
    }

    public View onCreateAlwaysOnView()
    {
        if (DBG) Log.d(TAG, "onCreateAlwaysOnView ");

        // For MODEL_KT the VoLTE button follows service-state callbacks; the listener is removed
        // in onDestroy.
        if(MODEL_TARGET == MODEL_KT)
        	mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        
        // A null layout gives a null view, and none of the setup below runs.
        LinearLayout lBody = (LinearLayout)getLayoutInflater(R.layout.pcu_aot_dial_main);
        if (lBody == null)
        {
            return null;
        }
        else
        {
            lBody.setAlpha(10);
            
            mTitleView = (TextView)getTitleView();
            mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTitleView.setPadding(4, 0, 0, 0);
            setTitleText(R.string.pcu_aot_dial_title);

            mDialText = (EditText)lBody.findViewById(R.id.pcu_aot_dial_digits);
            // Keys other than digits and the listed symbols (* # + , ; - space and parentheses)
            // are rejected by the field.
            mDialText.setKeyListener(DigitsKeyListener.getInstance(",0123456789*#-;+ ()"));
            mDialText.addTextChangedListener(new MyTextWatcher());
            mDialText.setOnClickListener(this);
            mDialText.setOnKeyListener(this);
            mDialText.setOnLongClickListener(this);
            // The soft keyboard is not shown, so input comes from the on-screen keypad and
            // hardware keys.
            mDialText.setShowSoftInputOnFocus(false);
           
            View oneButton = lBody.findViewById(R.id.pcu_aot_dial_id_btn_1);
            // The keypad array is filled only when the layout has key 1, and setDialpadByIME later
            // reads that array.
            if (oneButton != null) {
                setupKeypad(lBody);
            }
            
            mDeleteButton = (ImageButton)lBody.findViewById(R.id.pcu_aot_dial_btn_delete);
            mDeleteButton.setOnClickListener(this);
            mDeleteButton.setOnLongClickListener(this);
            mDeleteButton.setOnTouchListener(this);
            
            // Text kept from an earlier view, for example before a mode switch, is put back with
            // the cursor at the end.
            if (!TextUtils.isEmpty(prevText)) {
            	mDialText.setText(prevText, null);
            	mDialText.setSelection(mDialText.getText().toString().length());
            	mDeleteButton.setVisibility(View.VISIBLE);
            }

            mSaveButton = (Button)lBody.findViewById(R.id.pcu_aot_dial_btn_save);
            mSaveButton.setOnClickListener(this);
            
            mVoiceCallButton = lBody.findViewById(R.id.pcu_aot_dial_btn_voicecall);
            mVoiceCallButton.setOnClickListener(this);
            mVoiceCallButton.setOnLongClickListener(this);
            mVoiceCallButton.setOnTouchListener(this);
            
            mVoLTECallButton = lBody.findViewById(R.id.pcu_aot_dial_btn_voltecall);
            mVoLTECallButton.setOnClickListener(this);
            mVoLTECallButton.setOnLongClickListener(this);
            mVoLTECallButton.setOnTouchListener(this);
            
            // For MODEL_SKT and MODEL_LGU, the starting visibility follows the last VoLTE
            // broadcast. MODEL_KT starts with the layout's visibility until its listener or
            // receiver reports.
            if(MODEL_TARGET == MODEL_SKT || MODEL_TARGET == MODEL_LGU ){
            	if (mIsVoLTERegistered) {
					mVoLTECallButton.setVisibility(View.VISIBLE);
					mVoiceCallButton.setVisibility(View.GONE);
				} else {
					mVoiceCallButton.setVisibility(View.VISIBLE);
					mVoLTECallButton.setVisibility(View.GONE);
				}
            }

            
            mMessageButton = lBody.findViewById(R.id.pcu_aot_dial_btn_message);
            mMessageButton.setOnClickListener(this);
            mMessageButton.setOnTouchListener(this);
            

            mVideoCallButton = lBody.findViewById(R.id.pcu_aot_dial_btn_videocall);
            mVideoCallButton.setOnClickListener(this);
            mVideoCallButton.setOnLongClickListener(this);
            mVideoCallButton.setOnTouchListener(this);
             

            mDialpadView = lBody.findViewById(R.id.pcu_aot_dial_dialpad);
           
            mSearchView = lBody.findViewById(R.id.pcu_aot_dial_searchlist);
            mFuncView = lBody.findViewById(R.id.pcu_aot_dial_function);
            mSearchComboBox = lBody.findViewById(R.id.pcu_aot_dial_search);
            mSearchComboBox.setOnClickListener(this);

            mSearchListView = (ListView)lBody.findViewById(R.id.pcu_aot_dial_listview);

            mSearchedName = (TextView)lBody.findViewById(R.id.pcu_searched_name);
            mSearchedNumber = (TextView)lBody.findViewById(R.id.pcu_searched_number);
            mDropDownButton = (ImageButton) lBody.findViewById(R.id.pcu_searched_dropdown);
            mDropDownButton.setOnClickListener(this);
            mCloseButton = lBody.findViewById(R.id.pcu_aot_dial_close);
            mCloseButton.setOnClickListener(this);

            mPhoneAdapter = new PCUSearchListAdapter(mSearchListView.getContext());
            
            switch (MODEL_TARGET) {
			case MODEL_SKT:
				mVoLTECallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_volte_skt_call));
				mVideoCallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_vcall_skt));
				break;
			case MODEL_KT:
				mVoLTECallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_volte_kt_call));
				mVideoCallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_vcall_kt));
				break;
			case MODEL_LGU:
				mVoLTECallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_volte_lgu_call));
				mVideoCallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pcu_aot_dial_btn_vcall_lgu));
				break;
			}
            
            if (mRoamingAutoDial != null)
                mRoamingAutoDial.initView(lBody);

            // Starts the speed-dial and input-type queries first. fillDigitsIfNecessary then
            // creates mAutoLNColor before the first search reads it through
            // getNumberWithoutAutoLN.
            mMyDBHandler.startSpeedDialQuery(QUERY_SPEEDDIAL_TOKEN);
            mMyDBHandler.startInputTypeQuery(QUERY_INPUTTYPE_TOKEN);

            fillDigitsIfNecessary(); // starts the local number query
            if(!mMyHandler.hasMessages(EVENT_SEARCH_LIST))
                mMyHandler.sendEmptyMessage(EVENT_SEARCH_LIST);

            // The HD-setting action is added only for MODEL_KT. The flag records the registration
            // so onDestroy unregisters the receiver only when it was registered.
            IntentFilter intentFilter = new IntentFilter("com.almero.action.VoLTE_INDICATOR_VISIBLE");
            
            if(MODEL_TARGET == MODEL_KT){
            	intentFilter.addAction("com.almero.callmode.HDVoiceOnOff.SETTINGS");
            }
 
            registerReceiver(mVoLTEReceiver, intentFilter);

            registerReceiver(mVoLTEReceiver, new IntentFilter("com.almero.action.VoLTE_INDICATOR_VISIBLE"));
            isVoLTEReceiverRegistered = true;
            
            return lBody;
        }
    }

    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
        // When a dialer was on top at creation, a toast explains why and the window hides as soon
        // as it is attached.
        if (mIsFinish) {
        	mToastShort.setText(R.string.pcu_aot_dial_not_start);
            mToastShort.show();
            
            requestHideSelf();
        	
        }
    }
    
    /**
     * Called before the view is built. The saved number stays in mRestoredNumber until
     * fillDigitsIfNecessary uses it, and isRestore asks for the cursor to be moved to the end
     * once.
     */
    public void OnRestoreState()
    {
        mRestoredNumber = mAOT_Prefs.getString(AOT_PREF_NUMBER, null);
        isRestoreMiniMode = mAOT_Prefs.getBoolean(AOT_PREF_MODE, false);
        // A saved mini mode is applied at once, before the view exists.
        if (isRestoreMiniMode) setMiniMode(true);
        
        // The saved prefix becomes the remembered prefix, so the local-number result either
        // reattaches the span to the restored text or skips the prefill.
        mLocalNumberPrefix = mAOT_Prefs.getString(AOT_PREF_LOCALNUM, null);
        
        if (DBG) Log.d(TAG, "OnRestoreState() number :" + mRestoredNumber + ", min:" + isRestoreMiniMode);
        isRestore = true;
    }
    
    public void OnSaveState()
    {
        // The view was never built but a restored number is still pending, so it is written back
        // to avoid losing it.
        if (mDialText == null && mRestoredNumber != null) {
        	mAOT_Prefs.edit().putString(AOT_PREF_NUMBER, mRestoredNumber).apply();
        } else if (mDialText != null) {
	        // If the field holds only the prefix, the empty typed part is saved, so the prefix
	        // alone is not stored as a number. For example, "031" saves "", while "031-1234" saves
	        // the whole text.
	        if (getNumberWithoutAutoLN().length() == 0)
	        	mAOT_Prefs.edit().putString(AOT_PREF_NUMBER, getNumberWithoutAutoLN()).apply();
	        else
	        	mAOT_Prefs.edit().putString(AOT_PREF_NUMBER, mDialText.getText().toString()).apply();
        }
        
        mAOT_Prefs.edit().putBoolean(AOT_PREF_MODE, isSaveMiniMode).apply();

        // The prefix is written only when one exists. Otherwise a previously saved prefix is
        // removed, so that the next start does not prefill it over the restored number.
        if (mLocalNumberPrefix != null && mLocalNumberPrefix.length() > 0) {
        	mAOT_Prefs.edit().putString(AOT_PREF_LOCALNUM, mLocalNumberPrefix).apply();        	
        } else {
        	mAOT_Prefs.edit().remove(AOT_PREF_LOCALNUM).apply();
        }
    }
    
    /**
     * Reapplies the title styling after a configuration change. In full mode it also calls
     * updateAlwaysOnView, then reopens the result list if it was open.
     */
    public void onConfigurationChanged (Configuration newConfig)
    {
        if (DBG) Log.d(TAG, "onConfigurationChanged() - mode : " + isMiniMode());
        super.onConfigurationChanged(newConfig);
 
        if (isMiniMode()) {
            LinearLayout lMiniTitle = (LinearLayout)getMiniTitleBar();
            mTitleView = (TextView)lMiniTitle.findViewById(com.android.internal.R.id.title);
            mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTitleView.setPadding(4, 0, 0, 0);
            setMiniTitleText(R.string.pcu_aot_dial_title);  
        } else {
            setTitleText(R.string.pcu_aot_dial_title);  
            updateAlwaysOnView();
        }

        if (bSearchViewVisible) {
        	mDialpadView.setVisibility(View.INVISIBLE);
        	mSearchView.setVisibility(View.VISIBLE);
        }
    }

    public void onStartAlwaysOnView(boolean bMini)
    {
        if (DBG) Log.d(TAG, "onStartAlwaysOnView() : "+bMini);
        // Registered at every start for the dialer-end broadcast and unregistered in onDestroy.
        registerReceiver(mAOTDialerReceiver,
        		new IntentFilter("android.intent.action.AOTDIALER_END"));
    }
    
    private void setupKeypad(View v)
    {
       // Each key's tag is i + KEYCODE_0. Keys 0 to 9 get KEYCODE_0 to KEYCODE_9, index 10 gets
       // KEYCODE_STAR and index 11 gets KEYCODE_POUND, because these key codes are consecutive.
       // onClick and onLongClick read the tag as a key code.
       mDialButton = new LinearLayout[12];
       mDialButton[0] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_0);
       mDialButton[1] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_1);
       mDialButton[2] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_2);
       mDialButton[3] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_3);
       mDialButton[4] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_4);
       mDialButton[5] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_5);
       mDialButton[6] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_6);
       mDialButton[7] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_7);
       mDialButton[8] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_8);
       mDialButton[9] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_9);
       mDialButton[10] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_star);
       mDialButton[11] = (LinearLayout)v.findViewById(R.id.pcu_aot_dial_id_btn_pound);


       for (int i = 0; i < 12; i++ )
       {
           mDialButton[i].setTag(Integer.valueOf(i + KeyEvent.KEYCODE_0));
           mDialButton[i].setOnClickListener(this);
           mDialButton[i].setOnLongClickListener(this);
           mDialButton[i].setOnTouchListener(this);
       }
    }   

    @Override
    public void onDestroy()
    {
        if (DBG) Log.d(TAG, "onDestroy ");
        super.onDestroy();
        
        // Undoes the registrations made in onCreate, onCreateAlwaysOnView and onStartAlwaysOnView.
        // Releasing the adapter cursor drops the last contacts result.
        if(MODEL_TARGET == MODEL_KT)
        	mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        
        if(mPhoneAdapter != null)
        mPhoneAdapter.changeCursor(null);
        
        mIMEType = -1;
        
        unregisterReceiver(mAOTDialerReceiver);
        if (isVoLTEReceiverRegistered) {
        	unregisterReceiver(mVoLTEReceiver);
        }
        isVoLTEReceiverRegistered = false;
        
        if (mSDObserver != null) 
        		getContentResolver().unregisterContentObserver(mSDObserver);
    }

    public void onClick(View v)
    {
        if (DBG) Log.d(TAG, "onClick()...view.getId() " + v.getId());

        String number;
        Intent dialIntent;

        switch (v.getId())
        {
            // Opens the full dialer and hides this window. With typed digits, the whole text
            // including the prefix is sent. A field that holds only a prefix sends an empty
            // number, and an empty field sends a single space.
            case com.android.internal.R.id.action_button:
                if (getNumberWithoutAutoLN().length() == 0)
                {

                    if (mDialText.length() == 0)
                        number = " ";
                    else
                        number = getNumberWithoutAutoLN();
                }
                else
                    number = mDialText.getText().toString();

                dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
                requestHideSelf();
                break;
                    
            case com.android.internal.R.id.close_button:
                requestHideSelf();
                break;
            case R.id.pcu_aot_dial_digits:
                if(mDialText.length()>0)
                    mDialText.setCursorVisible(true);
                break;
            // Sends a delete key event to the field, so it acts at the cursor and passes through
            // the text watcher.
            case R.id.pcu_aot_dial_btn_delete:
                pressKey(KeyEvent.KEYCODE_DEL);
                break;

            case R.id.pcu_aot_dial_btn_save:
                // The same three-digit rule as the save button's visibility is checked again
                // before the contact editor opens with the field text as its phone number.
                if (getNumberWithoutAutoLN().length() > 0 && PhoneNumberUtils.stripSeparators(mDialText.getText().toString()).length() >= SAVE_MIN_LEN)
                {
                    Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
                    intent.setType("vnd.android.cursor.item/contact");
                    intent.putExtra("phone", mDialText.getText().toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);

                    requestHideSelf();
                }
                break;
            case R.id.pcu_aot_dial_search:
            case R.id.pcu_searched_dropdown:
                // Toggles the result list: an open list closes, more than one match opens it, and
                // exactly one match copies that number into the field.
                if(mSearchView.getVisibility()==View.VISIBLE)
                {
                    mDialpadView.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.INVISIBLE);
                    bSearchViewVisible = false;
                    
                }
                else if(mPhoneAdapter.getCount()>1)
                {
                    mDialpadView.setVisibility(View.INVISIBLE);
                    mSearchView.setVisibility(View.VISIBLE);
                    bSearchViewVisible = true;
                    
                }
                else if(mPhoneAdapter.getCount()==1)
                {
                    Cursor c= ((Cursor)mSearchListView.getItemAtPosition(0));
                    if (c != null) {
                        mDialText.setText(c.getString(PCUSearchListAdapter.COLUMN_NUMBER));
                    }
                    mDialText.setSelection(mDialText.getText().toString().length());
                }
                break;

            case R.id.pcu_aot_dial_id_btn_1:
            case R.id.pcu_aot_dial_id_btn_star:
            case R.id.pcu_aot_dial_id_btn_0:
            case R.id.pcu_aot_dial_id_btn_pound:
                if (getNumberWithoutAutoLN().length() < 1)
                {
                    // Drop leftover separators on the first key input
                    if (mDialText.length() == mDialText.getSelectionEnd()) {
                        mDialText.setText("");
                    }
                }

            // The keys 1, *, 0 and # fall through to here after the check above. When there are no
            // typed digits and the cursor is at the end, that check also clears an auto-filled
            // prefix.
            case R.id.pcu_aot_dial_id_btn_2:
            case R.id.pcu_aot_dial_id_btn_3:
            case R.id.pcu_aot_dial_id_btn_4:
            case R.id.pcu_aot_dial_id_btn_5:
            case R.id.pcu_aot_dial_id_btn_6:
            case R.id.pcu_aot_dial_id_btn_7:
            case R.id.pcu_aot_dial_id_btn_8:
            case R.id.pcu_aot_dial_id_btn_9:
                pressKey((Integer)v.getTag());
                break;

            case R.id.pcu_aot_dial_btn_videocall:
            {
                number = getNumberWithoutAutoLN();
                if (number.length() < 1)
                {
                    showCallLog(CALLLOG_MODE_VIDEO_CALLS);
                    break;
                }

                // getSpeedDialNumber returns null for input that is not a speed-dial index, and
                // the full field text is then dialled. It returns "" for an empty index, after
                // showing a toast, and nothing is dialled. Otherwise it returns the stored number,
                // so typed "5" dials entry 5.
                number = getSpeedDialNumber(number, true);
                if (number == null)
                {
                    placeVideoCall(mDialText.getText().toString(), true);
                }
                else if (number.length() > 0)
                    placeVideoCall(number, true);
                break;
            }

            case R.id.pcu_aot_dial_btn_message:
            {
                number = getNumberWithoutAutoLN();
                if (number.length() < 1)
                {
                // With no typed digits, messaging opens with an empty recipient instead of a call
                // log.
                sendMessage(number, true);
                    break;
                }

                number = getSpeedDialNumber(number, true);
                if (number == null)
                {
                    sendMessage(mDialText.getText().toString(), true);
                }
                else if (number.length() > 0)
                    sendMessage(number, true);
                break;
            }
            
            case R.id.pcu_aot_dial_btn_voicecall:
            case R.id.pcu_aot_dial_btn_voltecall:
            {
                number = getNumberWithoutAutoLN();
                if (number.length() < 1)
                {
                    showCallLog(CALLLOG_MODE_ALL);
                    break;
                }

                number = getSpeedDialNumber(number, true);
                if (number == null)
                {
                    placeVoiceCall(mDialText.getText().toString(), true);
                }
                else if (number.length() > 0)
                    placeVoiceCall(number, true);
                break;
            }
            case R.id.pcu_aot_dial_close:
                mDialpadView.setVisibility(View.VISIBLE);
                mSearchView.setVisibility(View.INVISIBLE);
                
                bSearchViewVisible = false;
                break;
        }
        
        // After every click, the field's Editable is kept for rebuilding the view.
        prevText = mDialText.getText();
    }

    public boolean onLongClick(View v)
    {
        Object o = v.getTag();
        if(o != null)
        {
            int val = ((Integer)o).intValue();
            String number;
            switch(val)
            {
                // Long-pressing 0 on an empty field types '+'. After other digits, the typed part
                // plus "0" is tried as a speed-dial index: typed "1" becomes "10".
                case KeyEvent.KEYCODE_0:
                {
                    number = getNumberWithoutAutoLN();
                    if (number.length() < 1)
                    {
                        mDialText.setText("");
                        pressKey(KeyEvent.KEYCODE_PLUS);

                        return true;
                    }
                    else
                    {
                        number = number + "0";
                        String strnumber = getSpeedDialNumber(number, true);
                        if(!TextUtils.isEmpty(strnumber))
                        {
                            mDialText.setText(number);
                            placeVoiceCall(strnumber, true);

                            return true;
                        }
                    }
                    break;
                }
                
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                {
                    // The pressed digit is appended to the typed part, so typed "1" and a long
                    // press on 2 look up index 12. On a hit, the field shows the index and the
                    // stored number is called. On a miss the switch breaks, and returning false
                    // lets the normal click still type the digit.
                    number = getNumberWithoutAutoLN() + (val - KeyEvent.KEYCODE_0);

                    String strnumber = getSpeedDialNumber(number, true);
                    if(!TextUtils.isEmpty(strnumber))
                    {
                        mDialText.setText(number);
                        placeVoiceCall(strnumber, true);

                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_STAR:
                    // Long-pressing * with no typed digits switches the ringer mode instead.
                    if (getNumberWithoutAutoLN().length() < 1)
                    {
                        toggleEtiquetteMode();
                        return true;
                    }
                    break;
            }
        }
        // The last-dialed query sorts by _ID descending for MODEL_SKT and by the call log's
        // default order otherwise. " LIMIT 1" is appended to the sort order so only the newest row
        // is read. In the selections, type=2 is CallLog.Calls.OUTGOING_TYPE.
        String sortOrder;
        if (MODEL_TARGET == MODEL_SKT) {
        	sortOrder = CallLog.Calls._ID + " DESC";
				} else 
					sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;        
        switch(v.getId())
        {
            case R.id.pcu_aot_dial_digits:
                mDialText.setCursorVisible(true);
                break;
            case R.id.pcu_aot_dial_btn_delete:
            {
                // A long press on delete removes everything before the cursor, prefix included.
                mDialText.getText().delete(0, mDialText.getSelectionEnd());
                return true;
            }

            case R.id.pcu_aot_dial_btn_voicecall:
            case R.id.pcu_aot_dial_btn_voltecall:
            {
                if (getNumberWithoutAutoLN().length() < 1)
                {
                	mMyDBHandler.startCommonQuery(QUERY_LAST_DIALED_VOICE_TOKEN,
                			null, CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
                			"type=2 AND (type_ex=0 OR type_ex=4)", null, sortOrder + " LIMIT 1");
                	// A long press on voice or video with no typed digits redials the newest
                	// outgoing call of that kind through onQueryComplete, and consumes the long
                	// press.
                	return true;
				}
                break;
            }

            case R.id.pcu_aot_dial_btn_videocall:
            {
                if (getNumberWithoutAutoLN().length() < 1)
                {
                	mMyDBHandler.startCommonQuery(QUERY_LAST_DIALED_VIDEO_TOKEN,
                			null, CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
                			"type=2 AND type_ex=3", null, sortOrder + " LIMIT 1");
                	return true;
                }
                break;
            }

        }
        return false;
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Gives haptic feedback on touch-down. Returning false lets the click and long-click
            // listeners still run.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            break;
        default:
            break;
        }
        return false;
    }

    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter and the call key trigger the visible voice button on release. Both the
                // down and up events are consumed, so the field never gets an Enter.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    mVoiceCallButton.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_POUND:
            {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getRepeatCount() == 0) {
                    // Plays the tone only on the first key-down, not on repeats. The tone index is
                    // keyCode - KEYCODE_0: digits give 0 to 9, * gives 10 and # gives 11, which
                    // are the DTMF constants of ToneGenerator. The event is not consumed, so the
                    // field still inserts the character.
                    playDialTone(keyCode-KeyEvent.KEYCODE_0);
                }
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
            {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getRepeatCount() == 0) {
                    playDialTone(keyCode-KeyEvent.KEYCODE_NUMPAD_0);
                }
                break;
            }
            case 248:
            {
                // Key code 248 triggers the video button on release and is consumed.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    mVideoCallButton.performClick();
                }
                return true;
            }
        }

        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // Copies the tapped row's number into the field and moves the cursor to the end.
        Cursor c= ((Cursor)parent.getItemAtPosition(position));
        if (c != null) {
            mDialText.setText(c.getString(PCUSearchListAdapter.COLUMN_NUMBER));
        }
        mDialText.setSelection(mDialText.getText().toString().length());
    }

 
    public String getSpeedDialNumber(String abbrevNumber, boolean showError) {
        String number = null;
        // Callers pass at least one digit, since an empty string would reach parseInt. Leading
        // zeros are dropped by the parse, so "07" looks up index 7. The result is null for
        // non-indexes, "" for an empty index and the stored number otherwise.
        if (abbrevNumber.length() <= SPEEDDIAL_MAX_LEN && TextUtils.isDigitsOnly(abbrevNumber))
        {
            CachedSpeedDial cache = mCachedSpeedDial.get(Integer.parseInt(abbrevNumber));
            if (cache != null && !TextUtils.isEmpty(cache.number)) {
                number = cache.number;
            } else {
                number = "";
                if(showError)
                {
                    mToastShort.setText(R.string.pcu_aot_dial_invalid_speeddial);
                    mToastShort.show();
                }
            }
        }

        return number;

    }

    private void placeVoiceCall(String phoneNumber, boolean bfinish)
    {
        // Starts a call through ACTION_CALL_PRIVILEGED with the number as a tel URI. bfinish hides
        // the window afterwards.
        Intent callIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", phoneNumber, null));

        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(callIntent);
        if (bfinish)
            requestHideSelf();
    }

    private void sendMessage(String phoneNumber, boolean bfinish)
    {
        // Only the network portion of the number is sent, as an sms URI, to the single package set
        // on the intent.
        Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", PhoneNumberUtils.extractNetworkPortion(phoneNumber), null));
        messageIntent.setPackage("com.almero.app.mms");

        messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(messageIntent);
        if (bfinish)
            requestHideSelf();
    }
    
    private void placeVideoCall(String phoneNumber, boolean bfinish)
    {
        // Sends the number to the custom video-call action. The caller decides whether the window
        // hides.
        Intent callIntent = new Intent("com.almero.action.VT_CALL", Uri.fromParts("tel", phoneNumber, null));

        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(callIntent);
        if (bfinish)
            requestHideSelf();
    }

    private void pressKey(int keyCode)
    {
        // A down event followed by an up event lets the field's key listener insert or delete at
        // the cursor, which in turn drives the text watcher.
        mDialText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mDialText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void processSearchList() {
        // Cancels any pending search so an older result cannot overwrite a newer one. With no
        // typed digits it resets the controls without querying; otherwise it searches with the
        // full field text and the keypad input type.
        mMyDBHandler.cancelOperation(QUERY_CONTACTS_TOKEN);

        if (getNumberWithoutAutoLN().length() < 1) {
            mSaveButton.setVisibility(View.INVISIBLE);
            mSearchComboBox.setVisibility(View.INVISIBLE);
            mDialpadView.setVisibility(View.VISIBLE);
            mSearchView.setVisibility(View.INVISIBLE);
            bSearchViewVisible = false;
            
        } else {
            mMyDBHandler.startContactsQuery(QUERY_CONTACTS_TOKEN, mDialText.getText().toString(), null, mIMEType);
        }
    }

    private void playDialTone(int keyIndex)
    {
        // A tone plays only when the setting is on and onWindowFocusChanged created a generator.
        // Since RINGER_MODE_NORMAL is the highest ringer mode, the check below means normal mode
        // only.
        if (!mDialToneEnabled || mToneGenerator == null)
            return;

        if (mAudioManager == null) {
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }

        if(mAudioManager.getRingerMode() >= AudioManager.RINGER_MODE_NORMAL) {
            mToneGenerator.startTone(keyIndex, TONE_LENGTH_MS);
        }
    }

    private void toggleEtiquetteMode()
    {
        // Silent or vibrate mode switches to normal, with a message that depends on which of the
        // two it was. Normal mode switches to vibrate and also vibrates for 500 ms through
        // MyHandler.
        int text;

        if (mAudioManager == null) {
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }

        if(mAudioManager.getRingerMode() < AudioManager.RINGER_MODE_NORMAL) {
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                text = R.string.pcu_aot_dial_etiquette_mode_off;
            } else {
                text = R.string.pcu_aot_dial_mute_mode_off;
            }

            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else {
            text = R.string.pcu_aot_dial_etiquette_mode_on;

            mMyHandler.sendEmptyMessage(EVENT_VIBRATE);

            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }

        mEtiquetteToast.setText(text);
        mEtiquetteToast.show();
    }

    private void fillDigitsIfNecessary()
    {        
        if (DBG) Log.d(TAG, "fillDigitsIfNecessary ");
        
        // A restored number is placed in the field and sent as the query cookie. An empty field
        // queries without a cookie. A field already holding earlier text gets no local-number
        // query.
        if (mRestoredNumber != null) {
            mDialText.setText(mRestoredNumber);
            mMyDBHandler.startCommonQuery(QUERY_LOCALNUMBER_TOKEN, mRestoredNumber, SKYCallmode.CONTENT_URI, null, 
                    "name='local_number_mode' OR name='local_number'", null, null);
            mRestoredNumber = null;
            
        } else if (mDialText.length() == 0) {
            mMyDBHandler.startCommonQuery(QUERY_LOCALNUMBER_TOKEN, null, SKYCallmode.CONTENT_URI, null, 
                    "name='local_number_mode' OR name='local_number'", null, null);
        }

        if (mAutoLNColor == null)
            mAutoLNColor = new ForegroundColorSpan(mDialText.getTextColors().getDefaultColor());
    }
    
    public String getNumberWithoutAutoLN() {
        Editable text = mDialText.getText();
        // With a prefix span, only the text after it is returned, stripped of separators:
        // "031-1234" with a span end of 3 gives "1234". Without a span, the whole field is
        // stripped.
        int len = text.getSpanEnd(mAutoLNColor);

        return len > 0 ?
            PhoneNumberUtils.stripSeparators(text.subSequence(len, text.length()).toString()):
            PhoneNumberUtils.stripSeparators(text.toString());
    }

    public Editable getDialText() {
    	return mDialText.getText();
    }

    public void setDialpadByIME(int iType)
    {
        ViewGroup dialBtn;
        TextView dialtext;
        int iSelected = 0;

        // Stored for use by later contacts queries.
        mIMEType = iType;
        
        Log.e(TAG, "setDialpadByIME = "+ iType);

        // Select which letter row of the keypad buttons is shown
        switch (iType)
        {
            // Input type 3 shows label row 1, type 4 shows row 2, and any other value shows row 0.
            // Each key's second child holds up to three labels; a missing label is skipped.
            case 3:
                iSelected = 1;
                break;
            case 4:
                iSelected = 2;
                break;
        } 

        for (int i = 0; i < 12; i++ ) {
            for (int j = 0; j < 3; j++) {
                dialBtn = (ViewGroup)mDialButton[i].getChildAt(1);
                dialtext = (TextView)dialBtn.getChildAt(j);
                
                if (dialtext != null) {
                    if (j == iSelected) {
                        dialtext.setVisibility(View.VISIBLE);
                    } else {
                        dialtext.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public void showCallLog(int runmode)
    {
        // Opens the call-log activity of the dialer package by explicit component, then hides this
        // window.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setComponent(new ComponentName("com.android.dialer",
                "com.android.dialer.DialtactsCallLogEntryActivity"));
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        // RunMode tells the call log which calls to list, e.g. CALLLOG_MODE_VIDEO_CALLS for video
        // calls only.
        intent.putExtra("RunMode", runmode);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        startActivity(intent);
        requestHideSelf();
        
    }
    
    public void onWindowFocusChanged (boolean hasFocus) {
        if (hasFocus)
        {
            // Reads the DTMF setting each time focus is gained. A generator is created only while
            // focused and released on losing focus. If construction throws, the generator stays
            // null and playDialTone stays silent.
            mDialToneEnabled =
                Settings.System.getInt(getContentResolver(),
                                    Settings.System.DTMF_TONE_WHEN_DIALING, 0) > 0;
            if (mDialToneEnabled) {
                if (mToneGenerator == null) {
                    try {
                        mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                    } catch (Exception ex) {
                        if (mToneGenerator != null) {
                            mToneGenerator.release();
                            mToneGenerator = null;
                        }
                    }
                }
            } else {
                if (mToneGenerator != null) {
                    mToneGenerator.release();
                    mToneGenerator = null;
                }
            }
            
            // Re-initialises the roaming helper with the function area on each focus gain.
            if (mRoamingAutoDial != null && mFuncView != null) {
                mRoamingAutoDial.initView(mFuncView);
            }
        } else {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }       
        }
    }
    
    /**
     * Tracks whether the result list is open, so onConfigurationChanged can reopen it.
     */
    private boolean bSearchViewVisible = false;
    private CharSequence prevText;  
    
	private TelephonyManager mTelephonyManager;
	/**
	 * Updated by the VoLTE broadcast. It also sets the starting button visibility for MODEL_SKT
	 * and MODEL_LGU in onCreateAlwaysOnView.
	 */
	private boolean mIsVoLTERegistered = false;
	
	private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive() is called !!!");
			if (intent.getAction().equals("com.almero.action.VoLTE_INDICATOR_VISIBLE")) {
				// The flag is always stored, but the buttons change here only for MODEL_SKT while
				// not roaming. Other models use the stored flag the next time the view is built.
				mIsVoLTERegistered = intent.getBooleanExtra("HDVoice", false);

				Log.i(TAG, "HDVoice : " + mIsVoLTERegistered);
				if (MODEL_TARGET == MODEL_SKT && !mTelephonyManager.isNetworkRoaming()) {
				if (mIsVoLTERegistered) {
					mVoLTECallButton.setVisibility(View.VISIBLE);
					mVoiceCallButton.setVisibility(View.GONE);
				} else {
					mVoiceCallButton.setVisibility(View.VISIBLE);
					mVoLTECallButton.setVisibility(View.GONE);
				}
				}
			} else if (intent.getAction().equals(
					"com.almero.callmode.HDVoiceOnOff.SETTINGS")) {
				
				// The HD setting defaults to true when the extra is missing. The VoLTE button
				// appears only while the last service state was in service.
				mKTHDVoice = intent.getBooleanExtra("set", true);
				Log.i(TAG,"onReceive() : com.almero.callmode.HDVoiceOnOff.SETTINGS - " +
						intent.getBooleanExtra("set", true));

				if (mKTHDVoice && mServiceState == ServiceState.STATE_IN_SERVICE) {
					mVoLTECallButton.setVisibility(View.VISIBLE);
					mVoiceCallButton.setVisibility(View.GONE);
				} else {
					mVoiceCallButton.setVisibility(View.VISIBLE);
					mVoLTECallButton.setVisibility(View.GONE);
				}				
			}
		}
	};
	
    // Reload the speed dial cache when the important contacts change
    private ContentObserver mSDObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "onChange : " + selfChange);
            // Reloads the speed-dial cache, which onQueryComplete then rebuilds.
            mMyDBHandler.startSpeedDialQuery(QUERY_SPEEDDIAL_TOKEN);
        }
    };
 
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            Log.i(TAG, "ServiceState : "+serviceState.getState());
			// The state is stored for the HD-setting broadcast. HD voice counts as on only when
			// the stored setting is non-zero, the phone is in service and the network is not
			// roaming. A failed setting read counts as off.
			mServiceState = serviceState.getState();
            boolean bResult = false;
			boolean isHDOn = false;
			try {
				isHDOn = SKYCallmode.getInt(getContentResolver(), "kt_hd_voice_onoff") != 0;
			} catch (Exception ex) { }

			bResult = isHDOn && mServiceState == ServiceState.STATE_IN_SERVICE && !TelephonyManager.getDefault().isNetworkRoaming();

			mKTHDVoice = bResult;
			if (DBG) Log.d(TAG, "onServiceStateChanged mKTHDVoice = "+mKTHDVoice);

			if (bResult) {
				mVoLTECallButton.setVisibility(View.VISIBLE);
				mVoiceCallButton.setVisibility(View.GONE);
			} else { 
				mVoiceCallButton.setVisibility(View.VISIBLE);
				mVoLTECallButton.setVisibility(View.GONE);
			}
        }
    };   
    
    private final BroadcastReceiver mAOTDialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An end broadcast hides the window whatever its state.
            if (intent.getAction().equals("android.intent.action.AOTDIALER_END")) {
                if (DBG) Log.d(TAG, "AOTDIALER_END receive - AOT Dialer finish");
                requestHideSelf();
            }
        }
    };
}
