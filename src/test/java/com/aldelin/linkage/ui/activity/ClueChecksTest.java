/*
 * Drives the clue, location, rating, search, comment, report, praise and topic screens under
 * Robolectric to check how each handles bad or missing input. It asserts the toast text, whether
 * the activity finishes, and what the server then lists through ClueApi. Each test first logs in
 * or registers a fresh user, because both the screens and the ClueApi calls act as the logged-in
 * user. Helpers from ClueJobsBase publish clues and topics, open details, find shown text and wait
 * for toasts; this class adds a touch-path tap, a location result and a sparse-file builder. Where
 * a test asserts that no toast appeared, it resets ShadowToast first, because toast() returns the
 * latest toast of the whole test.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.InformationStepListResponse;
import com.aldelin.linkage.api.response.MessagePageResponse;
import com.aldelin.linkage.api.response.PriseUserPageResponse;
import com.aldelin.linkage.media.AudioRecordView;
import com.aldelin.linkage.util.VideoRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/** The input checks of the clue and topic screens and the rules the jobs rest on. */
public class ClueChecksTest extends ClueJobsBase {

    /** A finger tap (down + up) as the touch system delivers it: a disabled or unclickable view does not click. */
    private static void fingerTap(View view) {
        // Both events share one down time, and the up comes 50 ms later, so the pair reads as a
        // tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        // Dispatching touch events, unlike performClick, goes through View's own touch handling,
        // which ignores taps on a disabled or unclickable view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Settles after the up so that the caller's assertions see whatever the click set going.
        settle();
    }

    /** ChooseLocation's answer for a point of 绥中县, as AddClue receives it. */
    private static Intent location() {
        // The point is the test point shifted by +0.0065 longitude and +0.006 latitude, the same
        // offsets newClue uses for its BD-09 point. For example, LON 120.341 becomes 120.3475. The
        // department number 211421 is the one the other tests expect for this county.
        return new Intent().putExtra(ChooseLocationActivity.TAG_LOCATION, "绥中县新华路2号")
                .putExtra(ChooseLocationActivity.TAG_LONGITUDE, LON + 0.0065)
                .putExtra(ChooseLocationActivity.TAG_LATITUDE, LAT + 0.006)
                .putExtra(ChooseLocationActivity.TAG_DEPARTMENT_NO, "211421")
                .putExtra(ChooseLocationActivity.TAG_ORG_NAME, "绥中县");
    }

