/*
 * Covers the Mine header and the profile editing screens end to end. Each test logs in or
 * registers a user, edits one field through its activity or dialog, and checks the local user, the
 * server's record from serverUser and the screen that shows the field. Edits in a child activity
 * count once it finishes; resume then reloads the parent so its view shows the saved value. Dialog
 * choices go through helpers that search the dialog's view tree for its list or button, and
 * answerPermissions answers runtime-permission prompts.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.photopicker.PhotoGridActivity;
import com.aldelin.photopicker.PhotoPreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The Mine header and the profile screens. */
public class ProfileJobsTest extends AppTestBase {
    /**
     * An 18-character id number, used wherever a valid one is needed. The profile shows 1949-12-31
     * as the birth date for it.
     */
    private static final String VALID_ID = "11010519491231002X";

    @Test
    public void mineShowsModeratorSummaryAndPreviewsAvatar() {
        login(MODERATOR_MOBILE);
        MainActivity main = start(MainActivity.class);
        answerPermissions(main, PackageManager.PERMISSION_DENIED); // Home's location request: Android takes one at a time
        main.findViewById(R.id.tab_personal).performClick();
        View mine = mineFragment(main).getView();

        // The moderator's header shows the nickname, the authentication mark and the write-off
        // entry.
        assertEquals("李四", ((TextView) mine.findViewById(R.id.user_nick)).getText().toString());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.user_authentication).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.write_off_layout).getVisibility());

        // storage refused: only a toast
        mine.findViewById(R.id.user_image).performClick();
        answerPermissions(main, PackageManager.PERMISSION_DENIED);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        // Drains every queued start. With storage refused, each one must lack a component, which
        // means it is the system permission screen and never the preview.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null); // only the system's permission screen
        }

        // storage granted (later, in the system settings): the avatar opens in the preview
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted on the application, the same tap opens PhotoPreviewActivity with
        // the avatar URL first in pic_list.
        mine.findViewById(R.id.user_image).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(user().getHeaderUrl(), preview.getStringArrayListExtra("pic_list").get(0));
    }

    @Test
    public void changeAvatarUploadsCroppedImage() throws Exception {
        registerFreshUser("21142101");
        // Camera and storage are granted up front, so the tap opens the photo picker for a result
        // instead of a permission prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_head_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(PhotoGridActivity.class.getName(), pick.intent.getComponent().getClassName());

        // A real 64x48 PNG written to the cache dir is returned as the picker's result, so the
        // upload has a file to send.
        File cropped = new File(info.getCacheDir(), "crop.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", cropped);
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(PhotoGridActivity.RESULT_PHOTO, cropped.getAbsolutePath()));

        // Locally the header URL becomes the cropped file's path, while the server stores an
        // uploaded file under /files/ on its base URL.
        waitUntil(() -> cropped.getAbsolutePath().equals(user().getHeaderUrl()));
        assertEquals(info.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser().headerUrl.startsWith(server.baseUrl() + "/files/"));
    }

    @Test
    public void editNickname() {
        registerFreshUser("21142101");
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_nick_layout).performClick();
        UpdateNickActivity nick = follow(info, UpdateNickActivity.class);
        assertEquals(user().getNickName(), text(nick, R.id.content));
        // The typed nickname has surrounding spaces, so both the local and the server value must
        // come out trimmed.
        type(nick, R.id.content, " 小明 ");
        save(nick);

        waitUntil(nick::isFinishing);
        assertEquals(nick.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals("小明", user().getNickName());
        assertEquals("小明", serverUser().nickName);
        resume(info);
        assertEquals("小明", text(info, R.id.user_nick));
    }

    @Test
    public void setGenderSavedAndNationOnlyShown() {
        registerFreshUser("21142101");
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_gender_layout).performClick();
        // Gender is saved as soon as it is picked, hence the wait on the local user instead of on
        // an activity finishing.
        pick(ShadowDialog.getLatestDialog(), "女");

        waitUntil(() -> "女".equals(user().getGender()));
        assertEquals(info.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals("女", text(info, R.id.user_gener));
        assertEquals("女", serverUser().gender);

        // Picking a nation changes only the screen; the server record keeps a null nation.
        info.findViewById(R.id.user_nation_layout).performClick();
        Dialog nations = ShadowDialog.getLatestDialog();
        String first = (String) listIn(nations).getAdapter().getItem(0);
        pick(nations, first);
        assertEquals(first, text(info, R.id.user_nation));
        assertEquals(null, serverUser().nation);
    }

    @Test
    public void editPermanentAddress() {
        registerFreshUser("21142101");
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_address_layout).performClick();
        UpdateAddressActivity address = follow(info, UpdateAddressActivity.class);
        type(address, R.id.content, "绥中镇新华路8号");
        save(address);

        waitUntil(address::isFinishing);
        assertEquals(address.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals("绥中镇新华路8号", user().getAddress());
        assertEquals("绥中镇新华路8号", serverUser().address);
        resume(info);
        assertEquals("绥中镇新华路8号", text(info, R.id.user_address));
    }

    @Test
    public void enterIdNumberWithKeyboardShowsBirth() {
        registerFreshUser("21142101");
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_idCard_layout).performClick();
        InputIdNumActivity input = follow(info, InputIdNumActivity.class);
        // The id number is typed on the screen's own keyboard, and the input screen finishes once
        // the number is complete.
        typeOnKeyboard(VALID_ID);

        waitUntil(input::isFinishing);
        assertEquals(input.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals(VALID_ID, user().getIdentityCard());
        assertEquals(VALID_ID, serverUser().identityCard);
        resume(info);
        assertEquals(VALID_ID, text(info, R.id.user_idCard));
        // The birth line is shown from the stored id number.
        assertEquals("1949-12-31", text(info, R.id.user_birth));
        // a later start of the app reads the user back from its cache
        assertEquals(VALID_ID, new User().getIdentityCard());
    }

    @Test
    public void selectStreetDialogOnHomeLocatesAndSavesStreet() {
        registerFreshUser("211421"); // county only, no street yet
        setFix(40.08, 120.10); // 前所镇
        // For a county-only user, Home opens a dialog asking for a street. Its select button leads
        // to UpdateOrganizationActivity, which fills the area and street from the position fix.
        MainActivity main = start(MainActivity.class);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        clickDialogButton(ask, main.getString(R.string.select));
        UpdateOrganizationActivity org = follow(main, UpdateOrganizationActivity.class);

        waitUntil(() -> "前所镇".equals(text(org, R.id.street)));
        assertEquals("绥中县", text(org, R.id.area));
        save(org);

        waitUntil(org::isFinishing);
        assertEquals(org.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        // Saving stores the street number locally and the street name on the server.
        assertEquals("21142102", user().getStreetdepartmentNo());
        assertEquals("前所镇", serverUser().streetOrgName);
    }

    @Test
    public void changeStreetThroughDialogsFromProfile() {
        registerFreshUser("21142101");
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.user_department_layout).performClick();
        UpdateOrganizationActivity org = follow(info, UpdateOrganizationActivity.class);
        assertEquals("绥中镇", text(org, R.id.street));

        // City, county and street are chosen in three dialogs opened one after another. Each is
        // waited for until its list holds the label.
        org.findViewById(R.id.city_layout).performClick();
        pickWhenListed("葫芦岛市");
        pickWhenListed("兴城市");
        pickWhenListed("兴城镇");
        save(org);

        waitUntil(org::isFinishing);
        assertEquals("兴城镇", user().getStreetOrgName());
        assertEquals("兴城市", user().getOrgName());
        assertEquals("21148101", serverUser().streetdepartmentNo);
        resume(info);
        assertEquals("兴城镇", text(info, R.id.user_department));
    }

    @Test
    public void realNameVerificationFillsAllFields() {
        registerFreshUser("21142101");
        // Each field is filled through its own child screen, and each screen is waited on until it
        // finishes before the next one or the commit.
        RealApproveActivity approve = start(RealApproveActivity.class);

        approve.findViewById(R.id.user_name_layout).performClick();
        UpdateNameActivity name = follow(approve, UpdateNameActivity.class);
        type(name, R.id.name, "王小明");
        save(name);
        waitUntil(name::isFinishing);

        approve.findViewById(R.id.user_gender_layout).performClick();
        pick(ShadowDialog.getLatestDialog(), "女");
        waitUntil(() -> "女".equals(user().getGender()));

        approve.findViewById(R.id.user_idCard_layout).performClick();
        InputIdNumActivity input = follow(approve, InputIdNumActivity.class);
        typeOnKeyboard(VALID_ID);
        waitUntil(input::isFinishing);

        approve.findViewById(R.id.user_address_layout).performClick();
        UpdateAddressActivity address = follow(approve, UpdateAddressActivity.class);
        type(address, R.id.content, "绥中镇新华路8号");
        save(address);
        waitUntil(address::isFinishing);

        resume(approve);
        assertEquals("王小明", text(approve, R.id.user_name));
        assertEquals(VALID_ID, text(approve, R.id.user_idCard));
        // The toast count is taken before the commit so the check proves the commit showed no
        // toast. The commit must also finish the screen and set User.realName to 1.
        int toasts = ShadowToast.shownToastCount();
        approve.findViewById(R.id.real_name_commit).performClick();
        assertTrue(approve.isFinishing());
        assertEquals(1, User.realName);
        assertEquals(toasts, ShadowToast.shownToastCount());
        UserBasicInfo stored = serverUser();
        assertEquals("王小明", stored.name);
        assertEquals("女", stored.gender);
        assertEquals(VALID_ID, stored.identityCard);
        assertEquals("绥中镇新华路8号", stored.address);
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        // JUnit runs this after every test, including a failing one, so requests a test left in
        // flight settle before the next test starts.
        settle();
    }

    // ---- helpers ----

    /** Answers the runtime-permission request the screen just made, as the system dialog would. */
    private static void answerPermissions(Activity activity, int answer) {
        // settle first lets the screen make its request. Each requested permission then receives
        // the same answer, in request order.
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, answer);
        // The request shows up as a started intent with the system REQUEST_PERMISSIONS action.
        // Replying to that intent with the names and results extras hands the answer to the
        // activity as the system dialog's result. The final settle lets the activity act on it.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    /**
     * Reads a TextView's text by id. It fails with a cast exception if the view is not a TextView
     * and with a NullPointerException if no view has the id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView listIn(Dialog dialog) {
        // Searches the dialog's decor view and returns null if it holds no ListView.
        return find((ViewGroup) dialog.getWindow().getDecorView(), ListView.class);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Searches depth-first over children in index order and returns the first match, or null
        // when there is none. The group itself is never tested.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the choice dialog that lists the given row (after its list has loaded), then taps it. */
    private static void pickWhenListed(String label) {
        // The latest dialog may still be the previous one or may still be loading its list. The
        // wait therefore re-reads it each time and requires it to be showing and to list the
        // label.
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && listIn(dialog) != null && rowOf(listIn(dialog), label) >= 0;
        });
        pick(ShadowDialog.getLatestDialog(), label);
    }

    private static int rowOf(ListView list, String label) {
        // Compares adapter items, not row views, with the label, so it suits lists of strings. A
        // missing adapter gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row with the given text in a list dialog. */
    private static void pick(Dialog dialog, String label) {
        ListView list = listIn(dialog);
        int row = rowOf(list, label);
        assertTrue("no row " + label, row >= 0);
        // Clicks by position with no row view, and the id argument repeats the position.
        list.performItemClick(null, row, row);
    }

    private static void clickDialogButton(Dialog dialog, String label) {
        // Takes the first TextView in the dialog whose text equals the label. Dialog buttons are
        // TextViews, so this finds a button by its caption.
        View button = findText((ViewGroup) dialog.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
    }

    private static View findText(ViewGroup group, String label) {
        // Uses the same depth-first order as find, matching exact text.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findText((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
