/*
 * Drives the home tab of MainActivity and the area picker under Robolectric and checks what they
 * show and which screens their taps open. Each test first sets the session (signOut or login),
 * starts an activity, then polls with waitUntil until asynchronous server answers have filled the
 * views before asserting. The helpers reach into the home fragment's list and the picker's
 * expandable list and find rows by their data, not by position, so the checks do not depend on row
 * order. The After hook settles outstanding requests so one test's answers do not land in the
 * next.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ClueStatistics;
import com.aldelin.linkage.api.entity.RecommentEntity;
import com.aldelin.linkage.api.response.ClueStatisticsResponse;
import com.aldelin.linkage.ui.fragment.MainFragment;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Home dashboard, opening its items, choosing the working area. */
public class HomeJobsTest extends AppTestBase {

    @Test
    public void homeDashboardFillsFromServer() {
        signOut();
        MainActivity main = start(MainActivity.class);
        View home = home(main).getView();
        ListView list = home.findViewById(R.id.ptr_list_view);
        List<String> rolls = Arrays.asList("新华路路灯已修复", "关于开展城乡环境集中整治的通知", "大家觉得新修的广场怎么样？",
                "平台升级公告", "消防通道占用问题已解决");
        // banner, roll texts, weekly selection, statistics and recommends come in separate answers
        waitUntil(() -> recommends(list).getCount() > 0 && !text(home, R.id.tv_choiceTitle).isEmpty()
                && home.findViewById(R.id.clue_layout).getVisibility() == View.VISIBLE
                && rolls.contains(text(home, R.id.vertical_roll_text))
                && home.findViewById(R.id.dots).getVisibility() == View.VISIBLE);

        assertEquals("绥中县", text(home, R.id.tv_org));
        assertEquals("本周精选", text(home, R.id.tv_choiceTitle));
        assertEquals(5, recommends(list).getCount());

        // Expected numbers come from the same ClueApi statistics call for department 211421, not
        // from fixed values, so the check holds whatever the server currently counts.
        ClueStatistics stats = statistics("211421");
        assertEquals(String.valueOf(stats.countyWeekComplete), text(home, R.id.clue_area_week_finish));
        assertEquals(String.valueOf(stats.provinceWeekComplete), text(home, R.id.clue_province_week_finish));
        // The today block must be visible as well as filled, so a layout left hidden with correct
        // text still fails.
        assertEquals(View.VISIBLE, home.findViewById(R.id.clue_area_today_layout).getVisibility());
        assertEquals(String.valueOf(stats.todayAdd), text(home, R.id.clue_area_today_added));
    }

