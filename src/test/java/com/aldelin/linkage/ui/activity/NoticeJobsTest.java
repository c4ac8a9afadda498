/*
 * Checks the Home tab's notice entry points against the test server. Each test starts from home(),
 * clicks one entry, waits for the list to load and checks the first rows' titles. It then follows
 * a row into its detail activity. Detail bodies are read from the WebView shadow's last loaded
 * data or URL, since the shadow keeps what was loaded instead of rendering it.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.NoticeFragment;

import org.junit.Test;

/** Notices and publicity, reached from the Home tab of MainActivity as a user does. */
public class NoticeJobsTest extends AppTestBase {

    @Test
    public void noticeTabListsOperationNoticesOfTheAreaAndOpensOne() {
        MainActivity main = home();
        main.findViewById(R.id.tab_notice).performClick();
        NoticeFragment notices = (NoticeFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_NOTICE);
        ListView list = listIn(notices.getView());
        animateUntil(() -> rows(list) > 0); // the tab refreshes through the pull-to-refresh header
        // 绥中县 (211421) sees its city's notice (2114), not 和平区's
        assertEquals(1, rows(list));
        assertEquals("平台升级公告", text(row(list, 0), R.id.tv_title));

        // Only one notice matches the area, so row 0 is it. The detail title is filled after its
        // own load, hence the wait.
        click(list, 0);
        OperationNoticeDetailActivity detail = follow(main, OperationNoticeDetailActivity.class);
        waitUntil(() -> "平台升级公告".equals(text(detail.getWindow().getDecorView(), R.id.tv_title)));
        WebView web = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("新增积分商城"));
    }

    @Test
    public void publicityListHasAllAndCityTabsAndOpensNoticeDetail() {
        MainActivity main = home();
        main.findViewById(R.id.module_propaganda).performClick();
        NoticeListActivity notices = follow(main, NoticeListActivity.class);
        ListView list = listIn(notices.getWindow().getDecorView());
        waitUntil(() -> rows(list) > 0);
        assertEquals("平安绥中：冬季防火提示", text(row(list, 0), R.id.title));

        // shi_cout switches to the city tab. The wait also checks the title prefix, because row 0
        // may still hold the all tab's item until the new page arrives.
        notices.findViewById(R.id.shi_cout).performClick();
        waitUntil(() -> rows(list) > 0 && text(row(list, 0), R.id.title).startsWith("关于开展"));
        click(list, 0);
        NoticeDetailActivity detail = follow(notices, NoticeDetailActivity.class);
        waitUntil(() -> "关于开展城乡环境集中整治的通知".equals(text(detail.getWindow().getDecorView(), R.id.tv_title)));
        WebView web = detail.findViewById(R.id.tv_msg);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("环境集中整治行动"));
    }

    @Test
    public void cityOnlineListsItsNoticesAndOpensThemUnderItsTitle() {
        MainActivity main = home();
        main.findViewById(R.id.module_my_clue).performClick();
        CityOnlineActivity online = follow(main, CityOnlineActivity.class);
        ListView list = listIn(online.getWindow().getDecorView());
        waitUntil(() -> rows(list) > 0);
        assertEquals("创城在线：文明城市创建进行时", text(row(list, 0), R.id.title));

        click(list, 0);
        NoticeDetailActivity detail = follow(online, NoticeDetailActivity.class);
        // The detail screen opened from this list carries the list's title, not the notice's.
        assertEquals("创城在线", detail.getTitle().toString());
        waitUntil(() -> "创城在线：文明城市创建进行时".equals(text(detail.getWindow().getDecorView(), R.id.tv_title)));
    }

    @Test
    public void weeklySelectionOpensEachItemByItsCaseType() {
        MainActivity main = home();
        main.findViewById(R.id.tv_choiceTitle).performClick();
        ChoiceListActivity choices = follow(main, ChoiceListActivity.class);
        ListView list = listIn(choices.getWindow().getDecorView());
        // Exactly three items. Each row's caseType picks a different detail: HTML content, a clue
        // or a link.
        waitUntil(() -> rows(list) == 3);

        // seq order: 本周精选 (caseType 2, HTML), 路灯修复 (-1, a clue), 创城知识问答 (1, a link)
        click(list, 0);
        ChoiceImageDetailActivity html = follow(choices, ChoiceImageDetailActivity.class);
        assertEquals("本周精选", text(html.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("热点问题"));

        click(list, 1);
        // The clue row is checked only by the class of the started intent, without following it.
        Intent clue = shadowOf(choices).getNextStartedActivity();
        assertEquals(ClueDetailActivity.class.getName(), clue.getComponent().getClassName());

        click(list, 2);
        ChoiceHtmlDetailActivity link = follow(choices, ChoiceHtmlDetailActivity.class);
        // The link item loads a URL on the test server's base instead of HTML data.
        assertEquals(server.baseUrl() + "/share/info/203",
                shadowOf((WebView) link.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
