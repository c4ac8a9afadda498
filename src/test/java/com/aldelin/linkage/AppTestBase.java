package com.aldelin.linkage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.entity.HisFeedBackVo;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.GatewayResult;
import com.aldelin.linkage.api.response.HisFeedBackPageResponse;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.ui.activity.ActionBarActivity;
import com.aldelin.linkage.ui.activity.MainActivity;
import com.aldelin.linkage.ui.activity.ScoreMallDetailActivity;
import com.aldelin.linkage.ui.activity.ScoreMallListActivity;
import com.aldelin.linkage.ui.activity.ScoreMallPurchaseDetailActivity;
import com.aldelin.linkage.ui.fragment.PersonalFragment;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the app under Robolectric against the replacement server (stubs/server), started once on a
 * free local port; ClueApi reads the server setting once per process, so one server serves all.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** A seeded user (password 123456) of 绥中县, and one with moderator and write-off rights. */
    protected static final String USER_MOBILE = "13800000000";
    protected static final String MODERATOR_MOBILE = "13800000001";
    protected static final String PASSWORD = "123456";

    /**
     * Seeded from the clock so separate runs use different numbers: a seed of 12345678 gives
     * "13712345679" first. The seeded users above start with 138, so these numbers never match
     * them.
     */
    private static final AtomicLong NEXT_MOBILE = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /**
     * Static, so the server the first test starts serves every later test in the process.
     */
    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            // Port 0: the server takes a free local port.
            server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        }
        // All three server settings point at the one stub server. commit() writes synchronously,
        // so the settings are stored before the test's first call.
        App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE).edit()
                .putString("serer_name", server.baseUrl())
                .putString("serer_name_center", server.baseUrl())
                .putString("serer_name_store", server.baseUrl())
                .commit();
    }

    protected static User user() {
        return App.getInstance().getUser();
    }

    // ---- waiting for the main looper ----

    /** Runs the main looper until the condition holds (answers come back on the main thread). */
    protected static void waitUntil(BooleanSupplier condition) {
        // A limit of 15 s of real time, not of the shadow clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is already posted; the sleep gives background threads time to post their
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending answers arrive: waits until nothing more is posted for a short while. */
    protected static void settle() {
        // Ends after 15 rounds in a row (about 300 ms) with nothing waiting at the start of the
        // round; any posted task resets the count.
        for (int quiet = 0; quiet < 15; ) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper a task at a time while its clock moves on 10 ms a task, as frames do:
     * the pull-to-refresh header's scroller reposts itself until its time is up, so plain idling
     * never ends. Goes on for 2 s of clock after the condition holds, so the header has closed.
     */
    protected static void animateUntil(BooleanSupplier condition) {
        animateUntil(condition, 200);
    }

    /** As {@link #animateUntil(BooleanSupplier)}, for framesAfter frames after the condition holds (0: stops when it holds). */
    protected static void animateUntil(BooleanSupplier condition, int framesAfter) {
        long end = System.currentTimeMillis() + 15000;
        int after = framesAfter;
        // With framesAfter 0 the loop ends as soon as the condition holds. Otherwise one frame is
        // counted off for each frame in which it holds, so it need not hold throughout. If it
        // never holds, the 15 s limit fails the test.
        while (framesAfter == 0 ? !condition.getAsBoolean() : after > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (framesAfter > 0 && condition.getAsBoolean()) {
                after--;
            }
            // The clock moves before the task runs, so the scroller's delayed reposts become due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (!looper.isIdle()) {
                // One task per frame, so each repost sees the clock 10 ms further on.
                looper.runOneTask();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- the app's own calls (ClueApi) ----

    /** Runs one ClueApi call and waits for its answer. */
    protected static <T extends GatewayResult> T call(Consumer<GatewayCallback<T>> api) {
        // Holds the answer for the wait below; a null answer never ends the wait.
        final Object[] out = {null};
        api.accept(new GatewayCallback<T>() {
            @Override
            public void handleResponse(T result) {
                // Keeps GatewayCallback's own handling before the answer is recorded.
                super.handleResponse(result);
                out[0] = result;
            }
        });
        waitUntil(() -> out[0] != null);
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    /** Logs in through the app's own ClueApi and User, as LoginActivity does. */
    protected static void login(String mobile) {
        final boolean[] done = {false};
        // The password goes as the MD5 hex of its UTF-8 text, as md5(PASSWORD) gives it.
        ClueApi.login(null, mobile, StringUtil.md5(PASSWORD), new GatewayCallback<UserBasicInfoResponse>() {
            @Override
            public void handleResponse(UserBasicInfoResponse result) {
                super.handleResponse(result);
                assertTrue(result.getErrorMessage(), result.isSuccess());
                // Stored in the app's User, so later calls and screens run as this user.
                user().saveUser(result.response.getModule());
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    /** Whether the server accepts this mobile and password (through ClueApi; the logged-in user stays as it is). */
    protected static boolean loginWorks(String mobile, String password) {
        // Unlike login(), nothing is saved, so a refused password leaves the current login as it
        // is.
        UserBasicInfoResponse answer = call(cb -> ClueApi.login(null, mobile, StringUtil.md5(password), cb));
        return answer.isSuccess();
    }

    /** The logged-in user as the server stores it. */
    protected static UserBasicInfo serverUser() {
        UserBasicInfoResponse answer = call(cb -> ClueApi.getUserById(null, user().getId(), cb));
        assertTrue(answer.getErrorMessage(), answer.isSuccess());
        return answer.response.getModule();
    }

    /** The feedback of this mobile as the server lists it (first page). */
    protected static ArrayList<HisFeedBackVo> feedbacks(String mobile) {
        HisFeedBackPageResponse answer = call(cb -> ClueApi.loadFeedbackList(null, mobile, 1, 10, cb));
        assertTrue(answer.getErrorMessage(), answer.isSuccess());
        return new ArrayList<>(answer.response.getModule().rows);
    }

    // ---- accounts ----

    /** A mobile number no user of this run has. */
    protected static String nextMobile() {
        // The modulo keeps eight digits: after 99999999 comes "13700000000".
        return String.format("137%08d", NEXT_MOBILE.incrementAndGet() % 100_000_000L);
    }

    /** Logs the app's user out, if one is logged in. */
    protected static void signOut() {
        if (user().isLogin()) {
            user().logout();
        }
    }

    /**
     * Registers a new user through ClueApi as RegisterActivity does (SMS code from the server, then
     * the account) and returns it; signs out first and leaves nobody logged in.
     */
    protected static UserBasicInfo registerUser(String inviteCode, String departmentNo) {
        signOut();
        String mobile = nextMobile();
        // The SMS request takes the mobile encrypted and register takes it plain; the code is read
        // back from the stub server.
        BooleanResponse sent = call(cb -> ClueApi.requestSmsCode(null, CryptoUtil.encrypt(mobile), true, "127.0.0.1", cb));
        assertTrue(sent.getErrorMessage(), sent.isSuccess());
        UserBasicInfoResponse made = call(cb -> ClueApi.register(null, mobile, server.lastSmsCode(mobile), inviteCode,
                departmentNo, StringUtil.md5(PASSWORD), "男", cb));
        assertTrue(made.getErrorMessage(), made.isSuccess());
        return made.response.getModule();
    }

    /** Registers a new user of the given street/county (no invite code) and keeps it logged in. */
    protected static UserBasicInfo registerFreshUser(String departmentNo) {
        UserBasicInfo made = registerUser(null, departmentNo);
        user().saveUser(made);
        return made;
    }

    /** As {@link #registerFreshUser(String)}, then the back office awards the points (if any). */
    protected static UserBasicInfo registerFreshUserWithPoints(String departmentNo, int points) {
        UserBasicInfo made = registerFreshUser(departmentNo);
        if (points > 0) {
            // The points come from the back office, not through the app, and only when positive.
            admin("/admin/points?mobile=" + made.mobile + "&points=" + points);
        }
        return made;
    }

    // ---- the replacement server's back office and the device ----

    /** Calls a back-office hook of the replacement server (not part of the app), checks its success, returns the answer. */
    protected static String admin(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
            // POST with no body; all arguments travel in the query.
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Matches the raw text, so the answer must carry "success":true directly before
                // "errorCode". A non-2xx status makes getInputStream throw, which fails the test.
                assertTrue(body, body.contains("\"success\":true,\"errorCode\""));
                return body;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the device's GPS fix through Android's LocationManager and grants the location permissions. */
    protected static void setFix(double lat, double lon) {
        // The permissions are granted first, so a permission check passes when the fix is read.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * FileProvider keeps the roots it read per process, while each Robolectric test has its own
     * directories: the roots of an earlier test would not contain this test's files.
     */
    protected static void forgetFileProviderRoots() {
        try {
            // sCache is a private field of FileProvider; if it cannot be found or read, the test
            // fails with an AssertionError.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- screens ----

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(App.getInstance(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the Activity through create, start, resume and visible, so it is ready to
        // be tapped.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Starts the Activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the Intent off the queue, so each start can be followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName(), next != null
                && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()));
        return start(type, next);
    }

    /** Runs onPause/onResume of a screen that the one started on top of it returned to. */
    protected static void resume(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Only pause and resume run; stop and restart do not.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Types the text into the screen's field with this id. */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the screen's action-bar button (save, send, publish). */
    protected static void save(ActionBarActivity activity) {
        // The button is the first child of the bar's right view.
        activity.getActionBarHost().getRightView().getChildAt(0).performClick();
    }

    /** Types on InputIdNumActivity's own keyboard, then presses its confirm key. */
    protected static void typeOnKeyboard(String digits) {
        // Settles first so the keyboard's popup is showing; keys are found by tags equal to their
        // labels.
        settle();
        View keyboard = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        for (char c : digits.toCharArray()) {
            keyboard.findViewWithTag(String.valueOf(c)).performClick();
        }
        keyboard.findViewWithTag("确定").performClick();
    }

    /** Home of the app: MainActivity, whose Home tab sets the working area (绥中县). */
    protected static MainActivity home() {
        MainActivity main = start(MainActivity.class);
        // The working area comes with an answer, so the screen is returned only once its
        // departmentNo has arrived.
        waitUntil(() -> !TextUtils.isEmpty(App.getInstance().getAreaEntity().departmentNo));
        return main;
    }

    /** MainActivity on the Mine tab. */
    protected static MainActivity mine() {
        MainActivity main = home();
        main.findViewById(R.id.tab_personal).performClick();
        return main;
    }

    /** The Mine tab's fragment of MainActivity. */
    protected static PersonalFragment mineFragment(MainActivity main) {
        return (PersonalFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_PERSONAL);
    }

    /** Mine ▸ score mall, with the score and the goods loaded. */
    protected static ScoreMallListActivity mall() {
        MainActivity main = mine();
        main.findViewById(R.id.score_mall).performClick();
        ScoreMallListActivity mall = follow(main, ScoreMallListActivity.class);
        ListView goods = mall.findViewById(R.id.list_view);
        TextView score = mall.findViewById(R.id.tv_my_score);
        // Uses animateUntil because of the pull-to-refresh header. The mall is ready once three
        // goods rows show and the score text ends with "积分".
        animateUntil(() -> rows(goods) >= 3 && score.getText().toString().endsWith("积分"));
        return mall;
    }

    /** Mall ▸ goods ▸ "exchange" for goods (commodityType 0). */
    protected static ScoreMallPurchaseDetailActivity purchase(ScoreMallListActivity mall, String name) {
        clickGoods(mall.findViewById(R.id.list_view), name);
        ScoreMallDetailActivity detail = follow(mall, ScoreMallDetailActivity.class);
        detail.findViewById(R.id.iv_ok).performClick();
        ScoreMallPurchaseDetailActivity purchase = follow(detail, ScoreMallPurchaseDetailActivity.class);
        // A condition that always holds: 200 frames, 2 s of clock.
        animateUntil(() -> true); // its goods configuration arrives
        return purchase;
    }

    /** Taps the row of the goods with this name in the mall's list. */
    protected static void clickGoods(ListView list, String name) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof CommodityConfig && name.equals(((CommodityConfig) item).commodityName)) {
                // performItemClick needs a row view; one is built from the adapter, not taken from
                // the screen.
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError("no goods " + name);
    }

    // ---- lists and texts ----

    /** The list view of the paged list (PtrLazyListView) under root. */
    protected static ListView listIn(View root) {
        return ((PtrLazyListView) root.findViewById(R.id.ptr_lazy_list_view)).getLazyLoadListView();
    }

    /** The list view of the screen's paged list. */
    protected static ListView listIn(Activity screen) {
        return listIn(screen.getWindow().getDecorView());
    }

    /** The list's rows, without its header and footer views. */
    protected static int rows(ListView list) {
        // A list without an adapter has no rows.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Row i (header views not counted), as the list's adapter builds it. */
    protected static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row, not the one on screen.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** Taps row i (header views not counted). */
    protected static void click(ListView list, int i) {
        int position = i + list.getHeaderViewsCount();
        // The item id is looked up with the header views counted.
        list.performItemClick(row(list, i), position, list.getItemIdAtPosition(position));
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
