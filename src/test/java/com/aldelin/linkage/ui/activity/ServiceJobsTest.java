/*
 * Drives the convenience services through Robolectric against the shared stub server: the service
 * grid on Home, the guide and safety-knowledge lists with their detail pages, and the phone
 * directory with dialling and search. Each flow taps a view, then follows the started activity or
 * inspects the intent it produced. The list pages are first opened while the server is stopped, so
 * their retry path runs, and the server is restarted on the same port with the seed data before
 * the retry is tapped. Location providers and storage permissions are set through shadows before
 * the screens that read them.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.stubserver.StubServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Convenience services, reached from the Home tab (the phone directory by its intent). */
public class ServiceJobsTest extends AppTestBase {

    @Test
    public void convenienceGridOpensTheServicePageAndTheNearbySearch() {
        // The second value of this fix later appears as nb_x and the first as nb_y in the map
        // search URL.
        setFix(40.33, 120.34);
        MainActivity main = home();
        main.findViewById(R.id.module_service).performClick();
        ConvenienceListActivity services = follow(main, ConvenienceListActivity.class);
        RecyclerView grid = services.findViewById(R.id.id_recyclerview);
        // Four grid cells are expected once the service list loads; cell 2 is the guide link and
        // cell 3 the nearby search.
        animateUntil(() -> grid.getChildCount() == 4);

        View item = grid.getChildAt(2);
        assertEquals("办事指南", text(item, R.id.name));
        item.findViewById(R.id.rl_convenience).performClick();
        Intent page = shadowOf(services).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The guide opens in the app's browser on the server's info page, so the expected URL is
        // built on the stub server's base URL.
        assertEquals(server.baseUrl() + "/share/info/201", page.getStringExtra("url"));

        // The nearby item: with location off only a toast; with it on, a map search around the fix.
        View nearby = grid.getChildAt(3);
        assertEquals("公共厕所", text(nearby, R.id.name));
        LocationManager locations = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off, so location counts as off and the tap only shows the
        // toast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        nearby.findViewById(R.id.rl_convenience).performClick();
        assertEquals("定位服务当前可能尚未打开，请设置打开！", ShadowToast.getTextOfLatestToast());
        // Drains every started intent; each must have no component, since the only one expected is
        // Home's permission request, not the map.
        for (Intent next; (next = shadowOf(services).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent()); // only Home's permission request
        }

        // With GPS alone turned back on the tap goes through, and the search URL carries the term
        // as wd and the fix as nb_x 120.34 and nb_y 40.33.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        nearby.findViewById(R.id.rl_convenience).performClick();
        String search = shadowOf(services).getNextStartedActivity().getStringExtra("url");
        assertTrue(search, search.contains("wd=公共厕所&") && search.contains("&nb_x=120.34&nb_y=40.33&"));
    }

    @Test
    public void serviceGuideShowsItsBodyAndOpensItsDownloadedFile() throws Exception {
        // Storage permissions are granted up front so opening the file is not held up by a
        // permission request.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forgetFileProviderRoots();
        ConvenienceListActivity services = convenience();
        // Opened through the failed-then-retried path; two guides are expected once the retry
        // loads.
        ListView list = openThenRetry(services, R.id.guide);
        animateUntil(() -> rows(list) == 2);
        assertEquals("居住证办理指南", text(row(list, 0), R.id.title));

        click(list, 0);
        animateUntil(() -> shadowOf(services).peekNextStartedActivity() != null);
        GuideDetailActivity detail = follow(services, GuideDetailActivity.class);
        assertEquals("居住证办理指南", text(detail.getWindow().getDecorView(), R.id.tv_title));
        // The body is loaded as data into a WebView, so the check reads the last loaded data
        // rather than any view text.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.tv_msg)).getLastLoadDataWithBaseURL().data.contains("租房合同"));

        ListView files = detail.findViewById(R.id.list_view);
        // getView with no recycled view builds the row straight from the adapter, independent of
        // what the list has laid out.
        assertEquals("居住证申请表.txt", text(files.getAdapter().getView(0, null, files), R.id.file_name));
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // The tap shows a cancelable dialog; the test then waits until an activity is started.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        animateUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The chooser wraps the real ACTION_VIEW intent in EXTRA_INTENT; its URI ends in the
        // stored file name, not the displayed one.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("guideFiles/guide-form.txt"));
    }

