/*
 * Stand-in for the phone maker's always-on-top window framework, which these machines lack: a
 * Service that shows a floating window with a title bar, a mini title bar and the body that the
 * subclass builds. Only the members that PCUAOTDialer calls or overrides are here.
 */
package android.alwaysontopservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AlwaysOnTopService extends Service {
    private LinearLayout mBG;
    private LinearLayout mTitleBar;
    private LinearLayout mMiniTitleBar;
    private TextView mTitle;
    private TextView mMiniTitle;
    private FrameLayout mBody;
    private WindowManager mWindowManager;
    private boolean mMiniMode = false;
    private boolean mShown = false;

    /** Builds the window's body; called when the window is shown and by updateAlwaysOnView. */
    public abstract View onCreateAlwaysOnView();

    public void onStartAlwaysOnView(boolean bMini) {
    }

    public void onChangeModeAlwaysOnView(boolean bMiniMode) {
    }

    public void onAttachedToWindow() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void OnRestoreState() {
    }

    public void OnSaveState() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mTitleBar = new LinearLayout(this);
        mTitleBar.addView(newButton(com.android.internal.R.id.action_button));
        mTitle = newTitle();
        mTitleBar.addView(mTitle);
        mTitleBar.addView(newButton(com.android.internal.R.id.minimize_button));
        mTitleBar.addView(newButton(com.android.internal.R.id.close_button));

        mMiniTitleBar = new LinearLayout(this);
        mMiniTitle = newTitle();
        mMiniTitleBar.addView(mMiniTitle);
        mMiniTitleBar.addView(newButton(com.android.internal.R.id.maximize_button));
        mMiniTitleBar.addView(newButton(com.android.internal.R.id.close_button));
        mMiniTitleBar.setVisibility(View.GONE);

        mBody = new FrameLayout(this);

        mBG = new LinearLayout(this);
        mBG.setOrientation(LinearLayout.VERTICAL);
        mBG.addView(mTitleBar);
        mBG.addView(mMiniTitleBar);
        mBG.addView(mBody);

        mTitleBar.findViewById(com.android.internal.R.id.minimize_button).setOnClickListener(v -> setMiniMode(true));
        mMiniTitleBar.findViewById(com.android.internal.R.id.maximize_button).setOnClickListener(v -> setMiniMode(false));
        mTitleBar.findViewById(com.android.internal.R.id.close_button).setOnClickListener(v -> requestHideSelf());
        mMiniTitleBar.findViewById(com.android.internal.R.id.close_button).setOnClickListener(v -> requestHideSelf());
    }

    private ImageButton newButton(int id) {
        ImageButton button = new ImageButton(this);
        button.setId(id);
        return button;
    }

    private TextView newTitle() {
        TextView title = new TextView(this);
        title.setId(com.android.internal.R.id.title);
        title.setTextColor(Color.WHITE);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return title;
    }

    /**
     * Shows the window once: restores the state, builds the body and gives the window focus.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mShown) {
            OnRestoreState();
            onStartAlwaysOnView(isMiniMode());
            updateAlwaysOnView();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            mWindowManager.addView(mBG, params);
            mShown = true;

            onAttachedToWindow();
            if (mShown) onWindowFocusChanged(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Saves the state, closes the window and stops the service. */
    public void requestHideSelf() {
        OnSaveState();
        if (mShown) {
            mWindowManager.removeView(mBG);
            mShown = false;
        }
        stopSelf();
    }

    /** Rebuilds the body through onCreateAlwaysOnView. */
    public void updateAlwaysOnView() {
        View body = onCreateAlwaysOnView();
        mBody.removeAllViews();
        if (body != null) mBody.addView(body);
    }

    /** Swaps between the full window and the mini title bar. */
    public void setMiniMode(boolean bMini) {
        mMiniMode = bMini;
        mTitleBar.setVisibility(bMini ? View.GONE : View.VISIBLE);
        mBody.setVisibility(bMini ? View.GONE : View.VISIBLE);
        mMiniTitleBar.setVisibility(bMini ? View.VISIBLE : View.GONE);
        onChangeModeAlwaysOnView(bMini);
    }

    public boolean isMiniMode() {
        return mMiniMode;
    }

    public View getLayoutInflater(int resource) {
        return LayoutInflater.from(this).inflate(resource, null);
    }

    public void setTitleText(int resId) {
        mTitle.setText(resId);
    }

    public void setMiniTitleText(int resId) {
        mMiniTitle.setText(resId);
    }

    public View getTitleView() {
        return mTitle;
    }

    public View getTitleBar() {
        return mTitleBar;
    }

    public View getMiniTitleBar() {
        return mMiniTitleBar;
    }

    public View getAlwaysOnTopBG() {
        return mBG;
    }
}
