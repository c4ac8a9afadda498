/*
 * Drives support screens against the test server: sharing an invite code, listing invitees,
 * sending feedback and reading an admin reply with its photo, the about screen, editing the server
 * address, and saving a previewed image. Each test sets up users or data through helpers and
 * direct API calls. It then opens a screen with start or reaches it by a tap and follow, and waits
 * for asynchronous loads with waitUntil before asserting. The rows helper unwraps the paged list's
 * adapter so row views can be built and read directly. letAnswersArrive settles pending answers
 * after each test.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.HisFeedBackVo;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.util.AppVersionUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;

/** Invite, invitation records, feedback and its replies, about, server address, image preview. */
public class SupportJobsTest extends AppTestBase {

    @Test
    public void inviteFriendsSharesCodeAndDownloadLink() {
        // A freshly registered user is the one whose invite code the share text must carry.
        UserBasicInfo me = registerFreshUser("21142101");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_personal).performClick();
        mineFragment(main).getView().findViewById(R.id.invite_friends).performClick();
        InviteFriendsActivity invite = follow(main, InviteFriendsActivity.class);

        // The invite button opens a share sheet as the latest dialog; its copy-link entry writes
        // to the system clipboard and shows a success toast.
        invite.findViewById(R.id.btn_invitation).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.copy_link).performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Reads back the text of the first item of the primary clip, which is what the copy action
        // put there.
        String copied = ((ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains(me.inviteCode));
        // The copied text must carry both the user's own invite code and the download link, so a
        // change to either part of the share text fails here.
        assertTrue(copied, copied.contains("http://downloads.example/appdownload/app?mobileType=1&appType=1"));
    }

    @Test
    public void invitationRecordsListInvitees() {
        // The inviter registers first with no code; the invitee registers with the inviter's code,
        // which ties the two together on the server.
        UserBasicInfo inviter = registerUser(null, "21142101");
        UserBasicInfo invitee = registerUser(inviter.inviteCode, "21142101");
        // Saving the inviter as the current user makes the records screen load the inviter's
        // invitees rather than the invitee's.
        user().saveUser(inviter);
        InvitationRecordActivity records = start(InvitationRecordActivity.class);

        ListAdapter rows = rows(records);
        // The list fills asynchronously, so the test waits for exactly one row before building its
        // view.
        waitUntil(() -> rows.getCount() == 1);
        // Builds the row view straight from the adapter with no parent, which is enough to read
        // its text fields.
        View row = rows.getView(0, null, null);
        assertEquals(invitee.nickName, text(row, R.id.tv_nickname));
        assertEquals(invitee.mobile, text(row, R.id.tv_phone));
        // The join time is the invitee's createDate in milliseconds, formatted with the same
        // year-month-day pattern in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(invitee.createDate)),
                text(row, R.id.tv_time));
    }

    @Test
    public void sendFeedback() {
        UserBasicInfo me = registerFreshUser("21142101");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_personal).performClick();
        mineFragment(main).getView().findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = follow(main, FeedbackActivity.class);
        // The commit button is the first child of the action bar's right view. It starts disabled
        // while the content is empty and becomes enabled once text is entered.
        View commit = feedback.getActionBarHost().getRightView().getChildAt(0);
        assertTrue(!commit.isEnabled());
        ((EditText) feedback.findViewById(R.id.content)).setText("路灯不亮，请尽快维修");
        assertTrue(commit.isEnabled());
        commit.performClick();

        // Waiting for isFinishing is waiting for the server's answer, because the screen finishes
        // when the send succeeds.
        waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.add_information_success), ShadowToast.getTextOfLatestToast());
        // Reads this user's feedback back by mobile number to prove that exactly one entry was
        // stored, holding the typed advice.
        ArrayList<HisFeedBackVo> mine = feedbacks(me.mobile);
        assertEquals(1, mine.size());
        assertEquals("路灯不亮，请尽快维修", mine.get(0).userFeedBack.advice);
    }

    @Test
    public void feedbackHistoryShowsReplyAndPhotos() throws Exception {
        UserBasicInfo me = registerFreshUser("21142101");
        ArrayList<UploadAttach> photos = ClueJobsBase.imageAttach("k4.png");
        // Creates the feedback with one image directly through the API; call turns the callback
        // into a returned response.
        BooleanResponse sent = call(cb -> ClueApi.addFeedback(null, me.mobile, "小区垃圾无人清运", photos, cb));
        assertTrue(sent.getErrorMessage(), sent.isSuccess());
        String id = feedbacks(me.mobile).get(0).userFeedBack.id;
        // The admin endpoint stores a reply for that feedback id; the reply text is URL-encoded as
        // UTF-8 because it goes into a query string.
        admin("/admin/feedbackReply?id=" + id + "&reply=" + URLEncoder.encode("已安排清运", "UTF-8"));

        FeedbackActivity feedback = start(FeedbackActivity.class);
        feedback.findViewById(R.id.tv_hisfeed).performClick();
        // Tapping the history entry on the feedback screen opens the list of this user's past
        // feedback.
        HisFeedBackListActivity history = follow(feedback, HisFeedBackListActivity.class);
        ListAdapter rows = rows(history);
        waitUntil(() -> rows.getCount() == 1);
        View row = rows.getView(0, null, null);
        assertEquals("小区垃圾无人清运", text(row, R.id.feedback_content));
        // is_answer is visible because the feedback now has a reply.
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_answer).getVisibility());

        row.findViewById(R.id.ll_feedback).performClick();
        HisFeedBackListDetailActivity detail = follow(history, HisFeedBackListDetailActivity.class);
        // The detail loads asynchronously, and the reply text appearing is the signal that loading
        // has finished.
        waitUntil(() -> "已安排清运".equals(text(detail.getWindow().getDecorView(), R.id.tv_dfbDetail)));
        assertEquals("小区垃圾无人清运", text(detail.getWindow().getDecorView(), R.id.tv_wfbDetail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_dContent).getVisibility());

        // Tapping the first image opens the photo preview, where 1/1 shows it is the only attached
        // photo.
        detail.findViewById(R.id.image_1).performClick();
        PhotoPreviewActivity preview = follow(detail, PhotoPreviewActivity.class);
        assertEquals("1/1", text(preview.getWindow().getDecorView(), R.id.tv_desc));
        waitUntil(() -> preview.findViewById(R.id.photo_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aboutShowsVersionDisclaimerAndAgreement() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_personal).performClick();
        mineFragment(main).getView().findViewById(R.id.about_us).performClick();
        AboutActivity about = follow(main, AboutActivity.class);

        // The version line is the format resource filled in with the installed version name.
        assertEquals(String.format(about.getString(R.string.about_version_format), AppVersionUtil.getVersionName(about)),
                text(about.getWindow().getDecorView(), R.id.version));
        assertEquals(View.GONE, about.findViewById(R.id.about_score).getVisibility());
        about.findViewById(R.id.disclaimer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        about.findViewById(R.id.about_protol).performClick();
        // Looks at the intent the agreement tap started: it must target the web view screen and
        // pass the agreement page in the path extra.
        Intent agreement = shadowOf(about).getNextStartedActivity();
        assertEquals(ShowWebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("http://appstore.example/user_agreement.html", agreement.getStringExtra("path"));
        // Starting the web view with that same intent checks that the screen can open from it.
        start(ShowWebViewActivity.class, agreement);
    }

    @Test
    public void setServerAddressWritesPrefs() {
        // Server addresses live in this private preferences file. The finally block writes the
        // test server back into both keys so that later tests keep reaching it.
        SharedPreferences prefs = App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE);
        try {
            SetUrlActivity setUrl = start(SetUrlActivity.class);
            // Both fields start out showing the test server address.
            assertEquals(server.baseUrl(), ((EditText) setUrl.findViewById(R.id.serer_name)).getText().toString());
            assertEquals(server.baseUrl(), ((EditText) setUrl.findViewById(R.id.serer_name_center)).getText().toString());
            ((EditText) setUrl.findViewById(R.id.serer_name)).setText(" 10.0.0.2:8080 ");
            ((EditText) setUrl.findViewById(R.id.serer_name_center)).setText("http://10.0.0.3");
            setUrl.findViewById(R.id.change).performClick();

            assertEquals("10.0.0.2:8080", prefs.getString("serer_name", null));
            assertEquals("http://10.0.0.2:8080", ClueApi.getServerUrl());
            assertEquals("http://10.0.0.3", ClueApi.getCenterServerUrl());
        } finally {
            // commit writes synchronously, so the restore is done before the next test reads the
            // preferences.
            prefs.edit().putString("serer_name", server.baseUrl()).putString("serer_name_center", server.baseUrl())
                    .commit();
        }
    }

    @Test
    public void previewRemoteImageAndSaveIt() throws Exception {
        login(MODERATOR_MOBILE); // avatar h8.png
        // Storage permissions are granted up front so that the save below can write to the
        // gallery.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_personal).performClick();
        // Tapping the avatar on the personal tab opens it in the photo preview as a single image.
        mineFragment(main).getView().findViewById(R.id.user_image).performClick();
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        assertEquals("1/1", text(preview.getWindow().getDecorView(), R.id.tv_desc));
        View photo = preview.findViewById(R.id.photo_view);
        // The photo view becomes visible only once the remote image has loaded.
        waitUntil(() -> photo.getVisibility() == View.VISIBLE);

        // A long press opens the sheet whose save entry stores the image.
        photo.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.photo_save_success), ShadowToast.getTextOfLatestToast());
        // Finds the saved image in MediaStore by its title, which is the avatar's file name.
        try (android.database.Cursor row = preview.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                android.provider.MediaStore.Images.Media.TITLE + "=?", new String[]{"h8.png"}, null)) {
            assertEquals(1, row.getCount()); // in the gallery, which holds the JPEG written
            row.moveToFirst();
            android.net.Uri saved = android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow("_id")));
            try (java.io.InputStream in = preview.getContentResolver().openInputStream(saved)) {
                // FF D8 is the JPEG start-of-image marker, so the stored bytes begin as a JPEG.
                assertTrue(in.read() == 0xFF && in.read() == 0xD8);
            }
        }

        // Saving the same image a second time must report that the file already exists.
        photo.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.photo_save_file_exists), ShadowToast.getTextOfLatestToast());
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        settle();
    }

    // ---- helpers ----

    /** The rows of a screen's paged list (PtrLazyListView), as its list view shows them. */
    private static ListAdapter rows(Activity activity) {
        // The paged list wraps a ListView. When header or footer views are added, its adapter is a
        // HeaderViewListAdapter, so it is unwrapped to index data rows from zero.
        ListAdapter adapter = ((PtrLazyListView) activity.findViewById(R.id.ptr_lazy_list_view))
                .getLazyLoadListView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
