package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.entity.CommodityVo;
import com.aldelin.linkage.api.entity.MobileUpdate;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommodityVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

import org.junit.Test;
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

/** The rules the points jobs rest on: redemption checks, daily sign-in, update type, real-name checks. */
public class PointsChecksTest extends AppTestBase {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 10_000_000L);

    @Test
    public void redemptionIsRefusedWhenPointsOrStockFallShort() {
        freshUser(30);
        ScoreMallPurchaseDetailActivity purchase = purchaseCup();
        purchase.findViewById(R.id.iv_plus).performClick(); // 2 cups, 40 points
        purchase.findViewById(R.id.bt_ok).performClick();
        assertEquals("对不起，您的积分不足！", ShadowToast.getTextOfLatestToast());

        admin("/admin/points?mobile=" + user().getMobile() + "&points=20");
        ScoreMallListActivity mall = mall();
        long stock = goods(mall.findViewById(R.id.list_view), "定制水杯").remnantInventory;
        admin("/admin/stock?id=1&stock=1");
        try {
            purchase = purchaseCup(); // 50 points, one cup left
            purchase.findViewById(R.id.iv_plus).performClick();
            purchase.findViewById(R.id.bt_ok).performClick();
            assertEquals("对不起，商品库存不足！", ShadowToast.getTextOfLatestToast());
        } finally {
            admin("/admin/stock?id=1&stock=" + stock);
        }
        animateUntil(() -> true);
        Intent next = shadowOf(purchase).getNextStartedActivity();
        assertTrue(String.valueOf(next), next == null || next.getComponent() == null); // nothing redeemed
    }

    @Test
    public void signInCountsOncePerDay() {
        freshUser(0);
        MainActivity main = mine();
        TextView sign = main.findViewById(R.id.user_sign);
        TextView score = main.findViewById(R.id.user_score);
        animateUntil(() -> "0".equals(score.getText().toString()));
        sign.performClick();
        animateUntil(() -> "2".equals(score.getText().toString()));

        // the next launch knows today's sign-in; tapping again earns nothing
        MainActivity again = mine();
        TextView signAgain = again.findViewById(R.id.user_sign);
        TextView scoreAgain = again.findViewById(R.id.user_score);
        animateUntil(() -> "2".equals(scoreAgain.getText().toString())
                && again.getString(R.string.user_sign).equals(signAgain.getText().toString()));
        signAgain.performClick();
        animateUntil(() -> true);
        assertEquals("2", scoreAgain.getText().toString());
        assertEquals("2积分", text(mall().getWindow().getDecorView(), R.id.tv_my_score).replace(" ", ""));
    }

    @Test
    public void updateTypeFromTheVersionRecord() {
        // this app: versionCode 1, versionName "1.0"
        assertEquals(MobileUpdate.NOUPDATE, update("1.0", "1").getUpdateType());
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("1.0", "30").getUpdateType());
        assertEquals(MobileUpdate.MANDATORYUPDATE, update("1.0", "31").getUpdateType());
        // without a newer build the version names decide
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("1.1", "1").getUpdateType());
        assertEquals(MobileUpdate.MANDATORYUPDATE, update("4.0", "").getUpdateType());
    }

    @Test
    public void realNameFormChecksTheNameAndTheIdCardBeforeSending() {
        freshUser(0);
        CommodityVo ticket = goodsConfig(3);
        IdInformationActivity form = start(IdInformationActivity.class, IdInformationActivity.getIntent(App.getInstance(), ticket, ""));
        EditText name = form.findViewById(R.id.tv_name);
        EditText idCard = form.findViewById(R.id.tv_idCard);

        name.setText("Tom");
        idCard.setText("21142119900307123X");
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals(form.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());

        name.setText("张小明");
        idCard.setText("211421199003071234"); // wrong check character
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals("身份证号码校验位错误，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());

        idCard.setText("21142129900307123X"); // born in 2990
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals("身份证号码中的出生日期无效", ShadowToast.getTextOfLatestToast());
        animateUntil(() -> true);
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        assertEquals(null, user().getIdentityCard());
    }

    // ---- helpers ----

    private static MobileUpdate update(String version, String build) {
        MobileUpdate update = new MobileUpdate();
        update.version = version;
        update.build = build;
        return update;
    }

    /** Registers a fresh user of 绥中镇 through ClueApi as RegisterActivity does and awards points. */
    private static void freshUser(int points) {
        String mobile = "1371" + String.format("%07d", SEQ.incrementAndGet() % 10_000_000L);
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
        ClueApi.register(null, mobile, server.lastSmsCode(mobile), null, "21142101", StringUtil.md5(PASSWORD), "男",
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
    }

    private static void admin(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(body, body.contains("\"success\":true,\"errorCode\""));
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The goods configuration, as ScoreMallPurchaseDetailActivity fetches it. */
    private static CommodityVo goodsConfig(long id) {
        CommodityVo[] vo = {null};
        ClueApi.getGoodsConfig(null, id, new GatewayCallback<CommodityVoResponse>() {
            @Override
            public void handleResponse(CommodityVoResponse result) {
                vo[0] = result.response.getModule();
            }
        });
        waitUntil(() -> vo[0] != null);
        return vo[0];
    }

    private static MainActivity mine() {
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> !TextUtils.isEmpty(App.getInstance().getAreaEntity().departmentNo));
        main.findViewById(R.id.tab_personal).performClick();
        return main;
    }

    private static ScoreMallListActivity mall() {
        MainActivity main = mine();
        main.findViewById(R.id.score_mall).performClick();
        ScoreMallListActivity mall = follow(main, ScoreMallListActivity.class);
        ListView goods = mall.findViewById(R.id.list_view);
        TextView score = mall.findViewById(R.id.tv_my_score);
        animateUntil(() -> goods.getCount() > 3 && score.getText().toString().endsWith("积分"));
        return mall;
    }

    /** Mine ▸ score mall ▸ 定制水杯 ▸ exchange. */
    private static ScoreMallPurchaseDetailActivity purchaseCup() {
        ScoreMallListActivity mall = mall();
        ListView list = mall.findViewById(R.id.list_view);
        CommodityConfig cup = goods(list, "定制水杯");
        for (int p = 0; p < list.getCount(); p++) {
            if (list.getItemAtPosition(p) == cup) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
            }
        }
        ScoreMallDetailActivity detail = follow(mall, ScoreMallDetailActivity.class);
        detail.findViewById(R.id.iv_ok).performClick();
        ScoreMallPurchaseDetailActivity purchase = follow(detail, ScoreMallPurchaseDetailActivity.class);
        animateUntil(() -> true);
        return purchase;
    }

    private static CommodityConfig goods(ListView list, String name) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof CommodityConfig && name.equals(((CommodityConfig) item).commodityName)) {
                return (CommodityConfig) item;
            }
        }
        throw new AssertionError("no goods " + name);
    }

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

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
