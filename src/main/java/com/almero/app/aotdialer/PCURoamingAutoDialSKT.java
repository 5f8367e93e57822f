/*
 * Replaces the dialer's normal call buttons with roaming auto-dial buttons, based on the system
 * setting roaming_auto_dial_setting. It also places calls that carry a rad_mode extra. initView
 * reads the setting and decides which buttons are shown, and registers this object as their click
 * and touch listener. onClick resolves the typed text, possibly through a speed-dial lookup, and
 * calls placeRadCall with a popup mode chosen by the button.
 */
package com.almero.app.aotdialer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public class PCURoamingAutoDialSKT implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Values read from roaming_auto_dial_setting; when the setting is absent it is treated as off.
	 */
	public static final int RAD_SETTING_ON				= 0;
	public static final int RAD_SETTING_OFF			= 1;
	public static final int RAD_SETTING_KOREA_ONLY	= 2;
	/**
	 * Values sent as the rad_mode extra: the kor buttons send off and the etc button sends on.
	 */
	public static final int RAD_POPUP_DISPLAY_OFF		= 0;
	public static final int RAD_POPUP_DISPLAY_ON		= 1;

	private static final String LOG_TAG = PCURoamingAutoDialSKT.class.getSimpleName();
	private static final boolean DEBUG = true;

	PCUAOTDialer mPCUAOTDialer;
    private ContentResolver mResolver;
    private Context mContext;
    private Activity mActivity;

	public PCURoamingAutoDialSKT(PCUAOTDialer target) {
    	mPCUAOTDialer = target;
    	mResolver = mPCUAOTDialer.getContentResolver();
    }

    @Override
    public void onClick(View v) {
    	// Empty input opens the call log instead of dialing.
    	String text = mPCUAOTDialer.getNumberWithoutAutoLN();

		if (text.length() < 1)    	{
			mPCUAOTDialer.showCallLog(0);
		} else {
			text = mPCUAOTDialer.getSpeedDialNumber(text, true);

			// A null result falls back to the raw dial text, while an empty string dials nothing.
			if (text != null) {
				if (text.length() > 0) {
			    	switch (v.getId()) {
			    		case R.id.pcu_aot_dial_btn_voicecall_kor:
			    		case R.id.pcu_aot_dial_btn_voicecall_kor2:{
			    			placeRadCall(text, RAD_POPUP_DISPLAY_OFF);
			    			break;
			    		}
			    		case R.id.pcu_aot_dial_btn_voicecall_etc: {
			    			placeRadCall(text, RAD_POPUP_DISPLAY_ON);
			    			break;
			    		}
			    	}
				}
			} else {
				switch (v.getId()) {
					case R.id.pcu_aot_dial_btn_voicecall_kor:
					case R.id.pcu_aot_dial_btn_voicecall_kor2:{
						placeRadCall(mPCUAOTDialer.getDialText().toString(), RAD_POPUP_DISPLAY_OFF);
						break;
					}
					case R.id.pcu_aot_dial_btn_voicecall_etc: {
						placeRadCall(mPCUAOTDialer.getDialText().toString(), RAD_POPUP_DISPLAY_ON);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Haptic feedback is given on press only. Returning false lets the view still handle the
		// touch and fire onClick.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		return false;
	}

	private boolean isRadOn () {
        int data = Settings.System.getInt(mResolver, "roaming_auto_dial_setting", RAD_SETTING_OFF);

        // Korea-only counts as on, so it also switches to the roaming button set.
        if ((data == RAD_SETTING_ON) || (data == RAD_SETTING_KOREA_ONLY))
        	return true;

        return false;
	}

	private boolean isRadKoreaOnlyOn () {
        int data = Settings.System.getInt(mResolver, "roaming_auto_dial_setting", RAD_SETTING_OFF);

		return data == RAD_SETTING_KOREA_ONLY;
	}

	public void initView(View dialView) {
		// When on, the kor and etc buttons are shown and the message button is hidden. When
		// Korea-only, the kor2 and message buttons are shown. When off, only the normal call and
		// message buttons are shown. Listeners are attached whether a button is visible or not.
		if (isRadOn()) {
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall).setVisibility(View.GONE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_message).setVisibility(isRadKoreaOnlyOn() ? View.VISIBLE : View.GONE);

			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor).setVisibility(isRadKoreaOnlyOn() ? View.GONE : View.VISIBLE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor).setOnClickListener(this);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor).setOnTouchListener(this);

			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor2).setVisibility(isRadKoreaOnlyOn() ? View.VISIBLE : View.GONE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor2).setOnClickListener(this);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor2).setOnTouchListener(this);

			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_etc).setVisibility(isRadKoreaOnlyOn() ? View.GONE : View.VISIBLE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_etc).setOnClickListener(this);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_etc).setOnTouchListener(this);
		} else {
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall).setVisibility(View.VISIBLE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_message).setVisibility(View.VISIBLE);

			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor).setVisibility(View.GONE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_kor2).setVisibility(View.GONE);
			dialView.findViewById(R.id.pcu_aot_dial_btn_voicecall_etc).setVisibility(View.GONE);
		}
	}

    /**
     * Place a call to the specified number with the roaming auto dial mode.
     * @param number the number to be called.
     * @param radMode value passed as the rad_mode extra.
     */
    public void placeRadCall(String number, int radMode) {
        // The tel URI carries the number as given. NEW_TASK is set before the dialer's
        // startActivity runs.
        final Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", number, null));
        intent.putExtra("rad_mode", radMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mPCUAOTDialer.startActivity(intent);
        // The dialer is hidden right after the call activity is started.
        mPCUAOTDialer.requestHideSelf();
    }
}
