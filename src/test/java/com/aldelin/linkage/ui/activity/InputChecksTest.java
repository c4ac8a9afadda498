/*
 * Exercises the client-side input checks of the login, register, reset-password and profile-edit
 * screens, feedback, and the guide's version rule. Most checks go through expectToast or
 * expectSaveToast, which tap a control and require exactly one new toast with the expected text,
 * so a check that toasts twice or not at all fails. When input passes the local checks, the test
 * waits for the server's answer and checks that the session, the cached user or the server's copy
 * changed or stayed put. Profile tests each begin with a freshly registered user, and the After
 * hook settles requests still under way.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.widget.ProtocolDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The input checks of the account and profile screens and of feedback, and the guide's version rule. */
public class InputChecksTest extends AppTestBase {

    @Test
    public void loginChecksAccountAndPasswordBeforeSending() {
        signOut();
        LoginActivity login = start(LoginActivity.class);
        // Each step fixes one field and expects the next message, so the order empty account,
        // malformed account, empty password, short password is the order the screen checks in.
        expectToast(login, R.id.login_btn, login.getString(R.string.login_empty_account));
        // Ten digits, so the account format check refuses it.
        type(login, R.id.login_account, "1380000000");
        expectToast(login, R.id.login_btn, login.getString(R.string.login_error_account));
        type(login, R.id.login_account, USER_MOBILE);
        expectToast(login, R.id.login_btn, login.getString(R.string.login_empty_password));
        // Five characters are refused while 654321 passes the local check, so the password length
        // rule falls at six.
        type(login, R.id.login_password, "12345");
        expectToast(login, R.id.login_btn, login.getString(R.string.login_error_password));

        // well-formed but wrong: the server's message, and no session
        type(login, R.id.login_password, "654321");
        login.findViewById(R.id.login_btn).performClick();
        // Seeing the server's own message proves the request left the screen; polling is needed
        // because the answer arrives asynchronously.
        waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(user().isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerChecksMobileAgreementAndStreet() {
        signOut();
        RegisterActivity register = start(RegisterActivity.class);
        // settle lets the screen's startup requests finish before the button state is read.
        settle();
        View button = register.findViewById(R.id.registe);
        // The register button follows the agreement box: disabled at start, enabled after one tap,
        // disabled again after the second.
        assertFalse(button.isEnabled());
        register.findViewById(R.id.registe_agree).performClick();
        assertTrue(button.isEnabled());
        register.findViewById(R.id.registe_agree).performClick();
        assertFalse(button.isEnabled());

        type(register, R.id.registe_number, "1380000");
        expectToast(register, R.id.count_down_button, register.getString(R.string.login_error_account));
        // The button is disabled here, but performClick still calls its listener, so these taps
        // reach the screen's checks.
        expectToast(register, R.id.registe, register.getString(R.string.login_error_account));
        type(register, R.id.registe_number, nextMobile());
        type(register, R.id.registe_password, "12345");
        expectToast(register, R.id.registe, register.getString(R.string.login_error_password));
        type(register, R.id.registe_password, PASSWORD);
        // With number and password valid, the unticked agreement is the next check.
        expectToast(register, R.id.registe, "请阅读相关协议");
        register.findViewById(R.id.registe_agree).performClick();
        // no location fix here, so no street was filled in
        expectToast(register, R.id.registe, "请选择所属区域");
        assertFalse(register.isFinishing());
    }

    @Test
    public void resetPasswordChecksCodeAndRepeat() {
        signOut();
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        type(reset, R.id.phone_number, USER_MOBILE);
        type(reset, R.id.msm_authcode, "12345");
        type(reset, R.id.password1, "654321");
        type(reset, R.id.password2, "654321");
        // A five-digit code is refused before the two passwords are compared.
        expectToast(reset, R.id.commit, reset.getString(R.string.msm_error_code));
        type(reset, R.id.msm_authcode, "123456");
        type(reset, R.id.password2, "654322");
        expectToast(reset, R.id.commit, reset.getString(R.string.password_no_same));

        // a wrong code reaches the server and is refused there
        type(reset, R.id.password2, "654321");
        reset.findViewById(R.id.commit).performClick();
        // Three toasts are the two local refusals plus the server's answer; only the count is
        // checked, not the server's text.
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertFalse(reset.isFinishing());
        assertFalse(user().isLogin());
    }

    @Test
    public void updatePasswordChecksLengthRepeatAndSecondTap() {
        // The department number sets the new user's area; 21142101 includes a street, while 211421
        // below is county only.
        String mobile = registerFreshUser("21142101").mobile;
        UpdatePasswordActivity update = start(UpdatePasswordActivity.class);
        type(update, R.id.password1, "12345");
        type(update, R.id.password2, "12345");
        // Five characters fail the length check even when both fields match.
        expectSaveToast(update, update.getString(R.string.login_error_password));
        type(update, R.id.password1, "abcdef");
        type(update, R.id.password2, "abcdeg");
        expectSaveToast(update, update.getString(R.string.password_no_same));

        type(update, R.id.password2, "abcdef");
        save(update);
        // The first save sends the request and the immediate second save is refused with
        // errcode_have_accessing while it is still in flight.
        expectSaveToast(update, update.getString(R.string.errcode_have_accessing));
        waitUntil(update::isFinishing);
        // Logging in with the new password confirms the change reached the server, not only the
        // cache.
        assertTrue(loginWorks(mobile, "abcdef"));
    }

    @Test
    public void updateNickRefusesEmptyAndClosesWhenUnchanged() {
        registerFreshUser("21142101");
        UpdateNickActivity nick = start(UpdateNickActivity.class);
        type(nick, R.id.content, "   ");
        // Whitespace-only input is treated as empty.
        expectSaveToast(nick, nick.getString(R.string.update_empty_nick));

        type(nick, R.id.content, user().getNickName());
        int toasts = ShadowToast.shownToastCount();
        save(nick);
        // Saving the current nickname unchanged closes the screen without sending anything or
        // showing a toast.
        assertTrue(nick.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void updateAddressRefusesEmptyAndComparesWithTheAddress() {
        registerFreshUser("21142101");
        UpdateAddressActivity address = start(UpdateAddressActivity.class);
        type(address, R.id.content, "");
        expectSaveToast(address, address.getString(R.string.update_empty_address));

        // an address that happens to equal the nickname is still a change of the address
        String nickName = user().getNickName();
        type(address, R.id.content, nickName);
        save(address);
        waitUntil(address::isFinishing);
        assertEquals(nickName, user().getAddress());
        // Both the cached user and the server's copy must hold the new address.
        assertEquals(nickName, serverUser().address);

        UpdateAddressActivity again = start(UpdateAddressActivity.class);
        // The screen fills its field from the saved address, so saving at once is an unchanged
        // save and closes silently.
        assertEquals(nickName, ((EditText) again.findViewById(R.id.content)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        save(again);
        assertTrue(again.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void updateOrganizationNeedsStreetAndClosesWhenUnchanged() {
        registerFreshUser("211421"); // county only; no location fix here
        UpdateOrganizationActivity org = start(UpdateOrganizationActivity.class);
        // settle lets startup requests finish; with no location fix no street is set, so saving is
        // refused.
        settle();
        expectSaveToast(org, "请选择所属区域");
        assertFalse(org.isFinishing());

        registerFreshUser("21142101");
        UpdateOrganizationActivity same = start(UpdateOrganizationActivity.class);
        // The second user's department includes a street, shown on opening, so an immediate save
        // counts as unchanged.
        assertEquals("绥中镇", ((TextView) same.findViewById(R.id.street)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        save(same);
        assertTrue(same.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void realNameChecksNameAndCompleteness() {
        registerFreshUser("21142101");
        RealApproveActivity approve = start(RealApproveActivity.class);
        approve.findViewById(R.id.user_name_layout).performClick();
        // The name editor opens from the approval screen, which stays underneath and is used again
        // after the name is saved.
        UpdateNameActivity name = follow(approve, UpdateNameActivity.class);
        type(name, R.id.name, " ");
        expectSaveToast(name, "所填姓名不能为空");

        // a real name equal to the nickname is still a new real name
        String nickName = user().getNickName();
        type(name, R.id.name, nickName);
        save(name);
        waitUntil(name::isFinishing);
        assertEquals(nickName, user().getName());
        assertEquals(nickName, serverUser().name);

        // ID number and address are still missing
        approve.findViewById(R.id.real_name_commit).performClick();
        assertEquals("请尽快完善实名认证", ShadowToast.getTextOfLatestToast());
        assertTrue(approve.isFinishing());
        // Commit with parts missing closes the approval screen with a reminder and leaves the
        // static User.realName at 0.
        assertEquals(0, User.realName);
    }

    @Test
    public void feedbackRefusesBlankContent() {
        UserBasicInfo me = registerFreshUser("21142101");
        FeedbackActivity feedback = start(FeedbackActivity.class);
        type(feedback, R.id.content, "   ");
        // The commit control is the first child of the action bar's right area; it is disabled for
        // blank content, yet a save attempt still shows content_empty.
        View commit = feedback.getActionBarHost().getRightView().getChildAt(0);
        assertFalse(commit.isEnabled());
        expectSaveToast(feedback, feedback.getString(R.string.content_empty));
        // settle lets any request finish, so the empty feedback list on the server proves nothing
        // was sent.
        settle();
        assertFalse(feedback.isFinishing());
        assertEquals(0, feedbacks(me.mobile).size());
    }

    @Test
    public void guideShownAgainAfterVersionNameChange() {
        AppPrefs.getInstance().remove("show_guide"); // as on a fresh install
        GuideActivity first = start(GuideActivity.class);
        // The first launch shows the consent dialog; agreeing reveals the guide, whose start
        // button records it as shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        first.findViewById(R.id.start_app).performClick();
        assertTrue(AppPrefs.isGuideShown());

        // same version: straight on to the splash, no consent and no guide
        GuideActivity later = start(GuideActivity.class);
        // With the guide already shown for this version, the screen finishes and goes straight on
        // to WelcomeActivity.
        assertTrue(later.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());

        // after an upgrade the consent and the guide come back
        shadowOf(App.getInstance().getPackageManager()).getInternalMutablePackageInfo(App.getInstance().getPackageName())
                .versionName = "2.0";
        // Changing only the package's versionName makes isGuideShown false, so the flag is tied to
        // the version name rather than stored as a plain true.
        assertFalse(AppPrefs.isGuideShown());
        GuideActivity upgraded = start(GuideActivity.class);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof ProtocolDialog && consent.isShowing());
        assertFalse(upgraded.isFinishing());
        consent.findViewById(R.id.tv_agree).performClick();
        // Agreeing to consent after the upgrade shows the guide pager again and records the guide
        // as shown for the new version.
        assertEquals(View.VISIBLE, upgraded.findViewById(R.id.loading_viewpager).getVisibility());
        assertTrue(AppPrefs.isGuideShown());
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        settle();
    }

    // ---- helpers ----

    /** Taps a view and checks that exactly one toast with the given text is shown. */
    private static void expectToast(Activity activity, int id, String toast) {
        // Comparing counts before and after catches a tap that shows no toast while an older toast
        // happens to carry the same text.
        int before = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void expectSaveToast(ActionBarActivity activity, String toast) {
        // Same check as expectToast, but the tap is the screen's save action through save.
        int before = ShadowToast.shownToastCount();
        save(activity);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
