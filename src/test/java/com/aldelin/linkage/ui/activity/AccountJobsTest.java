/*
 * Drives the account screens end to end as a user would: welcome, home, register, login, password
 * reset and change, the push switch in settings, and logging out. Each test sets the session state
 * it needs first, by signing out or registering a fresh user, and then starts the screen. It then
 * taps views by id and follows each started activity. Asynchronous results are awaited with
 * waitUntil before the stored user, the latest toast or the server copy is asserted. The @After
 * hook settles pending work so that late answers land in the test that caused them.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.ui.fragment.PersonalFragment;
import com.aldelin.linkage.util.AppVersionUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Opening the app, register, log in, reset/change password, push switch, log out. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void welcomeOpensHomeWithTutorialAndDoubleBackExit() {
        signOut();
        // Clearing the stored flag makes the home screen treat the tutorial as unseen, which the
        // VISIBLE check below depends on.
        AppPrefs.getInstance().remove("tutorial_publish"); // as on a fresh install
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals("V" + AppVersionUtil.getVersionName(welcome),
                ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        // Advances the main looper's clock by 2100 ms so the welcome screen's delayed work runs
        // before follow looks for MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        MainActivity main = follow(welcome, MainActivity.class);
        assertTrue(main.findViewById(R.id.tab_main).isSelected());
        // Only requires that these two permissions are among those MainActivity last requested, so
        // extra permissions do not fail the test.
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE)));
        View tutorial = main.findViewById(R.id.tutorial_publish_case);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // One tap both hides the overlay and stores the flag that isTutorialPublished reads.
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(AppPrefs.isTutorialPublished());

        // The first back press only warns with the repeat_exit toast and leaves the activity
        // running; the second press is what finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.repeat_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeRefreshesLoggedInUserFromServerKeepingSession() {
        String mobile = registerFreshUser("21142101").mobile;
        // The session id is captured before the refresh so the test can show that reloading the
        // profile keeps the same session.
        String sid = user().getSid();
        // the profile changes on the server while the app holds its cached copy
        BooleanResponse updated = call(cb -> ClueApi.updateUser(null, user().getId(), null, null, null, "新昵称", null,
                null, null, null, null, null, null, cb));
        assertTrue(updated.getErrorMessage(), updated.isSuccess());
        // The cache still holds the registration default, "用户" plus the characters of the mobile
        // from index 7 on; for an 11-digit number that is its last four digits.
        assertEquals("用户" + mobile.substring(7), user().getNickName());

        start(MainActivity.class);
        // Opening MainActivity is what refreshes the profile, and it happens asynchronously, hence
        // the wait instead of a direct assert.
        waitUntil(() -> "新昵称".equals(user().getNickName()));
        assertTrue(user().isLogin());
        assertEquals(sid, user().getSid());
    }

    @Test
    public void registerFromLoginWithLocatedStreet() {
        signOut();
        // Places the device fix so the register screen's located street resolves to 绥中镇.
        setFix(40.33, 120.34); // 绥中镇
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.registe_btn).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        TextView street = register.findViewById(R.id.registe_street);
        // The street field is filled only after the location lookup returns, so it must be awaited
        // before typing.
        waitUntil(() -> "绥中镇".equals(street.getText().toString()));

        String mobile = nextMobile();
        type(register, R.id.registe_number, mobile);
        register.findViewById(R.id.count_down_button).performClick();
        // The SMS code is read back from the test server only after the send succeeds, so the
        // toast is awaited first.
        waitUntil(() -> register.getString(R.string.msm_send_sussess).equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.registe_authcode, server.lastSmsCode(mobile));
        type(register, R.id.registe_password, PASSWORD);
        // The agreement box is ticked before submitting because the register button is tapped only
        // after it.
        register.findViewById(R.id.registe_agree).performClick();
        register.findViewById(R.id.registe).performClick();

        waitUntil(register::isFinishing);
        assertEquals(register.getString(R.string.registe_success), ShadowToast.getTextOfLatestToast());
        assertTrue(user().isLogin());
        assertEquals(mobile, user().getMobile());
        assertEquals("绥中镇", user().getStreetOrgName());
        // The gender was never entered, so this checks the default the registration stores.
        assertEquals("男", user().getGender());
        // Resuming the LoginActivity that launched registration shows that it closes itself once a
        // user is logged in.
        resume(login); // back on Login, which closes for the logged-in user
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginSavesUserAndCloses() {
        signOut();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_account, USER_MOBILE);
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_btn).performClick();

        waitUntil(login::isFinishing);
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(user().isLogin());
        assertEquals("张三", user().getNickName());
        // the next screen that checks the session sees the stored user
        assertTrue(start(LoginActivity.class).isFinishing());
    }

    @Test
    public void resetForgottenPasswordLogsInWithNewOne() {
        // A fresh user is registered, then signed out, so the reset flow starts from the login
        // screen for a known mobile.
        String mobile = registerFreshUser("21142101").mobile;
        signOut();
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_reset_password).performClick();
        ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);

        type(reset, R.id.phone_number, mobile);
        reset.findViewById(R.id.count_down_button).performClick();
        waitUntil(() -> reset.getString(R.string.msm_send_sussess).equals(ShadowToast.getTextOfLatestToast()));
        type(reset, R.id.msm_authcode, server.lastSmsCode(mobile));
        type(reset, R.id.password1, "654321");
        type(reset, R.id.password2, "654321");
        reset.findViewById(R.id.commit).performClick();

        waitUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        // A successful reset leaves the user logged in, not just with a changed password.
        assertTrue(user().isLogin());
        assertEquals(mobile, user().getMobile());
        // The old password must now be rejected by the server.
        assertFalse(loginWorks(mobile, PASSWORD));
    }

    @Test
    public void changePasswordLogsOut() {
        String mobile = registerFreshUser("21142101").mobile;
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.update_password).performClick();
        UpdatePasswordActivity update = follow(setting, UpdatePasswordActivity.class);
        type(update, R.id.password1, "abcdef");
        type(update, R.id.password2, "abcdef");
        // The submit control is the first child of the action bar's right view; there is no id for
        // it here.
        update.getActionBarHost().getRightView().getChildAt(0).performClick();

        waitUntil(update::isFinishing);
        assertEquals(update.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        // Unlike a reset, changing the password ends the session.
        assertFalse(user().isLogin());
        assertTrue(loginWorks(mobile, "abcdef"));
        assertFalse(loginWorks(mobile, PASSWORD));
    }

    @Test
    public void pushSwitchOffAndOnIsStored() {
        registerFreshUser("21142101");
        SettingActivity setting = start(SettingActivity.class);
        View sw = setting.findViewById(R.id.switch_button);

        sw.performClick();
        // Each tap toggles the stored messageSwit: 1 goes with the push_off toast, 0 with push_on.
        // The server copy must match the local one after each step.
        waitUntil(() -> user().getMessageSwit() == 1);
        assertEquals(setting.getString(R.string.setting_push_off), ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverUser().messageSwit);

        sw.performClick();
        waitUntil(() -> user().getMessageSwit() == 0);
        assertEquals(setting.getString(R.string.setting_push_on), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverUser().messageSwit);
    }

    @Test
    public void exitFromSettingsShowsMineNotLoggedIn() {
        registerFreshUser("21142101");
        // Built through a controller rather than start so the test can later drive pause and
        // resume on this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tab_personal).performClick();
        PersonalFragment mine = mineFragment(main);
        TextView nick = mine.getView().findViewById(R.id.user_nick);
        assertEquals(user().getNickName(), nick.getText().toString());

        // The Mine fragment's action bar right button opens SettingActivity.
        mine.getActionBarHost().getRightView().getChildAt(0).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.exit).performClick();
        assertTrue(setting.isFinishing());
        assertFalse(user().isLogin());

        // Pausing and resuming MainActivity makes the Mine fragment redraw, and the same nick view
        // must now show not_login.
        controller.pause().resume(); // back on Mine
        assertEquals(main.getString(R.string.not_login), nick.getText().toString());
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        // Waiting here keeps a callback that finishes after the asserts from leaking into the next
        // test.
        settle();
    }
}
