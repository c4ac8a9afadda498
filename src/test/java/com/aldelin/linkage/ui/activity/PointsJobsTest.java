package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** J1–J9: points, mall and duty, from the Mine tab of MainActivity (ranking by its intent). */
public class PointsJobsTest extends AppTestBase {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 10_000_000L);

    @Test
    public void j1DailySignInAddsTheDailyPointsToTheScore() {
        freshUser("21142101", 0);
        MainActivity main = mine();
        TextView sign = main.findViewById(R.id.user_sign);
        TextView score = main.findViewById(R.id.user_score);
        animateUntil(() -> "0".equals(score.getText().toString()));
        assertEquals(main.getString(R.string.user_not_sign), sign.getText().toString());

        sign.performClick();
        animateUntil(() -> "2".equals(score.getText().toString()));
        assertEquals(main.getString(R.string.user_sign), sign.getText().toString());
    }

    @Test
    public void j2MallShowsScoreAndGoodsAndOpensOnlyAffordableOnes() {
        freshUser("21142101", 25);
        ScoreMallListActivity mall = mall();
        assertEquals("25 积分", ((TextView) mall.findViewById(R.id.tv_my_score)).getText().toString());
        ListView goods = mall.findViewById(R.id.list_view);

        clickGoods(goods, "景区门票"); // 50 points
        Intent next = shadowOf(mall).getNextStartedActivity();
        assertTrue(String.valueOf(next), next == null || next.getComponent() == null); // at most a permission request
        clickGoods(goods, "定制水杯"); // 20 points
        ScoreMallDetailActivity detail = follow(mall, ScoreMallDetailActivity.class);
        assertEquals("20积分", text(detail.getWindow().getDecorView(), R.id.tv_integral));
    }

    @Test
    public void j3RedeemGoodsTakesThePointsAndShowsTheSuccessScreen() {
        freshUser("21142101", 45);
        ScoreMallPurchaseDetailActivity purchase = purchase(mall(), "定制水杯");
        purchase.findViewById(R.id.iv_plus).performClick();
        assertEquals("40积分", text(purchase.getWindow().getDecorView(), R.id.tv_all_integral));
        purchase.findViewById(R.id.bt_ok).performClick();
        animateUntil(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());

        ExchangeSuccessActivity done = follow(purchase, ExchangeSuccessActivity.class);
        View screen = done.getWindow().getDecorView();
        assertEquals("定制水杯", text(screen, R.id.name));
        assertEquals("2", text(screen, R.id.count));
        assertEquals("40", text(screen, R.id.point));
        assertEquals("5 积分", ((TextView) mall().findViewById(R.id.tv_my_score)).getText().toString());
    }

    @Test
    public void j4RedeemWithRealNameStoresNameAndIdCard() {
        freshUser("21142101", 55);
        ScoreMallListActivity mall = mall();
        clickGoods(mall.findViewById(R.id.list_view), "景区门票");
        ScoreMallPurchaseDetailActivity purchase = follow(mall, ScoreMallPurchaseDetailActivity.class);
        animateUntil(() -> true); // its goods configuration arrives
        purchase.findViewById(R.id.bt_ok).performClick();
        IdInformationActivity id = follow(purchase, IdInformationActivity.class);

        ((EditText) id.findViewById(R.id.tv_name)).setText("张小明");
        ((EditText) id.findViewById(R.id.tv_idCard)).setText("21142119900307123x");
        id.findViewById(R.id.tv_submit).performClick();
        animateUntil(() -> shadowOf(id).peekNextStartedActivity() != null);
        ScoreMallSuccessActivity done = follow(id, ScoreMallSuccessActivity.class);
        assertEquals("取货验证码已经发送至您的手机", text(done.getWindow().getDecorView(), R.id.tv_type));
        assertEquals("张小明", user().getName());
        assertEquals("21142119900307123X", user().getIdentityCard());
    }

    @Test
    public void j5ExchangeRecordsShowTheRecordAndItsPickupCode() {
        freshUser("21142101", 20);
        String code = redeemCupAndReadCode();
        assertTrue(code, code.matches("\\d+"));
    }

    @Test
    public void j6PointRulesOfTheAreaAreShown() {
        freshUser("21142101", 0);
        ScoreMallListActivity mall = mall();
        mall.getActionBarHost().getRightView().getChildAt(0).performClick();
        ScoreRuleActivity rules = follow(mall, ScoreRuleActivity.class);
        WebView page = rules.findViewById(R.id.tv_msg);
        animateUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("连续签到7天额外得5积分"));
    }

    @Test
    public void j7RankingOfTheAreaAndOfTheUsersOwnCounty() {
        freshUser("21148101", 15); // 兴城镇, 兴城市
        String nick = user().getNickName();
        home();
        RankListActivity area = start(RankListActivity.class); // 绥中县, the working area
        ListView areaList = listIn(area);
        animateUntil(() -> rows(areaList) > 0 && text(area.getWindow().getDecorView(), R.id.me_fen).equals("15积分"));
        assertEquals("", text(area.findViewById(R.id.line_me), R.id.fen)); // not ranked in 绥中县

        area.findViewById(R.id.line_me).performClick();
        AreaRankListActivity own = follow(area, AreaRankListActivity.class);
        ListView ownList = listIn(own);
        animateUntil(() -> rowOf(ownList, nick) >= 0 && !text(own.findViewById(R.id.line_me), R.id.fen).isEmpty());
        int row = rowOf(ownList, nick);
        assertEquals("No." + (row + 1), text(own.findViewById(R.id.line_me), R.id.fen));
        assertEquals("15积分", text(row(ownList, row), R.id.me_fen));
    }

    @Test
    public void j8MerchantWritesOffTheScannedCode() throws Exception {
        String redeemer = freshUser("21142101", 20);
        String code = redeemCupAndReadCode();
        // the scanner reads the code's QR image
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        assertEquals(code, CaptureActivity.decode(nv21(qr), 200, 200));

        login(MODERATOR_MOBILE);
        MainActivity main = mine();
        main.findViewById(R.id.write_off).performClick();
        WriteOffActivity writeOff = follow(main, WriteOffActivity.class);
        writeOff.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(writeOff).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(writeOff).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, code));
        animateUntil(() -> "核销成功：定制水杯".equals(ShadowToast.getTextOfLatestToast()));

        ListView goods = listIn(writeOff);
        animateUntil(() -> rows(goods) > 0);
        clickGoods(goods, "定制水杯");
        WriteOffRecordActivity records = follow(writeOff, WriteOffRecordActivity.class);
        ListView accepted = listIn(records);
        animateUntil(() -> rows(accepted) > 0);
        boolean found = false;
        for (int i = 0; i < rows(accepted); i++) {
            found |= text(row(accepted, i), R.id.phone).equals(redeemer);
        }
        assertTrue(found);
    }

    @Test
    public void j9CertifiedUserChecksInWithThePosition() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.33);
        here.setLongitude(120.34);
        shadowOf((LocationManager) App.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        login(USER_MOBILE); // 张三, certified
        MainActivity main = mine();
        main.findViewById(R.id.user_sign_authentication).performClick();
        UserSignInActivity checkIn = follow(main, UserSignInActivity.class);
        animateUntil(() -> true);

        checkIn.getActionBarHost().getRightView().getChildAt(0).performClick();
        animateUntil(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView history = listIn(checkIn);
        animateUntil(() -> rows(history) > 0);
        assertTrue(text(row(history, 0), R.id.signAddr).startsWith("40.33"));
    }

    // ---- the app's own steps ----

    /**
     * Registers a fresh user of the given street through ClueApi as RegisterActivity does (SMS code,
     * then the account), saves it as the logged-in user, and has the back office award points.
     */
    private static String freshUser(String street, int points) {
        String mobile = "1370" + String.format("%07d", SEQ.incrementAndGet() % 10_000_000L);
        boolean[] sent = {false};
        ClueApi.requestSmsCode(null, CryptoUtil.encrypt(mobile), true, "127.0.0.1", new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse result) {
                assertTrue(result.getErrorMessage(), result.isSuccess());
                sent[0] = true;
            }
        });
        waitUntil(() -> sent[0]);
        boolean[] done = {false};
        ClueApi.register(null, mobile, server.lastSmsCode(mobile), null, street, StringUtil.md5(PASSWORD), "男",
                new GatewayCallback<UserBasicInfoResponse>() {
                    @Override
                    public void handleResponse(UserBasicInfoResponse result) {
                        assertTrue(result.getErrorMessage(), result.isSuccess());
                        user().saveUser(result.response.getModule());
                        done[0] = true;
                    }
                });
        waitUntil(() -> done[0]);
        if (points > 0) {
            admin("/admin/points?mobile=" + mobile + "&points=" + points);
        }
        return mobile;
    }

    private static String admin(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(body, body.contains("\"success\":true,\"errorCode\""));
                return body;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static MainActivity home() {
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> !TextUtils.isEmpty(App.getInstance().getAreaEntity().departmentNo));
        return main;
    }

    /** MainActivity on the Mine tab. */
    private static MainActivity mine() {
        MainActivity main = home();
        main.findViewById(R.id.tab_personal).performClick();
        return main;
    }

    /** Mine ▸ score mall, with the score and the goods loaded. */
    private static ScoreMallListActivity mall() {
        MainActivity main = mine();
        main.findViewById(R.id.score_mall).performClick();
        ScoreMallListActivity mall = follow(main, ScoreMallListActivity.class);
        ListView goods = mall.findViewById(R.id.list_view);
        TextView score = mall.findViewById(R.id.tv_my_score);
        animateUntil(() -> rows(goods) >= 3 && score.getText().toString().endsWith("积分"));
        return mall;
    }

    /** Mall ▸ goods ▸ "exchange" for goods (commodityType 0). */
    private static ScoreMallPurchaseDetailActivity purchase(ScoreMallListActivity mall, String name) {
        clickGoods(mall.findViewById(R.id.list_view), name);
        ScoreMallDetailActivity detail = follow(mall, ScoreMallDetailActivity.class);
        detail.findViewById(R.id.iv_ok).performClick();
        ScoreMallPurchaseDetailActivity purchase = follow(detail, ScoreMallPurchaseDetailActivity.class);
        animateUntil(() -> true); // its goods configuration arrives
        return purchase;
    }

    /** Redeems one cup and reads its pickup code from the exchange record's "look QR" dialog. */
    private static String redeemCupAndReadCode() {
        ScoreMallPurchaseDetailActivity purchase = purchase(mall(), "定制水杯");
        purchase.findViewById(R.id.bt_ok).performClick();
        animateUntil(() -> shadowOf(purchase).peekNextStartedActivity() != null);

        ScoreMallListActivity mall = mall();
        mall.findViewById(R.id.lin_exchange_record).performClick();
        ScoreMallRecordListActivity records = follow(mall, ScoreMallRecordListActivity.class);
        ListView list = listIn(records);
        animateUntil(() -> rows(list) == 1);
        View row = row(list, 0);
        assertEquals("定制水杯", text(row, R.id.record_name));
        assertEquals(records.getString(R.string.record_state_success), text(row, R.id.record_state));
        assertEquals("X1", text(row, R.id.record_number));
        row.findViewById(R.id.look_qcode).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        return ((TextView) qr.findViewById(R.id.tv_qRCode)).getText().toString();
    }

    /** An NV21 camera frame of the matrix: black modules dark, the rest light, chroma neutral. */
    private static byte[] nv21(BitMatrix m) {
        int w = m.getWidth(), h = m.getHeight();
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                yuv[y * w + x] = (byte) (m.get(x, y) ? 16 : 235);
            }
        }
        java.util.Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        return yuv;
    }

    // ---- looking at screens ----

    /**
     * Runs the main looper a task at a time while its clock moves on 10 ms a task, as frames do:
     * the pull-to-refresh header's scroller reposts itself until its time is up, so plain idling
     * never ends. Goes on for 2 s of clock after the condition holds, so the header has closed.
     */
    private static void animateUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        int after = 200;
        while (after > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (condition.getAsBoolean()) {
                after--;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void clickGoods(ListView list, String name) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof CommodityConfig && name.equals(((CommodityConfig) item).commodityName)) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError("no goods " + name);
    }

    private static ListView listIn(Activity a) {
        return ((PtrLazyListView) a.findViewById(R.id.ptr_lazy_list_view)).getLazyLoadListView();
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < rows(list); i++) {
            if (name.equals(text(row(list, i), R.id.name))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