    @Test
    public void homeItemsOpenTheirScreens() {
        signOut();
        MainActivity main = start(MainActivity.class);
        View home = home(main).getView();
        ListView list = home.findViewById(R.id.ptr_list_view);
        waitUntil(() -> recommends(list).getCount() > 0);

        // modules and targets are parallel arrays: tapping entry i of one must open entry i of the
        // other, so both must keep the same length and order.
        int[] modules = {R.id.module_topic, R.id.module_my_clue, R.id.module_propaganda, R.id.module_service,
                R.id.tv_choiceTitle};
        Class<?>[] targets = {TopicActivity.class, CityOnlineActivity.class, NoticeListActivity.class,
                ConvenienceListActivity.class, ChoiceListActivity.class};
        for (int i = 0; i < modules.length; i++) {
            home.findViewById(modules[i]).performClick();
            // asSubclass narrows Class<?> to an Activity subclass so it fits follow, and throws
            // ClassCastException if a target were not an Activity.
            follow(main, targets[i].asSubclass(Activity.class));
        }

        // a notice row opens the notice detail; a clue row first asks for login
        clickRecommend(list, 1);
        // getNextStartedActivity takes the intent off Robolectric's queue, so later checks see
        // only what later taps start.
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), notice.getComponent().getClassName());
        clickRecommend(list, 0);
        // As a guest the clue row shows the please_login toast and then starts LoginActivity,
        // which follow checks.
        assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        follow(main, LoginActivity.class);
    }

    @Test
    public void chooseWorkingAreaByCountyAndHistory() {
        login(USER_MOBILE); // 绥中县
        ScoreRuleActivity rules = start(ScoreRuleActivity.class);
        // ScoreRuleActivity finishes at once and forwards to SelectAreaActivity, as the two checks
        // show.
        assertTrue(rules.isFinishing());
        SelectAreaActivity select = follow(rules, SelectAreaActivity.class);
        // countyCell returns null while the city is collapsed or its rows are not built, so this
        // waits for the user's own city grid to appear.
        waitUntil(() -> countyCell(select, "兴城市") != null);
        assertEquals("绥中县", text(select.getWindow().getDecorView(), R.id.area_name));
        countyCell(select, "兴城市").performClick();
        assertTrue(select.isFinishing());
        // Tapping a county closes the picker and stores it as the app's area; 兴城市 is expected to
        // carry departmentNo 211481.
        assertEquals("211481", App.getInstance().getAreaEntity().departmentNo);

        // another city: its counties load when the city is tapped
        SelectAreaActivity again = start(SelectAreaActivity.class);
        ExpandableListView cities = again.findViewById(R.id.listview);
        // Polling for at least two groups ensures groupOf can find a city other than the user's
        // own.
        waitUntil(() -> cities.getExpandableListAdapter().getGroupCount() > 1);
        // Clicking the group's flat position runs the screen's own group-click handling, which is
        // what loads the counties, unlike a bare expandGroup call.
        cities.performItemClick(null, cities.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(groupOf(cities, "沈阳市"))), 0);
        waitUntil(() -> countyCell(again, "和平区") != null);
        countyCell(again, "和平区").performClick();
        assertEquals("210102", App.getInstance().getAreaEntity().departmentNo);

        // the area chosen before is offered as the first history chip
        SelectAreaActivity third = start(SelectAreaActivity.class);
        TextView chip = (TextView) ((android.view.ViewGroup) third.findViewById(R.id.area_history_group)).getChildAt(0);
        assertEquals("兴城市", chip.getText().toString());
        // A history chip chooses its area directly, finishing the picker without going through the
        // city list.
        chip.performClick();
        assertTrue(third.isFinishing());
        assertEquals("211481", App.getInstance().getAreaEntity().departmentNo);
    }

    /** Lets answers still on their way arrive within this test. */
    @After
    public void letAnswersArrive() {
        settle();
    }

    // ---- helpers ----

    private static MainFragment home(MainActivity main) {
        // The home tab is looked up by its fragment tag; callers call getView on the result right
        // after start, so the tab must already be attached by then.
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MAIN);
    }

    @SuppressWarnings("unchecked")
    private static LazyLoadAdapter<RecommentEntity> recommends(ListView list) {
        // Because the list has header views, its adapter is a HeaderViewListAdapter and the
        // recommend adapter sits inside it; the cast is unchecked and assumes RecommentEntity
        // items.
        return (LazyLoadAdapter<RecommentEntity>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the first recommended row of the given infoType, as the list shows it. */
    private static void clickRecommend(ListView list, int infoType) {
        LazyLoadAdapter<RecommentEntity> adapter = recommends(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).infoType == infoType) {
                // A fresh row is built through getView with no recycled view and its inner
                // listitem view is clicked, since the test expects the click handling there rather
                // than on the list row.
                adapter.getView(i, null, list).findViewById(R.id.listitem).performClick();
                return;
            }
        }
        // Failing loudly here keeps a missing row type from passing silently when the server sends
        // no such item.
        throw new AssertionError("no row of type " + infoType);
    }

    private static ClueStatistics statistics(String departmentNo) {
        // call turns the callback-style ClueApi request into a returned answer.
        ClueStatisticsResponse answer = call(cb -> ClueApi.getBrokeStatistics(null, departmentNo, cb));
        // A failed request fails the test with the server's error message instead of a null
        // pointer on getModule.
        assertTrue(answer.getErrorMessage(), answer.isSuccess());
        return answer.response.getModule();
    }

    private static int groupOf(ExpandableListView list, String cityName) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Groups are matched by orgName, so each group must be an Organization; if names
            // repeat, the first match wins.
            if (cityName.equals(((com.aldelin.linkage.api.entity.Organization)
                    list.getExpandableListAdapter().getGroup(g)).orgName)) {
                return g;
            }
        }
        throw new AssertionError("no city " + cityName);
    }

    /** The county cell of an expanded city, built by the screen's own list adapter; null until shown. */
    private static View countyCell(SelectAreaActivity select, String county) {
        ExpandableListView list = select.findViewById(R.id.listview);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Skipping collapsed groups is what makes this return null until the city's counties
            // are shown.
            if (!list.isGroupExpanded(g)) {
                continue;
            }
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                View row = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
                // Each child row holds up to three county cells, area0 to area2; cells not VISIBLE
                // are skipped so an empty slot never matches.
                for (int id : new int[]{R.id.area0, R.id.area1, R.id.area2}) {
                    View cell = row.findViewById(id);
                    if (cell.getVisibility() == View.VISIBLE
                            && county.equals(text(cell, R.id.area_name))) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }
}
