package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base of every screen: gives it the app's user, toasts only while the screen is in front,
 * registers screens with @Subscribe handlers on the EventBus, and closes screens that need a
 * session once the user is logged out.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Bundle key under which the support FragmentActivity saves its fragments.
     */
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    /**
     * The same User object that App.getUser keeps, created there on first use.
     */
    protected User user = App.getInstance().getUser();

    private boolean resumed;
    private boolean sessionNeeded;
    private boolean multiFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens that declare @Subscribe handlers hear the app's events while they exist.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                EventBus.getDefault().register(this);
                // Registers once, even when several methods carry @Subscribe. getMethods sees only
                // public methods, inherited ones included.
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Checked because screens without handlers were never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Checked on every resume, so a logout made on another screen closes this one when it
        // comes back to the front.
        if (sessionNeeded && !user.isLogin()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * The screen shows the logged-in user's data: it closes when it comes back without a session.
     */
    protected void needSession() {
        sessionNeeded = true;
    }

    /**
     * The screen adds its fragments itself by tag, so the system must not restore them too.
     */
    protected void multiFragment() {
        multiFragment = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (multiFragment) {
            // Removed after super has written it. After a rotation, for example, the screen starts
            // without fragments.
            outState.remove(FRAGMENTS_TAG);
        }
    }

    public void toastIfResumed(String message) {
        if (resumed) {
            ToastUtil.showToast(this, message);
        }
    }

    public void toastIfResumed(int resId) {
        if (resumed) {
            ToastUtil.showToast(this, resId);
        }
    }
}
