/*
 * Exercises topic screens end to end: posting with a theme and a photo, opening a theme's list
 * from a topic's theme span, commenting and praising in the detail, moderator hiding of a comment
 * and of a topic, and keyword search. Tests create topics and comments through helpers and
 * ClueApi, then drive the screens. They confirm what the server stored by reading it back with
 * call. Between two taps on the detail screen, pastDoubleTapGuard must run, because taps there
 * closer than the guard window are ignored.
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
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.TopicResponse;
import com.aldelin.photopicker.PhotoGridActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class TopicJobsTest extends ClueJobsBase {

    /** TopicCommentActivity ignores a second tap within 1000 ms (its own double-tap guard): lets that time pass. */
    static void pastDoubleTapGuard() {
        // Measures from wall-clock time now; 1100 ms leaves a 100 ms margin over the 1000 ms
        // guard.
        long from = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - from > 1100);
    }

    /** Publish → AddClue → title menu "add topic" → AddTopic: a theme, text over 30 chars and a photo → published. */
    @Test
    public void postTopic() throws Exception {
        login(USER_MOBILE);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        // The publish button leads to AddClue, whose title opens a popup menu. Choosing add topic
        // finishes AddClue and starts AddTopic in its place.
        main.findViewById(R.id.edit_information).performClick();
        AddClueActivity addClue = follow(main, AddClueActivity.class);
        addClue.getActionBarHost().getTitleView().performClick();
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.add_topic).performClick();
        assertTrue(addClue.isFinishing());
        AddTopicActivity add = follow(addClue, AddTopicActivity.class);
        // Lets the themes load before one is picked by its text.
        settle();

        tap(waitText(add, "生活服务"));
        RecyclerView attach = add.findViewById(R.id.recyclerviwe_attach);
        // The first attachment slot opens the photo grid picker; the test answers it with one
        // picked photo, as if the user had chosen it.
        attach.getChildAt(0).findViewById(R.id.image_view).performClick();
        Intent pick = nextStarted(add, PhotoGridActivity.class);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PhotoGridActivity.RESULT_LIST, pickedPhotos("f1.png")));
        // The content is made unique so that the stored topic can be found by it afterwards.
        String content = unique("周末社区有义诊活动，大家可以带老人去看看，地点在社区服务中心") ;
        ((EditText) add.findViewById(R.id.content)).setText(content);
        // The first child of the action bar's right view publishes the topic.
        add.getActionBarHost().getRightView().getChildAt(0).performClick();

        waitToast(str(R.string.add_information_success));
        // After publishing, AddTopic starts MainActivity and asks for the square tab.
        assertEquals("tab_square", nextStarted(add, MainActivity.class).getStringExtra("target"));
        TopicVo stored = myTopic(content);
        assertNotNull(stored);
        // The stored title is the first 30 characters of the content, which is why the content is
        // longer than 30.
        assertEquals(content.substring(0, 30), stored.casualTalk.title);
        assertEquals(22, stored.casualTalk.themeContentId);
        // The single picked photo is stored as a single attachment.
        assertEquals(1, stored.imgAttachFiles.size());
    }

    /** The "#theme#" span of a topic opens its theme list: the topic is listed, can be praised there and opened. */
    @Test
    public void browseTopicTheme() throws Exception {
        login(USER_MOBILE);
        String content = unique("楼下新开了一家面馆");
        TopicVo topic = newTopic(content, 21, imageAttach("f2.png"));
        TopicCommentActivity detail = openTopic(topic.casualTalk.id);
        TextView text = detail.findViewById(R.id.topic_content);
        // The topic text carries clickable spans; the first is the theme span, and clicking it
        // opens the theme list.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        spans[0].onClick(text);
        TopicThemeListActivity list = follow(detail, TopicThemeListActivity.class);
        settle();

        TextView row = waitText(list, content);
        View item = (View) row.getParent();
        // Climbs from the matched text to the first ancestor that holds a praise counter, which is
        // the whole list item for that topic.
        while (item.findViewById(R.id.praise_num) == null) {
            item = (View) item.getParent();
        }
        // The image attached at creation is shown in the item.
        assertTrue(item.findViewById(R.id.image_1).isShown());
        TextView praise = item.findViewById(R.id.praise_num);
        praise.performClick();
        waitToast(str(R.string.praise_success));
        // After a successful praise the counter updates in place to 1.
        assertEquals("1", praise.getText().toString());
        tap(row);
        // Opening the row starts the detail screen with the topic id in info_id.
        assertEquals(topic.casualTalk.id, nextStarted(list, TopicCommentActivity.class)
                .getLongExtra("info_id", 0));
    }

    /** Topic detail by id: content, views +1; a comment is sent and listed; the praise tab praises it. */
    @Test
    public void topicDetailCommentAndPraise() {
        login(USER_MOBILE);
        String content = unique("有没有人一起拼车去市里");
        TopicVo topic = newTopic(content, 22);
        TopicCommentActivity detail = openTopic(topic.casualTalk.id);

        assertTrue(((TextView) detail.findViewById(R.id.topic_content)).getText().toString().contains(content));
        // Opening the detail counts one view, so the browse label ends in 1 once the count has
        // loaded.
        waitTextIs(detail, R.id.tv_browser, str(R.string.info_browser) + "1");
        String text = unique("我明天早上去");
        ((EditText) detail.findViewById(R.id.input_edit)).setText(text);
        detail.findViewById(R.id.add_comment_btn).performClick();
        waitToast(str(R.string.comment_success));
        waitText(detail, text);
        // The comment counter reads 1 once the comment is listed.
        assertEquals("1", ((TextView) detail.findViewById(R.id.comment_num)).getText().toString());

        // The comment tap just before would put this praise tap inside the double-tap guard, where
        // it would be ignored.
        pastDoubleTapGuard();
        detail.findViewById(R.id.praise_num).performClick();
        waitToast(str(R.string.praise_success));
        assertEquals("1", ((TextView) detail.findViewById(R.id.praise_num)).getText().toString());
        TopicResponse stored = call(cb -> ClueApi.getCasualTalkDetail(null, topic.casualTalk.id, cb));
        // Reading the topic back confirms that the praise and the comment reached the server, not
        // just the screen.
        assertEquals(1, stored.response.getModule().praiseState);
        assertEquals(1, stored.response.getModule().casualTalk.commentNum);
    }

    /** The moderator hides another user's topic comment and then the topic itself ("showState" row of the sheet). */
    @Test
    public void moderateTopic() {
        login(USER_MOBILE);
        TopicVo topic = newTopic(unique("这里卖假货"), 22);
        String comment = unique("骗子");
        // The other user's comment is added through the API, so only the moderation path is driven
        // through the screens.
        CommentResponse sent = call(cb -> ClueApi.addCasualTalkComment(null, comment, topic.casualTalk.id, user().getId(),
                0L, null, -1L, cb));
        assertTrue(sent.isSuccess());
        // Switching to the moderator changes which actions the comment sheet offers.
        login(MODERATOR_MOBILE);
        TopicCommentActivity detail = openTopic(topic.casualTalk.id);

        tap(waitText(detail, comment));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // For this moderator the delete entry is hidden, and update hides the comment instead.
        assertEquals(View.GONE, sheet.findViewById(R.id.delete_comment).getVisibility());
        sheet.findViewById(R.id.update_comment).performClick();
        waitToast(str(R.string.update_comment_success));
        CommentPageResponse comments = call(cb -> ClueApi.loadInfoComments(null, topic.casualTalk.id, 5, 1, 10, cb));
        // The hidden comment no longer comes back in the topic's comment page.
        assertTrue(comments.response.getModule().rows.isEmpty());

        // The comment sheet was tapped just before, so the guard window must pass before the
        // operation button responds.
        pastDoubleTapGuard();
        detail.findViewById(R.id.operation_button).performClick();
        View hide = ShadowDialog.getLatestDialog().findViewById(R.id.showState);
        assertEquals(View.VISIBLE, hide.getVisibility());
        hide.performClick();
        waitToast(str(R.string.update_success));
        // Hiding the topic closes its detail screen, and the stored showState then reads 0.
        assertTrue(detail.isFinishing());
        TopicResponse stored = call(cb -> ClueApi.getCasualTalkDetail(null, topic.casualTalk.id, cb));
        assertEquals(0, stored.response.getModule().casualTalk.showState);
    }

    /** TopicSearch (opened by its intent: nothing in the app opens it): a keyword finds the topic. */
    @Test
    public void searchTopics() {
        login(USER_MOBILE);
        String word = unique("关键字");
        String content = "谁家的猫" + word + "走丢了";
        newTopic(content, 0);
        TopicSearchActivity search = start(TopicSearchActivity.class);

        ((EditText) search.findViewById(R.id.etUserName)).getText().append(word);
        assertTrue(search.findViewById(R.id.btSearch).isEnabled());
        search.findViewById(R.id.btSearch).performClick();

        // The result list must show the topic whose content contains the keyword.
        waitText(search, content);
    }
}
