/*
 * Exercises points, the points mall, redemption, ranking, merchant write-off and duty check-in
 * against the test server. Most tests create a fresh user with a given organization and balance,
 * drive screens from the Mine tab or start activities directly, and compare visible texts with the
 * expected balances. redeemCupAndReadCode is shared: it buys one 20-point cup and returns the
 * pickup code from the exchange record. The write-off test feeds that code to the scanner as a QR
 * frame built by nv21. Activity hops are checked through the shadow's started-intent queue, and
 * animateUntil waits out animated loading.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Points, mall and duty, from the Mine tab of MainActivity (ranking by its intent). */
public class PointsJobsTest extends AppTestBase {

    @Test
    public void dailySignInAddsTheDailyPointsToTheScore() {
        // Starting at 0 points and unsigned, one sign-in raises the score to 2 and switches the
        // label to the signed text.
        registerFreshUserWithPoints("21142101", 0);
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
    public void mallShowsScoreAndGoodsAndOpensOnlyAffordableOnes() {
        // With 25 points, the 50-point ticket must open no activity, while the 20-point cup opens
        // its detail.
        registerFreshUserWithPoints("21142101", 25);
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
    public void mallOpenedOfflineReloadsTheGoodsOnceOnline() {
        registerFreshUserWithPoints("21142101", 25);
        // The active network is saved before being cleared so it can be restored for the reload.
        // With no network, the mall shows its reload panel with the network-unavailable message.
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ScoreMallListActivity mall = start(ScoreMallListActivity.class);
        View reload = mall.findViewById(R.id.rl_reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(mall.getString(R.string.errcode_network_unavailable), text(reload, R.id.tv_error));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        reload.findViewById(R.id.btn_reload).performClick();
        ListView goods = mall.findViewById(R.id.list_view);
        // After the reload the goods must arrive (at least three rows) and the panel must hide.
        animateUntil(() -> rows(goods) >= 3);
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void redeemGoodsTakesThePointsAndShowsTheSuccessScreen() {
        registerFreshUserWithPoints("21142101", 45);
        // With 45 points, one plus makes two cups at 20 each, 40 in total. The mall's score then
        // drops to 45 - 40 = 5.
        ScoreMallPurchaseDetailActivity purchase = purchase(mall(), "定制水杯");
        purchase.findViewById(R.id.iv_plus).performClick();
        assertEquals("40积分", text(purchase.getWindow().getDecorView(), R.id.tv_all_integral));
        purchase.findViewById(R.id.bt_ok).performClick();
        // The next started activity is peeked, not taken, so follow can still take it afterwards.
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
    public void redeemWithRealNameStoresNameAndIdCard() {
        // 55 points covers the 50-point ticket, whose redemption goes through
        // IdInformationActivity for name and id number.
        registerFreshUserWithPoints("21142101", 55);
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
        // The lower-case x typed in the id number comes back upper-case from the user record.
        assertEquals("张小明", user().getName());
        assertEquals("21142119900307123X", user().getIdentityCard());
    }

    @Test
    public void exchangeRecordsShowTheRecordAndItsPickupCode() {
        registerFreshUserWithPoints("21142101", 20);
        String code = redeemCupAndReadCode();
        // The pickup code must consist of digits only.
        assertTrue(code, code.matches("\\d+"));
    }

    @Test
    public void pointRulesOfTheAreaAreShown() {
        registerFreshUserWithPoints("21142101", 0);
        ScoreMallListActivity mall = mall();
        // The first child of the action bar's right view opens the rules page.
        mall.getActionBarHost().getRightView().getChildAt(0).performClick();
        ScoreRuleActivity rules = follow(mall, ScoreRuleActivity.class);
        WebView page = rules.findViewById(R.id.tv_msg);
        animateUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("连续签到7天额外得5积分"));
    }

    @Test
    public void rankingOfTheAreaAndOfTheUsersOwnCounty() {
        registerFreshUserWithPoints("21148101", 15); // 兴城镇, 兴城市
        String nick = user().getNickName();
        home();
        RankListActivity area = start(RankListActivity.class); // 绥中县, the working area
        ListView areaList = listIn(area);
        // Waits for both the list rows and the score in the me bar.
        animateUntil(() -> rows(areaList) > 0 && text(area.getWindow().getDecorView(), R.id.me_fen).equals("15积分"));
        assertEquals("", text(area.findViewById(R.id.line_me), R.id.fen)); // not ranked in 绥中县

        area.findViewById(R.id.line_me).performClick();
        AreaRankListActivity own = follow(area, AreaRankListActivity.class);
        ListView ownList = listIn(own);
        // In the own-county list, the index of the row with the user's nickname gives the rank, so
        // row 0 must read No.1.
        animateUntil(() -> rowOf(ownList, nick) >= 0 && !text(own.findViewById(R.id.line_me), R.id.fen).isEmpty());
        int row = rowOf(ownList, nick);
        assertEquals("No." + (row + 1), text(own.findViewById(R.id.line_me), R.id.fen));
        assertEquals("15积分", text(row(ownList, row), R.id.me_fen));
    }

    @Test
    public void merchantWritesOffTheScannedCode() throws Exception {
        // The redeemer's mobile is kept to find that user's write-off record later.
        String redeemer = registerFreshUserWithPoints("21142101", 20).mobile;
        String code = redeemCupAndReadCode();
        // the scanner reads the code's QR image
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        // The code is encoded as a 200 by 200 QR matrix, turned into a camera frame and decoded as
        // the scanner would, so the code must survive the round trip.
        assertEquals(code, CaptureActivity.decode(nv21(qr), 200, 200));

        // Write-off is reached from the moderator's Mine tab, so the test switches to
        // MODERATOR_MOBILE.
        login(MODERATOR_MOBILE);
        MainActivity main = mine();
        main.findViewById(R.id.write_off).performClick();
        WriteOffActivity writeOff = follow(main, WriteOffActivity.class);
        ListView goods = listIn(writeOff);
        goods.performItemClick(goods.getAdapter().getView(0, null, goods), 0, 0); // the search header opens no goods
        Intent next = shadowOf(writeOff).getNextStartedActivity();
        assertTrue(String.valueOf(next), next == null || next.getComponent() == null); // at most a permission request
        // The scan starts CaptureActivity for a result. That result is fed back with the code
        // under EXTRA_RESULT, as the scanner returns it, and the write-off toast names the cup.
        writeOff.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(writeOff).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(writeOff).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, code));
        animateUntil(() -> "核销成功：定制水杯".equals(ShadowToast.getTextOfLatestToast()));

        animateUntil(() -> rows(goods) > 0);
        clickGoods(goods, "定制水杯");
        WriteOffRecordActivity records = follow(writeOff, WriteOffRecordActivity.class);
        ListView accepted = listIn(records);
        animateUntil(() -> rows(accepted) > 0);
        // found ORs over every row, so any row holding the redeemer's phone passes.
        boolean found = false;
        for (int i = 0; i < rows(accepted); i++) {
            found |= text(row(accepted, i), R.id.phone).equals(redeemer);
        }
        assertTrue(found);
    }

    @Test
    public void certifiedUserChecksInWithThePosition() {
        // Location is permitted but no fix is set, so the first sign-in fails with the GPS toast.
        // After setFix the next attempt succeeds, and the history's first row starts with the
        // latitude.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION); // location on, no fix yet
        login(USER_MOBILE); // 张三, certified
        MainActivity main = mine();
        main.findViewById(R.id.user_sign_authentication).performClick();
        UserSignInActivity checkIn = follow(main, UserSignInActivity.class);
        animateUntil(() -> true);
        View sign = checkIn.getActionBarHost().getRightView().getChildAt(0);
        sign.performClick();
        assertEquals("定位失败，请确保当前打开GPS.", ShadowToast.getTextOfLatestToast());

        setFix(40.33, 120.34);
        animateUntil(() -> true); // the client's next look finds it
        sign.performClick();
        animateUntil(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView history = listIn(checkIn);
        animateUntil(() -> rows(history) > 0);
        assertTrue(text(row(history, 0), R.id.signAddr).startsWith("40.33"));
    }

    // ---- helpers ----

    /** Redeems one cup and reads its pickup code from the exchange record's "look QR" dialog. */
    private static String redeemCupAndReadCode() {
        // Needs at least 20 points on the current user. It waits only until the success screen is
        // queued and leaves it unfollowed.
        ScoreMallPurchaseDetailActivity purchase = purchase(mall(), "定制水杯");
        purchase.findViewById(R.id.bt_ok).performClick();
        animateUntil(() -> shadowOf(purchase).peekNextStartedActivity() != null);

        // mall() is called again to reach the exchange record entry after the purchase.
        ScoreMallListActivity mall = mall();
        mall.findViewById(R.id.lin_exchange_record).performClick();
        ScoreMallRecordListActivity records = follow(mall, ScoreMallRecordListActivity.class);
        ListView list = listIn(records);
        // Exactly one record is expected, so the user must not have redeemed before. X1 is the
        // count text shown for one cup.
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
        // NV21 holds a full luma plane followed by interleaved chroma at quarter resolution, two
        // bytes per 2x2 block. The array therefore has w*h*3/2 bytes: 60000 for 200 by 200.
        int w = m.getWidth(), h = m.getHeight();
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules get the dark luma value, and every other pixel gets the light one.
                yuv[y * w + x] = (byte) (m.get(x, y) ? 16 : 235);
            }
        }
        // Every chroma byte from index w*h on is set to the neutral 128, which leaves the frame
        // grey-scale.
        java.util.Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        return yuv;
    }

    /**
     * Returns the index of the first row whose name view equals the given name, or -1 if none. The
     * ranking test polls it until the user's row appears.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < rows(list); i++) {
            if (name.equals(text(row(list, i), R.id.name))) {
                return i;
            }
        }
        return -1;
    }
}
