/*
 * Drives the Mine tab's own-content screens end to end against the test server. Each test sets up
 * a user and data through inherited helpers or direct ClueApi calls, then opens MainActivity,
 * clicks a Mine module and checks what the opened activity lists and where its rows lead. Server
 * state is checked afterwards with the same ClueApi calls, so a screen action counts only once the
 * server agrees. The logged-in user is global: login and registerFresh switch it and user() reads
 * it. The order of those calls therefore decides who owns, follows or comments on each item.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.api.response.StringResponse;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.widget.BadgeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyContentJobsTest extends ClueJobsBase {

    /** MainActivity on the Mine tab, once it has settled (without waiting for the working area, unlike mine()). */
    private static MainActivity mineSettled() {
        // Each call starts a new MainActivity. The tab click comes before settle, so the work the
        // tab starts is also let finish before the caller clicks a Mine module.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_personal).performClick();
        settle();
        return main;
    }

    /** The list row (the view holding the given id) that shows this text. */
    private static View rowOf(TextView text, int idInRow) {
        // Climbs from the text view towards the root until it reaches a view whose subtree holds
        // idInRow, which is the row holding both. If no ancestor holds the id, the climb runs past
        // the top of the tree and fails with an exception instead of returning.
        View row = text;
        while (row.findViewById(idInRow) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Mine ▸ my clues (empty for a new user: "add clue" link) and, after publishing, own clue and own topic. */
    @Test
    public void myCluesAndTopics() throws Exception {
        // A freshly registered user has no clues, so the list must show the add-clue link, and its
        // click must start AddClueActivity.
        registerFresh();
        MainActivity main = mineSettled();
        main.findViewById(R.id.my_module_clue).performClick();
        MyPublishActivity empty = follow(main, MyPublishActivity.class);
        settle();
        View addClue = empty.findViewById(R.id.tv_add_clue);
        waitUntil(addClue::isShown);
        addClue.performClick();
        nextStarted(empty, AddClueActivity.class);

        // The clue and topic texts pass through unique, and the later waits look for exactly these
        // texts in the lists.
        String clue = unique("我的线索");
        newClue(clue);
        String topic = unique("我的说说");
        newTopic(topic, 0, imageAttach("g1.png"));
        // Clicking the module again yields a new MyPublishActivity that lists the clue and hides
        // the add-clue link. The topic module opens the same activity class with the topic list.
        main.findViewById(R.id.my_module_clue).performClick();
        MyPublishActivity clues = follow(main, MyPublishActivity.class);
        waitText(clues, clue);
        assertFalse(clues.findViewById(R.id.tv_add_clue).isShown());
        main.findViewById(R.id.my_module_topic).performClick();
        MyPublishActivity topics = follow(main, MyPublishActivity.class);
        waitText(topics, topic);
    }

    /** Mine ▸ my follows lists a followed clue and topic; unfollowing from a row's sheet removes the row. */
    @Test
    public void myFollows() {
        // The clue and topic are published by the USER_MOBILE user. registerFresh then switches to
        // a new user, who follows both through the API, so that user's follows list starts with
        // just these two.
        login(USER_MOBILE);
        String clueText = unique("关注的线索");
        InformationVo clue = newClue(clueText);
        String topicText = unique("关注的说说");
        TopicVo topic = newTopic(topicText, 0);
        registerFresh();
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.addConcern(null, clue.information.id, user().getId(), cb)).isSuccess());
        assertTrue(AppTestBase.<BooleanResponse>call(cb -> ClueApi.addConcernForCasualTalk(null, topic.casualTalk.id, user().getId(), cb)).isSuccess());
        MainActivity main = mineSettled();
        main.findViewById(R.id.my_module_attention).performClick();
        MyConcernActivity follows = follow(main, MyConcernActivity.class);
        settle();

        // The operation button sits in the row, not in the text view, so rowOf climbs to the row
        // first. The concern button on the sheet it opens unfollows the item.
        TextView clueRow = waitText(follows, clueText);
        rowOf(clueRow, R.id.operation_button).findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.concern).performClick();
        // The row must leave the screen, and the server's own concern list (page 1, size 10) must
        // then be empty.
        waitUntil(() -> findText(follows, clueText) == null);
        InformationPageResponse clues = call(cb -> ClueApi.loadUserConcerns(null, 1, 10, cb));
        assertTrue(clues.response.getModule().rows.isEmpty());

        ((ViewPager) follows.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the topic tab, where the same unfollow steps apply.
        TextView topicRow = waitText(follows, topicText);
        rowOf(topicRow, R.id.operation_button).findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.concern).performClick();
        waitUntil(() -> findText(follows, topicText) == null);
        TopicPageResponse topics = call(cb -> ClueApi.loadUserCasualTalkConcerns(null, 1, 10, cb));
        assertTrue(topics.response.getModule().rows.isEmpty());
    }

    /** Mine ▸ my comments lists own clue and topic comments; a tap opens the commented clue / topic. */
    @Test
    public void myComments() {
        // Both comments are made by the fresh user on content that user published, so both appear
        // under my comments.
        registerFresh();
        InformationVo clue = newClue(unique("评论过的线索"));
        TopicVo topic = newTopic(unique("评论过的说说"), 0);
        String onClue = unique("线索评论");
        String onTopic = unique("说说评论");
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addComment(null, onClue, String.valueOf(clue.information.id),
                user().getId(), "0", null, "", cb));
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addCasualTalkComment(null, onTopic, topic.casualTalk.id,
                user().getId(), 0L, null, -1L, cb));
        MainActivity main = mineSettled();
        main.findViewById(R.id.my_module_comment).performClick();
        MyCommentActivity comments = follow(main, MyCommentActivity.class);
        settle();

        // A clue comment row starts ClueDetailActivity with the clue id as a string and
        // from_my_comment set. A topic comment row starts TopicCommentActivity with the topic id
        // as a long info_id.
        tap(waitText(comments, onClue));
        Intent detail = nextStarted(comments, ClueDetailActivity.class);
        assertEquals(String.valueOf(clue.information.id), detail.getStringExtra("clue_id"));
        assertTrue(detail.getBooleanExtra("from_my_comment", false));
        ((ViewPager) comments.findViewById(R.id.view_pager)).setCurrentItem(1);
        tap(waitText(comments, onTopic));
        assertEquals(topic.casualTalk.id, nextStarted(comments, TopicCommentActivity.class).getLongExtra("info_id", 0));
    }

    /** A handled clue and a comment give two unread messages: Home's bell badge shows 2; the list shows them; a tap reads and opens. */
    @Test
    public void messagesAndBadge() throws Exception {
        // publisher keeps the fresh user's mobile so the test can log back in after USER_MOBILE
        // comments. The state change with its reply and the other user's comment make the two
        // unread messages.
        String publisher = registerFresh();
        InformationVo clue = newClue(unique("消息线索"));
        String reply = unique("已安排维修");
        setState(clue.information.id, 2, reply);
        login(USER_MOBILE);
        String comment = unique("我也看到了");
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addComment(null, comment, String.valueOf(clue.information.id),
                user().getId(), "0", null, "", cb));
        login(publisher);

        MainActivity main = start(MainActivity.class);
        View bell = main.findViewById(R.id.iv_message);
        // The badge is taken as the bell's sibling at index 1 of the shared parent.
        BadgeView badge = (BadgeView) ((ViewGroup) bell.getParent()).getChildAt(1);
        waitUntil(badge::isShown);
        assertEquals("2", badge.getText().toString());

        bell.performClick();
        MessageActivity messages = follow(main, MessageActivity.class);
        settle();
        waitText(messages, comment);
        // Tapping the reply message opens its clue and marks that message read, so the server's
        // unread count, returned as a string, drops from 2 to 1. waitUntil polls because the read
        // arrives after the tap.
        tap(waitText(messages, reply));
        assertEquals(String.valueOf(clue.information.id), nextStarted(messages, ClueDetailActivity.class).getStringExtra("clue_id"));
        waitUntil(() -> "1".equals(AppTestBase.<StringResponse>call(cb -> ClueApi.getUnreadCount(null, user().getId(), cb))
                .response.getModule()));
    }
}
