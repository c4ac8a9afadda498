package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.ui.fragment.PersonalFragment;
import com.aldelin.linkage.util.AppVersionUtil;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/** Jobs A2–A8 of JOBS.md: opening the app, register, log in, reset/change password, push switch, log out. */
public class AccountJobsTest extends AppTestBase {
    private static final AtomicLong NEXT_MOBILE = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    @Test
    public void a2_welcomeOpensHomeWithTutorialAndDoubleBackExit() {
        signOut();
        AppPrefs.getInstance().remove("tutorial_publish"); // as on a fresh install
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals("V" + AppVersionUtil.getVersionName(welcome),
                ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        MainActivity main = follow(welcome, MainActivity.class);
        assertTrue(main.findViewById(R.id.tab_main).isSelected());
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE)));
        View tutorial = main.findViewById(R.id.tutorial_publish_case);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(AppPrefs.isTutorialPublished());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.repeat_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void a2_homeRefreshesLoggedInUserFromServerKeepingSession() {
        String mobile = registerFreshUser();
        String sid = user().getSid();
        // the profile changes on the server while the app holds its cached copy
        call(cb -> ClueApi.updateUser(null, user().getId(), null, null, null, "新昵称", null, null, null,
                null, null, null, null, cb));
        assertEquals("用户" + mobile.substring(7), user().getNickName());

        start(MainActivity.class);
        waitUntil(() -> "新昵称".equals(user().getNickName()));
        assertTrue(user().isLogin());
        assertEquals(sid, user().getSid());
    }

    @Test
    public void a3_registerFromLoginWithLocatedStreet() {
        signOut();
        placeDeviceAt(40.33, 120.34); // 绥中镇
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.registe_btn).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        TextView street = register.findViewById(R.id.registe_street);
        waitUntil(() -> "绥中镇".equals(street.getText().toString()));

        String mobile = nextMobile();
        type(register, R.id.registe_number, mobile);
        register.findViewById(R.id.count_down_button).performClick();
        waitUntil(() -> register.getString(R.string.msm_send_sussess).equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.registe_authcode, server.lastSmsCode(mobile));
        type(register, R.id.registe_password, PASSWORD);
        register.findViewById(R.id.registe_agree).performClick();
        register.findViewById(R.id.registe).performClick();

        waitUntil(register::isFinishing);
        assertEquals(register.getString(R.string.registe_success), ShadowToast.getTextOfLatestToast());
        assertTrue(user().isLogin());
        assertEquals(mobile, user().getMobile());
        assertEquals("绥中镇", user().getStreetOrgName());
        assertEquals("男", user().getGender());
        resume(login); // back on Login, which closes for the logged-in user
        assertTrue(login.isFinishing());
    }

    @Test
    public void a4_loginSavesUserAndCloses() {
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
    public void a5_resetForgottenPasswordLogsInWithNewOne() {
        String mobile = registerFreshUser();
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
        assertTrue(user().isLogin());
        assertEquals(mobile, user().getMobile());
        assertFalse(loginWorks(mobile, PASSWORD));
    }

    @Test
    public void a6_changePasswordLogsOut() {
        String mobile = registerFreshUser();
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.update_password).performClick();
        UpdatePasswordActivity update = follow(setting, UpdatePasswordActivity.class);
        type(update, R.id.password1, "abcdef");
        type(update, R.id.password2, "abcdef");
        update.getActionBarHost().getRightView().getChildAt(0).performClick();

        waitUntil(update::isFinishing);
        assertEquals(update.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertFalse(user().isLogin());
        assertTrue(loginWorks(mobile, "abcdef"));
        assertFalse(loginWorks(mobile, PASSWORD));
    }

    @Test
    public void a7_pushSwitchOffAndOnIsStored() {
        registerFreshUser();
        SettingActivity setting = start(SettingActivity.class);
        View sw = setting.findViewById(R.id.switch_button);

        sw.performClick();
        waitUntil(() -> user().getMessageSwit() == 1);
        assertEquals(setting.getString(R.string.setting_push_off), ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverUser().messageSwit);

        sw.performClick();
        waitUntil(() -> user().getMessageSwit() == 0);
        assertEquals(setting.getString(R.string.setting_push_on), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverUser().messageSwit);
    }

    @Test
    public void a8_exitFromSettingsShowsMineNotLoggedIn() {
        registerFreshUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tab_personal).performClick();
        PersonalFragment mine = (PersonalFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_PERSONAL);
        TextView nick = mine.getView().findViewById(R.id.user_nick);
        assertEquals(user().getNickName(), nick.getText().toString());

        mine.getActionBarHost().getRightView().getChildAt(0).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.exit).performClick();
        assertTrue(setting.isFinishing());
        assertFalse(user().isLogin());

        controller.pause().resume(); // back on Mine
        assertEquals(main.getString(R.string.not_login), nick.getText().toString());
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        settle();
    }

    // ---- helpers ----

    private static String nextMobile() {
        return String.format("137%08d", NEXT_MOBILE.incrementAndGet() % 100_000_000L);
    }

    private static void signOut() {
        if (user().isLogin()) {
            user().logout();
        }
    }

    /** Runs onPause/onResume of a screen that the one started on top of it returned to. */
    private static void resume(android.app.Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void placeDeviceAt(double lat, double lon) {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) App.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    interface Call {
        void run(GatewayCallback<BooleanResponse> callback);
    }

    /** Runs one ClueApi call that answers a boolean and waits for its success. */
    private static void call(Call call) {
        final boolean[] done = {false};
        call.run(new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse result) {
                super.handleResponse(result);
                assertTrue(result.getErrorMessage(), result.isSuccess());
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    /** Registers a new user of 绥中镇 through ClueApi, as RegisterActivity does, and keeps it logged in. */
    private static String registerFreshUser() {
        signOut();
        String mobile = nextMobile();
        call(cb -> {
            try {
                ClueApi.requestSmsCode(null, CryptoUtil.encrypt(mobile), true, "127.0.0.1", cb);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final UserBasicInfo[] made = {null};
        ClueApi.register(null, mobile, server.lastSmsCode(mobile), null, "21142101", StringUtil.md5(PASSWORD), "男",
                new GatewayCallback<UserBasicInfoResponse>() {
                    @Override
                    public void handleResponse(UserBasicInfoResponse result) {
                        super.handleResponse(result);
                        assertTrue(result.getErrorMessage(), result.isSuccess());
                        made[0] = result.response.getModule();
                    }
                });
        waitUntil(() -> made[0] != null);
        user().saveUser(made[0]);
        return mobile;
    }

    private static boolean loginWorks(String mobile, String password) {
        final Boolean[] ok = {null};
        ClueApi.login(null, mobile, StringUtil.md5(password), new GatewayCallback<UserBasicInfoResponse>() {
            @Override
            public void handleResponse(UserBasicInfoResponse result) {
                super.handleResponse(result);
                ok[0] = result.isSuccess();
            }
        });
        waitUntil(() -> ok[0] != null);
        return ok[0];
    }

    private static UserBasicInfo serverUser() {
        final UserBasicInfo[] got = {null};
        ClueApi.getUserById(null, user().getId(), new GatewayCallback<UserBasicInfoResponse>() {
            @Override
            public void handleResponse(UserBasicInfoResponse result) {
                super.handleResponse(result);
                assertTrue(result.getErrorMessage(), result.isSuccess());
                got[0] = result.response.getModule();
            }
        });
        waitUntil(() -> got[0] != null);
        return got[0];
    }
}