    /**
     * Builds a file of the given length in the app's cache without writing content: setLength only
     * extends the file, so a size of several megabytes is cheap to make.
     */
    private static File sparseFile(String name, long length) throws Exception {
        File file = new File(App.getInstance().getCacheDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    /** AddClue: empty text, then a missing location are refused; a recording over 5 MB is dropped; attachments over 50 MB are refused. */
    @Test
    public void addClueRefusesEmptyTextMissingLocationAndOversizedAttachments() throws Exception {
        login(USER_MOBILE);
        // These grants cover the photo, voice and video paths that the later steps use.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AddClueActivity add = start(AddClueActivity.class);
        EditText content = add.findViewById(R.id.content);

        // Whitespace-only text counts as empty, and this check comes before the location check.
        content.setText("   ");
        save(add);
        assertEquals(str(R.string.content_empty), toast());

        // unique appends System.nanoTime, so myClue later matches this run's clue and not one left
        // by an earlier run.
        String text = unique("附件太大的线索");
        content.setText(text);
        save(add);
        // Once text is present, the next refusal is the missing location, which shows the order of
        // the checks.
        assertEquals(str(R.string.choose_location_empty), toast());

        // A finished recording over 5 MB (5,242,880 bytes), as the record view reports it, is deleted.
        File voice = sparseFile("big.mp3", 5 * 1024 * 1024 + 1);
        // The voice file is 5,242,881 bytes, one byte over 5 MB.
        AudioRecordView record = add.findViewById(R.id.record);
        // The listener field is private, so reflection fetches it and the test calls onAudioFinish
        // directly with a 3000 duration and the oversized path, instead of recording.
        Field listener = AudioRecordView.class.getDeclaredField("audioFinishListener");
        listener.setAccessible(true);
        ((AudioRecordView.AudioFinishListener) listener.get(record)).onAudioFinish(3000, voice.getAbsolutePath(), null);
        assertEquals(str(R.string.errcode_attach_record_overflowwer), toast());
        // The refused recording is deleted from disk, and the record view is still VISIBLE
        // afterwards.
        assertFalse(voice.exists());
        assertEquals(View.VISIBLE, record.getVisibility());

        // With a location, a recorded video of 51 MB makes the attachments exceed 50 MB (recorded to the mounted card).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The click starts ChooseLocation; receiveResult then hands location() back as a RESULT_OK
        // answer to that very start.
        add.findViewById(R.id.choose_location).performClick();
        shadowOf(add).receiveResult(nextStarted(add, ChooseLocationActivity.class), Activity.RESULT_OK, location());
        add.findViewById(R.id.video).performClick();
        // The video button opens a dialog whose tv_take_photo entry starts VideoRecordActivity
        // with a videoPath extra naming where the video goes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent recordVideo = nextStarted(add, VideoRecordActivity.class);
        File video = new File(recordVideo.getStringExtra("videoPath"));
        // 51 MB is 53,477,376 bytes, above the 50 MB limit of 52,428,800.
        try (RandomAccessFile raf = new RandomAccessFile(video, "rw")) {
            raf.setLength(51L * 1024 * 1024);
        }
        shadowOf(add).receiveResult(recordVideo, Activity.RESULT_OK, new Intent().putExtra("videoPath", video.getAbsolutePath()));
        save(add);
        // The refusal is awaited by polling rather than read at once.
        waitToast("附件太大,不能超过50M");
        // The screen stays open and myClue finds no clue with this text, so nothing was published.
        assertFalse(add.isFinishing());
        assertNull(myClue(text));
    }

    /** ChooseLocation: an address typed over the located one is refused; a point outside every open area is refused. */
    @Test
    public void chooseLocationRefusesTypedAddressAndClosedArea() {
        login(USER_MOBILE);
        // The fix is the test point in 绥中县, and ChooseLocation fills search_key with the address
        // located for it.
        setFix(LAT, LON);
        ActivityController<ChooseLocationActivity> chooser = Robolectric.buildActivity(ChooseLocationActivity.class).setup();
        settle();
        EditText search = chooser.get().findViewById(R.id.search_key);
        // Appending a character makes the typed text differ from the located address, which
        // Confirm refuses.
        search.setText(search.getText() + "号");
        chooser.get().findViewById(R.id.confirm).performClick();
        assertEquals(str(R.string.choose_location_error), toast());

        setFix(39.90, 116.40); // Beijing: no open area there
        ActivityController<ChooseLocationActivity> far = Robolectric.buildActivity(ChooseLocationActivity.class).setup();
        settle();
        far.get().findViewById(R.id.confirm).performClick();
        // The area check is awaited, and the chooser stays open after the refusal.
        waitToast(str(R.string.not_open_area));
        assertFalse(far.get().isFinishing());
    }

    /** RepeatClue: blank text is refused; the counter shows the trimmed length against the limit. */
    @Test
    public void repeatClueRefusesEmptyText() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("追加为空"));
        // The clue goes in as the KEY_INFORMATION_VO1 extra.
        RepeatClueActivity append = start(RepeatClueActivity.class, new Intent(App.getInstance(), RepeatClueActivity.class)
                .putExtra(RepeatClueActivity.KEY_INFORMATION_VO1, clue));
        EditText content = append.findViewById(R.id.append_content);
        TextView counter = append.findViewById(R.id.remain_input);

        content.setText("   ");
        // The counter counts the trimmed text, so three spaces show as 0 of the 500 limit.
        assertEquals("0/500", counter.getText().toString());
        save(append);
        assertEquals(str(R.string.content_empty), toast());
        assertFalse(append.isFinishing());
        content.setText(" 还没修 ");
        // " 还没修 " is five characters with its spaces, three once trimmed, which gives 3/500.
        assertEquals("3/500", counter.getText().toString());
    }

