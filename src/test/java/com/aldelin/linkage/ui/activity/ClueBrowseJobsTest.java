/*
 * Exercises browsing and acting on clues: theme tabs and lists, keyword search, the map around the
 * device fix, and the detail screen. On the detail screen it covers views, the official progress,
 * comments, moderation, praise, follow, share, report and closed clues. Each test logs in, usually
 * creates its own clue through newClue with unique text, and opens the screen under test. Then it
 * waits for that text to appear and taps through views, dialogs and started intents. Outcomes are
 * checked twice: on screen or in a toast, and on the server through ClueApi calls made with call.
 * The order of login calls matters, because the user logged in at that moment is the one whose id
 * is sent with comments and who owns new clues.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.InformationListResponse;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.photopicker.PhotoPreviewActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ClueBrowseJobsTest extends ClueJobsBase {

    /**
     * Loads the server's copy of a clue through loadInformationByParent and takes the first entry
     * of the module list; an empty list makes get(0) throw, so the clue must exist.
     */
    private static InformationVo server(long clueId) {
        InformationListResponse all = call(cb -> ClueApi.loadInformationByParent(null, String.valueOf(clueId), cb));
        return all.response.getModule().get(0);
    }

    /** Home ▸ 爆料 module → theme tabs of the area; the latest list and the theme's list show the clue; a row opens it. */
    @Test
    public void browseCluesByTheme() throws Exception {
        login(USER_MOBILE);
        String content = unique("健身器材损坏");
        // The clue is created under theme 3, the same index later used for the 公共设施 tab and for
        // ClueThemeListActivity, so it shows up in all three lists.
        InformationVo clue = newClue(content, LAT, LON, 3, imageAttach("e1.png"));
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.module_topic).performClick();
        TopicActivity topic = follow(main, TopicActivity.class);
        ViewPager pager = topic.findViewById(R.id.view_pager);
        // The adapter is created and then filled with the area's themes, so the wait needs more
        // than one page rather than just a non-null adapter.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        // Four pages: index 0 is the latest list and index 3 is the theme the clue was filed
        // under.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("最新", pager.getAdapter().getPageTitle(0));
        assertEquals("公共设施", pager.getAdapter().getPageTitle(3));
        // The clue must first appear on the latest tab before switching to its theme's tab.
        waitText(topic, content);
        pager.setCurrentItem(3);
        // Switching pages loads that page's list asynchronously; settle lets it arrive before the
        // text is looked up again.
        settle();
        TextView row = waitText(topic, content);
        // The clue was created with an image, so the row's first image slot must be shown.
        assertTrue(rowOf(row).findViewById(R.id.image_1).isShown());

        row.performClick();
        Intent detail = nextStarted(topic, ClueDetailActivity.class);
        // The detail screen is addressed by the clue id passed as a string extra.
        assertEquals(String.valueOf(clue.information.id), detail.getStringExtra("clue_id"));

        // The theme's own list, as a "# theme #" span or a search's theme hit opens it: the row shows the photo, which previews it.
        ClueThemeListActivity themeList = start(ClueThemeListActivity.class,
                ClueThemeListActivity.getIntent(App.getInstance(), 3, "公共设施"));
        rowOf(waitText(themeList, content)).findViewById(R.id.image_1).performClick();
        Intent preview = nextStarted(themeList, PhotoPreviewActivity.class);
        // The preview receives the image's full server file name as the first entry of pic_list.
        assertEquals(clue.imgAttachFiles.get(0).physicsFullFileName, preview.getStringArrayListExtra("pic_list").get(0));
    }

    /** The clue row (item_clue) that holds this text. */
    private static View rowOf(View text) {
        // Walks up from the text view through its parents until a view whose subtree holds
        // image_1, which marks the row. The text must sit inside such a row, since the loop has no
        // other stop.
        View item = text;
        while (item.findViewById(R.id.image_1) == null) {
            item = (View) item.getParent();
        }
        return item;
    }

    /** TopicActivity search icon → ClueSearch: a keyword finds the clue; the keyword is kept in the history. */
    @Test
    public void searchClues() {
        login(USER_MOBILE);
        String word = unique("搜索词");
        // The keyword sits in the middle of the content, so the search has to match a substring,
        // not just the start.
        newClue("小区" + word + "路面塌陷");
        TopicActivity topic = start(TopicActivity.class);
        topic.getActionBarHost().getRightView().getChildAt(0).performClick();
        ClueSearchActivity search = follow(topic, ClueSearchActivity.class);

        ((EditText) search.findViewById(R.id.etUserName)).getText().append(word);
        // The search button is expected to enable once the field has text.
        assertTrue(search.findViewById(R.id.btSearch).isEnabled());
        search.findViewById(R.id.btSearch).performClick();

        waitText(search, "小区" + word + "路面塌陷");
        // The searched word must be stored in the "clue" preferences under keyworld_list; the
        // default "" keeps the contains check from meeting null.
        assertTrue(search.getSharedPreferences("clue", Context.MODE_PRIVATE).getString("keyworld_list", "").contains(word));
    }

    /** Square tab → the map is centred on the device fix, shows the clues around it, and a marker's card opens the detail. */
    @Test
    public void mapAroundTheFix() {
        login(USER_MOBILE);
        // A fix far from the map's starting point makes the centring check meaningful.
        double lat = 40.082, lon = 120.103; // 前所镇, far from the map's default point
        setFix(lat, lon);
        String content = unique("河道垃圾");
        InformationVo clue = newClue(content, lat, lon, 0);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_information).performClick();
        // Switching to the map tab loads asynchronously, so pending work is settled before reading
        // the map.
        settle();

        TextureMapView mapView = main.findViewById(R.id.mapview);
        BaiduMap map = mapView.getMap();
        waitUntil(() -> marker(map, clue.information.id) != null);
        // The map target may differ from the fix by up to 0.02 degrees in each axis.
        assertEquals(lat, map.getMapStatus().target.latitude, 0.02);
        assertEquals(lon, map.getMapStatus().target.longitude, 0.02);
        // Every marker carries its InformationVo under the extra key marker_infor; the loop checks
        // that none of them has id 101.
        for (Marker m : map.getMarkers()) {
            assertTrue(((InformationVo) m.getExtraInfo().get("marker_infor")).information.id != 101);
        }
        Marker mine = marker(map, clue.information.id);
        assertNotNull(mine);

        map.performMarkerClick(mine);
        // A marker click shows the info card in place; the detail only opens when the card's root
        // view is tapped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_infor).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.content)).getText().toString().contains(content));
        main.findViewById(R.id.root_view).performClick();
        assertEquals(String.valueOf(clue.information.id), nextStarted(main, ClueDetailActivity.class).getStringExtra("clue_id"));
    }

    /** The detail shows the clue with its three tabs and counts this view (+1, also on the server). */
    @Test
    public void viewClueDetail() {
        login(USER_MOBILE);
        String content = unique("楼道灯坏");
        InformationVo clue = newClue(content);
        ClueDetailActivity detail = openDetail(clue.information.id);

        assertTrue(((TextView) detail.findViewById(R.id.content)).getText().toString().contains(content));
        // The browse counter reads "1" because this first open of a new clue counts one view; the
        // same count is then checked on the server.
        waitTextIs(detail, R.id.tv_browser, str(R.string.info_browser) + "1");
        assertEquals(App.getInstance().getString(R.string.offical_reply_num, 0),
                ((TextView) detail.findViewById(R.id.official_comment_btn)).getText().toString());
        assertEquals(App.getInstance().getString(R.string.comment_num, 0),
                ((TextView) detail.findViewById(R.id.public_comment_btn)).getText().toString());
        assertEquals(App.getInstance().getString(R.string.praise_num, 0),
                ((TextView) detail.findViewById(R.id.praise_btn)).getText().toString());
        assertEquals(1, server(clue.information.id).information.views);
    }

    /** The official tab lists the handling steps and shows the official reply. */
    @Test
    public void followHandlingProgress() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("占道经营"));
        // The two state changes are made in order, so the official tab has two steps and the
        // second step's text is the reply shown.
        setState(clue.information.id, 1, "已受理");
        String reply = unique("摊位已清理");
        setState(clue.information.id, 2, reply);
        ClueDetailActivity detail = openDetail(clue.information.id);

        waitVisible(detail, R.id.clue_office_reply_layout);
        assertEquals(reply, ((TextView) detail.findViewById(R.id.clue_office_reply)).getText().toString());
        // The official count is 2, one per state change.
        assertEquals(App.getInstance().getString(R.string.offical_reply_num, 2),
                ((TextView) detail.findViewById(R.id.official_comment_btn)).getText().toString());
        assertNotNull(waitText(detail, "已受理"));
    }

    /** Comments tab → a typed comment is sent, counted and listed; tapping another user's comment replies to that user. */
    @Test
    public void commentAndReplyOnClue() {
        // The first comment is added as the moderator, so it belongs to another user when the
        // regular user later taps it.
        login(MODERATOR_MOBILE);
        InformationVo clue = newClue(unique("雨水井堵塞"));
        String theirs = unique("有人管吗");
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addComment(null, theirs, String.valueOf(clue.information.id),
                user().getId(), "0", null, "", cb));
        login(USER_MOBILE);
        ClueDetailActivity detail = openDetail(clue.information.id);

        detail.findViewById(R.id.public_comment_btn).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_input_layout).getVisibility());
        EditText input = detail.findViewById(R.id.input_edit);
        String text = unique("同样遇到过");
        input.setText(text);
        detail.findViewById(R.id.add_comment_btn).performClick();
        waitToast(str(R.string.comment_success));
        // Two comments: the moderator's from the setup plus the one just sent.
        assertEquals(App.getInstance().getString(R.string.comment_num, 2),
                ((TextView) detail.findViewById(R.id.public_comment_btn)).getText().toString());
        waitText(detail, text);

        // Tapping someone else's comment switches the input into reply mode, shown by the hint
        // naming that user.
        tap(waitText(detail, theirs));
        assertEquals(App.getInstance().getString(R.string.topic_reply_user, "李四"), input.getHint().toString());
        String reply = unique("已经报修了");
        input.setText(reply);
        detail.findViewById(R.id.add_comment_btn).performClick();
        // Three comments now: the setup comment, the typed one and the reply.
        waitTextIs(detail, R.id.public_comment_btn, App.getInstance().getString(R.string.comment_num, 3));
        waitText(detail, reply);
        CommentPageResponse all = call(cb -> ClueApi.loadInfoComments(null, clue.information.id, 0, 1, 10, cb));
        // The first row of page 1 must be the reply, stored as a reply with commentType 1 and the
        // replied-to user's id.
        Comment stored = all.response.getModule().rows.get(0);
        assertEquals(reply, stored.contentText);
        assertEquals(1, stored.commentType);
        assertEquals(8, stored.replyUserId);
    }

    /** The moderator (李四) hides another user's comment and deletes an own one from the comment sheet. */
    @Test
    public void moderateComments() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("广告乱贴"));
        String other = unique("违规评论");
        // Sent while the regular user is logged in, so this comment is owned by someone other than
        // the moderator.
        CommentResponse sent = call(cb -> ClueApi.addComment(null, other, String.valueOf(clue.information.id),
                user().getId(), "0", null, "", cb));
        assertTrue(sent.isSuccess());
        login(MODERATOR_MOBILE);
        String own = unique("版主评论");
        AppTestBase.<CommentResponse>call(cb -> ClueApi.addComment(null, own, String.valueOf(clue.information.id), user().getId(), "0", null, "", cb));
        ClueDetailActivity detail = openDetail(clue.information.id);
        detail.findViewById(R.id.public_comment_btn).performClick();
        settle();

        tap(waitText(detail, other));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet for another user's comment offers no delete; update_comment is the hide
        // action.
        assertEquals(View.GONE, sheet.findViewById(R.id.delete_comment).getVisibility());
        sheet.findViewById(R.id.update_comment).performClick();
        waitToast(str(R.string.update_comment_success));

        tap(waitText(detail, own));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_comment).performClick();
        waitToast(str(R.string.del_comment_success));

        CommentPageResponse left = call(cb -> ClueApi.loadInfoComments(null, clue.information.id, 0, 1, 10, cb));
        // After one comment is hidden and the other deleted, the server lists none, so hidden
        // comments are left out of the list.
        assertTrue(left.response.getModule().rows.isEmpty());
    }

    /** The praise tab praises the clue: count +1, toast, and the praise list names the user. */
    @Test
    public void praiseClue() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("公交站牌倒了"));
        ClueDetailActivity detail = openDetail(clue.information.id);

        detail.findViewById(R.id.praise_btn).performClick();

        waitToast(str(R.string.praise_success));
        assertEquals(App.getInstance().getString(R.string.praise_num, 1),
                ((TextView) detail.findViewById(R.id.praise_btn)).getText().toString());
        waitText(detail, user().getNickName());
        // The server's praiseState for this clue becomes 1 for the praising user.
        assertEquals(1, server(clue.information.id).praiseState);
    }

    /** The "…" sheet follows the clue and, opened again, unfollows it. */
    @Test
    public void followAndUnfollow() {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("电线裸露"));
        ClueDetailActivity detail = openDetail(clue.information.id);

        detail.findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.concern).performClick();
        waitToast(str(R.string.concern_success));
        assertTrue(concerned(clue.information.id));

        detail.findViewById(R.id.operation_button).performClick();
        TextView concern = ShadowDialog.getLatestDialog().findViewById(R.id.concern);
        // The sheet is rebuilt on each open, and once followed the same concern view reads
        // cancel_concern.
        assertEquals(str(R.string.cancel_concern), concern.getText().toString());
        concern.performClick();
        waitToast(str(R.string.cancel_concern_success));
        assertFalse(concerned(clue.information.id));
    }

    /**
     * Scans only the first 50 followed clues on page 1 for the id, so a longer follow list could
     * hide a match.
     */
    private static boolean concerned(long clueId) {
        InformationPageResponse page = call(cb -> ClueApi.loadUserConcerns(null, 1, 50, cb));
        for (InformationVo vo : page.response.getModule().rows) {
            if (vo.information.id == clueId) {
                return true;
            }
        }
        return false;
    }

    /** Share → copy link puts the clue's share URL on the clipboard; SMS gets the first 30 chars + URL; WeChat reports success. */
    @Test
    public void shareClue() {
        login(USER_MOBILE);
        // The SMS step takes substring(0, 30), so this content must be at least 30 characters or
        // that call throws.
        String content = unique("共享单车乱停乱放，堵住了小区门口的消防通道，请尽快处理");
        InformationVo clue = newClue(content);
        ClueDetailActivity detail = openDetail(clue.information.id);

        detail.findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_link).performClick();
        assertEquals("复制成功", toast());
        String link = ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Only the end of the link is fixed: infoType 0 and the clue's id; the host part is not
        // checked.
        assertTrue(link, link.endsWith("?infoType=0&infoId=" + clue.information.id));

        detail.findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_note).performClick();
        // The SMS text is the first 30 characters of the content, one space, then the same link
        // that was copied.
        assertEquals(content.substring(0, 30) + " " + link, shadowOf(detail).getNextStartedActivity().getStringExtra("sms_body"));

        detail.findViewById(R.id.operation_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_scene).performClick();
        // The expected toast text starts with a space, and the match is exact.
        assertEquals(" 分享成功啦", toast());
    }

    /** Another user's clue → sheet "report" → ReportActivity: a reason, submit → "举报成功", closes. */
    @Test
    public void reportClue() {
        // The clue is created by the moderator, so the regular user sees it as someone else's.
        login(MODERATOR_MOBILE);
        InformationVo clue = newClue(unique("虚假信息"));
        login(USER_MOBILE);
        ClueDetailActivity detail = openDetail(clue.information.id);

        detail.findViewById(R.id.operation_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The delete entry is hidden for a clue the viewer does not own; report is offered
        // instead.
        assertEquals(View.GONE, sheet.findViewById(R.id.delete).getVisibility());
        sheet.findViewById(R.id.report).performClick();
        ReportActivity report = follow(detail, ReportActivity.class);
        report.findViewById(R.id.radio_button2).performClick();
        // Choosing a reason makes the submit view clickable.
        assertTrue(report.findViewById(R.id.tv_submit).isClickable());
        report.findViewById(R.id.tv_submit).performClick();

        waitToast("举报成功");
        assertTrue(report.isFinishing());
    }

    /** A Home item of a closed ("false issue") clue opens ClueDetailHidden with its content, result and organizer. */
    @Test
    public void viewClosedClue() {
        login(USER_MOBILE);
        MainActivity main = start(MainActivity.class);
        settle();
        // No clue is created here; the closed clue must already be among Home's items for the wait
        // to succeed.
        TextView item = waitText(main, "某小区消防通道被杂物占用");
        tap(item);
        ClueDetailHiddenActivity hidden = follow(main, ClueDetailHiddenActivity.class);
        // The closed-clue layout fills in after loading, so the test waits until completeContent
        // exists before reading it.
        waitUntil(() -> hidden.findViewById(R.id.completeContent) != null);

        assertTrue(((TextView) hidden.findViewById(R.id.content)).getText().toString().contains("某小区消防通道被杂物占用"));
        assertTrue(((TextView) hidden.findViewById(R.id.completeContent)).getText().toString().contains("消防通道已清理完毕"));
        assertTrue(((TextView) hidden.findViewById(R.id.tv_organizer)).getText().toString().contains("绥中县消防救援大队"));
    }
}