    @Test
    public void safetyKnowledgeListOpensItsDetail() throws Exception {
        ConvenienceListActivity services = convenience();
        ListView list = openThenRetry(services, R.id.safe_page);
        animateUntil(() -> rows(list) == 2);
        assertEquals("家庭用电安全常识", text(row(list, 0), R.id.title));

        // Row 1 is chosen so the detail title proves the tapped row, not the first, was passed
        // along.
        click(list, 1);
        animateUntil(() -> shadowOf(services).peekNextStartedActivity() != null);
        SafeDetailActivity detail = follow(services, SafeDetailActivity.class);
        assertEquals("冬季防火须知", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.tv_msg)).getLastLoadDataWithBaseURL().data.contains("取暖设备"));
    }

    @Test
    public void phoneDirectoryGroupsNumbersCallsOneAndSearches() {
        // Home is opened first, then the directory is started straight from its intent.
        home();
        TelActivity tel = start(TelActivity.class);
        ExpandableListView groups = tel.findViewById(R.id.ptr_list_view);
        animateUntil(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("紧急求助", text(groups.getExpandableListAdapter().getGroupView(0, false, null, groups), R.id.expandable_text));
        assertEquals("便民服务", text(groups.getExpandableListAdapter().getGroupView(1, false, null, groups), R.id.expandable_text));

        // A child has a flat list position only while its group is expanded, so the group opens
        // before the position is computed.
        groups.expandGroup(1);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        groups.performItemClick(groups.getExpandableListAdapter().getChildView(1, 0, false, null, groups), flat, 0);
        // The tap raises a sheet whose reply_comment view shows the number; tapping that view
        // dials with ACTION_CALL.
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView call = sheet.findViewById(R.id.reply_comment);
        assertEquals("0429-6612345", call.getText().toString());
        call.performClick();
        Intent dial = shadowOf(tel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0429-6612345", dial.getDataString());

        // The first child of the action bar's right view opens the search page.
        tel.getActionBarHost().getRightView().getChildAt(0).performClick();
        SearchPhoneActivity search = follow(tel, SearchPhoneActivity.class);
        ListView found = listIn(search.getWindow().getDecorView());
        ((EditText) search.findViewById(R.id.seach_edit)).setText("自来水");
        search.findViewById(R.id.right_btn).performClick();
        // Waits until the search returns one row whose phone field holds the company name.
        animateUntil(() -> rows(found) == 1 && "绥中县自来水公司".equals(text(row(found, 0), R.id.phone)));
    }

    /** Opens a list page while the server is down, where it offers a retry, and retries once it is back. */
    private static ListView openThenRetry(ConvenienceListActivity services, int page) throws Exception {
        // The port is kept so the restarted server answers on the same base URL the app already
        // uses.
        int port = server.port();
        server.stop();
        TextView retry;
        try {
            services.findViewById(page).performClick();
            animateUntil(() -> services.findViewById(R.id.ptr_lazy_list_view) != null);
            // The retry tip lives in the list's empty view, shown after the request fails.
            retry = listIn(services).getEmptyView().findViewById(R.id.tv_tip);
            animateUntil(() -> "请求失败，点击重试".equals(retry.getText().toString()));
        } finally {
            // Restarted in finally so later tests still have a server if waiting for the tip
            // fails; the seed file resets the stub data.
            server = StubServer.start(port, Paths.get("stubs/server/seed.json"));
        }
        // Tapped only after the restart, so this reload is the request that succeeds.
        retry.performClick();
        return listIn(services);
    }

    private static ConvenienceListActivity convenience() {
        // Same route as the grid test: the service module on Home, then the started
        // ConvenienceListActivity.
        MainActivity main = home();
        main.findViewById(R.id.module_service).performClick();
        return follow(main, ConvenienceListActivity.class);
    }
}