    /** Rating a handled own clue: 0 stars is refused; leaving the detail first forces the (non-cancelable) rating dialog. */
    @Test
    public void ratingRefusesZeroStarsAndIsForcedOnLeaving() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("强制评分"));
        // State 2 with a reply marks the clue handled, which brings up the evaluate submit view.
        setState(clue.information.id, 2, "已处理");
        ClueDetailActivity detail = openDetail(clue.information.id);

        // Submitting while the bar is at 0 stars is refused with toast_mark.
        waitVisible(detail, R.id.clue_evaluate_submit).performClick();
        assertEquals(str(R.string.toast_mark), toast());

        // The back button does not leave the screen; instead the detail stays open and shows the
        // rating dialog.
        detail.getActionBarHost().getLeftBtn().performClick();
        assertFalse(detail.isFinishing());
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // Reset so that the next toast read comes from the dialog's button and not from the
        // earlier refusal.
        ShadowToast.reset();
        // With 0 stars, tq_dialog_cancel refuses and the dialog remains showing; after a rating of
        // 3, the same button submits the score.
        rating.findViewById(R.id.tq_dialog_cancel).performClick();
        assertEquals(str(R.string.toast_mark), toast());
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(3);
        rating.findViewById(R.id.tq_dialog_cancel).performClick();

        waitToast(str(R.string.success_score));
        // After the score is stored, the detail finishes the pending back press.
        assertTrue(detail.isFinishing());
        InformationStepListResponse steps = call(cb -> ClueApi.loadInformationSteps(null, String.valueOf(clue.information.id), cb));
        // The first step returned for the clue holds the stored score, 3 here.
        assertEquals(3, steps.response.getModule().get(0).score);
    }

    /** ClueSearch: the search button stays disabled while the keyword is empty. */
    @Test
    public void clueSearchDisabledWithoutKeyword() {
        login(USER_MOBILE);
        ClueSearchActivity search = start(ClueSearchActivity.class);
        EditText keyword = search.findViewById(R.id.etUserName);
        assertFalse(search.findViewById(R.id.btSearch).isEnabled());
        // Editing through getText() goes through the text watchers, so the button's enabled state
        // follows each change, both on and off.
        keyword.getText().append("路灯");
        assertTrue(search.findViewById(R.id.btSearch).isEnabled());
        keyword.getText().clear();
        assertFalse(search.findViewById(R.id.btSearch).isEnabled());
    }

    /** Square: without a location fix the map says "定位失败！". */
    @Test
    public void mapWithoutFixSaysLocationFailed() {
        // No setFix is made here, so the map tab has no fix to show.
        login(USER_MOBILE);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_information).performClick();
        settle();
        assertEquals("定位失败！", toast());
    }

    /** ClueDetail: opened without a clue or id it says "该条爆料不存在" and closes. */
    @Test
    public void clueDetailWithoutIdCloses() {
        login(USER_MOBILE);
        // With no extras, the detail has neither a clue nor an id and finishes during start.
        ClueDetailActivity detail = start(ClueDetailActivity.class);
        assertTrue(detail.isFinishing());
        assertEquals("该条爆料不存在", toast());
    }

    /** ClueDetail comments: blank text is not sent. */
    @Test
    public void blankCommentIsIgnored() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("空评论"));
        ClueDetailActivity detail = openDetail(clue.information.id);
        // public_comment_btn opens the input, and add_comment_btn sends what is typed in it.
        detail.findViewById(R.id.public_comment_btn).performClick();
        ((EditText) detail.findViewById(R.id.input_edit)).setText("  \n ");
        // Reset so that a null toast proves no message at all was shown.
        ShadowToast.reset();
        detail.findViewById(R.id.add_comment_btn).performClick();
        settle();

        // Blank text gives no toast, the count stays at 0, and the server's first page of comments
        // is empty.
        assertNull(toast());
        assertEquals(App.getInstance().getString(R.string.comment_num, 0),
                ((TextView) detail.findViewById(R.id.public_comment_btn)).getText().toString());
        CommentPageResponse comments = call(cb -> ClueApi.loadInfoComments(null, clue.information.id, 0, 1, 10, cb));
        assertTrue(comments.response.getModule().rows.isEmpty());
    }

    /** Report: Submit does not react to a tap until a reason is picked; a bad type extra says "获取信息失败". */
    @Test
    public void reportNeedsReason() {
        // The moderator publishes the clue and the user reports it, so the reporter is not the
        // publisher.
        login(MODERATOR_MOBILE);
        InformationVo clue = newClue(unique("无理由举报"));
        login(USER_MOBILE);
        // Type 0 with the clue is an accepted report intent; type 3 below is refused.
        ReportActivity report = start(ReportActivity.class, ReportActivity.getIntent(App.getInstance(), 0, clue, null));
        View submit = report.findViewById(R.id.tv_submit);

        ShadowToast.reset();
        // A touch-path tap is used because performClick would run the listener even on a disabled
        // view. No toast and no finish show that Submit ignored the tap.
        fingerTap(submit);
        assertNull(toast());
        assertFalse(report.isFinishing());
        // Picking radio_button4 as the reason makes Submit react to the next tap.
        report.findViewById(R.id.radio_button4).performClick();
        fingerTap(submit);
        waitToast("举报成功");

        // With the unsupported type 3, the screen finishes at once with a failure toast.
        ReportActivity bad = start(ReportActivity.class, ReportActivity.getIntent(App.getInstance(), 3, clue, null));
        assertTrue(bad.isFinishing());
        assertEquals("获取信息失败", toast());
    }

    /** Praise twice: the second tap, and a later visit, say praise_already; the server keeps one praise. */
    @Test
    public void praiseTwiceSaysAlreadyPraised() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("点赞两次"));
        ClueDetailActivity detail = openDetail(clue.information.id);
        detail.findViewById(R.id.praise_btn).performClick();
        waitToast(str(R.string.praise_success));

        detail.findViewById(R.id.praise_btn).performClick();
        assertEquals(str(R.string.praise_already), toast());
        // A second detail gets the praise state from the server, so the refusal still holds on a
        // later visit.
        ClueDetailActivity again = openDetail(clue.information.id);
        ShadowToast.reset();
        again.findViewById(R.id.praise_btn).performClick();
        settle();
        assertEquals(str(R.string.praise_already), toast());
        // The button shows praise_num with 1, and the server lists exactly one praising user.
        assertEquals(App.getInstance().getString(R.string.praise_num, 1),
                ((TextView) again.findViewById(R.id.praise_btn)).getText().toString());
        PriseUserPageResponse praises = call(cb -> ClueApi.loadPraiseUsers(null, clue.information.id, 0, 1, 10, cb));
        assertEquals(1, praises.response.getModule().rows.size());
    }

    /** A deleted clue opened from a message: info_deleted_remind, the row and the message go. */
    @Test
    public void deletedClueFromMessage() throws Exception {
        // A fresh user has no earlier messages, so the final empty-list check concerns this clue
        // alone.
        registerFresh();
        String content = unique("删除后的消息");
        InformationVo clue = newClue(content);
        // Setting a state gives the publisher a message about the clue, which the message list
        // then shows by its content.
        setState(clue.information.id, 1, "已受理");
        // The clue is deleted after the message exists, so the message now refers to a clue that
        // is gone.
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.deleteInformation(null, clue.information.id, cb)).isSuccess());
        MessageActivity messages = start(MessageActivity.class);
        settle();

        tap(waitText(messages, content));
        assertEquals(str(R.string.info_deleted_remind), toast());
        assertNull(findText(messages, content));
        // No activity starts, so the deleted clue's detail is not opened.
        assertNull(shadowOf(messages).getNextStartedActivity());
        // The server-side removal of the message is polled until the list is empty.
        waitUntil(() -> AppTestBase.<MessagePageResponse>call(cb -> ClueApi.loadUmMessages(null, user().getId(), 1, 0, "", cb))
                .response.getModule().rows.isEmpty());
    }

    /** A deleted clue opened from a list (my follows) or by its id: info_deleted_remind; the row goes, the detail closes. */
    @Test
    public void deletedClueFromListOrById() {
        // A fresh user publishes the clue, USER_MOBILE follows it, and then the publisher deletes
        // it.
        String publisher = registerFresh();
        String content = unique("删除后的关注");
        InformationVo clue = newClue(content);
        login(USER_MOBILE);
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.addConcern(null, clue.information.id, user().getId(), cb)).isSuccess());
        login(publisher);
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.deleteInformation(null, clue.information.id, cb)).isSuccess());
        login(USER_MOBILE);

        MyConcernActivity follows = start(MyConcernActivity.class);
        settle();
        TextView row = waitText(follows, content);
        View item = row;
        // Walks up from the row's text to the first ancestor that holds a transparent view, which
        // is the list item.
        while (item.findViewById(R.id.transparent) == null) {
            item = (View) item.getParent();
        }
        View cover = item.findViewById(R.id.transparent);
        // The deleted clue's row shows its cover as VISIBLE, and the tap goes to that cover.
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        assertEquals(str(R.string.info_deleted_remind), toast());
        waitUntil(() -> findText(follows, content) == null);

        ShadowToast.reset();
        // Opening the clue by id gives the same remind, and the detail finishes.
        ClueDetailActivity detail = openDetail(clue.information.id);
        assertEquals(str(R.string.info_deleted_remind), toast());
        assertTrue(detail.isFinishing());
    }

    /** A deleted topic opened from my comments (info_deleted_remind, the comment is removed) or by its id (closes). */
    @Test
    public void deletedTopicFromMyCommentsOrById() {
        registerFresh();
        TopicVo topic = newTopic(unique("删除后的说说"), 0);
        String comment = unique("删除前的评论");
        // The comment is added through the API, as the fresh user's only comment.
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addCasualTalkComment(null, comment, topic.casualTalk.id,
                user().getId(), 0L, null, -1L, cb));
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.deleteCasualTalk(null, topic.casualTalk.id, cb)).isSuccess());

        MyCommentActivity comments = start(MyCommentActivity.class);
        ((ViewPager) comments.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The comment is found on the pager's second page, which is selected above.
        tap(waitText(comments, comment));
        assertEquals(str(R.string.info_deleted_remind), toast());
        assertNull(shadowOf(comments).getNextStartedActivity());
        waitUntil(() -> findText(comments, comment) == null);
        // The server's list of this user's comments is empty afterwards.
        CommentPageResponse mine = call(cb -> ClueApi.loadMyComments(null, 5, 1, 10, cb));
        assertTrue(mine.response.getModule().rows.isEmpty());

        ShadowToast.reset();
        TopicCommentActivity detail = openTopic(topic.casualTalk.id);
        assertEquals(str(R.string.info_deleted_remind), toast());
        assertTrue(detail.isFinishing());
    }

    /** AddTopic: publishing stays disabled for blank text (a tap does nothing); logged out, publishing opens Login. */
    @Test
    public void addTopicRefusesEmptyTextAndNeedsLogin() {
        login(USER_MOBILE);
        // Sets the working area from the logged-in user before AddTopic starts.
        App.getInstance().fillAreaFromUser();
        AddTopicActivity add = start(AddTopicActivity.class);
        settle();
        // The publish control is the first child of the action bar's right view.
        View publish = add.getActionBarHost().getRightView().getChildAt(0);
        EditText content = add.findViewById(R.id.content);

        content.setText("  ");
        assertFalse(publish.isEnabled());
        ShadowToast.reset();
        // A touch tap on the disabled control yields no toast and starts no activity.
        fingerTap(publish);
        assertNull(toast());
        assertNull(shadowOf(add).getNextStartedActivity());

        // After logout, text enables publishing again. Publishing then opens Login instead of
        // sending, and AddTopic stays open.
        user().logout();
        content.setText(unique("未登录发说说"));
        assertTrue(publish.isEnabled());
        fingerTap(publish);
        nextStarted(add, LoginActivity.class);
        assertFalse(add.isFinishing());
    }
}
