/*
 * Exercises the points rules through the running activities against the shared stub server: a
 * redemption refused for short points and then for short stock, a sign-in that pays once per day,
 * the update type derived from version records, and a real-name form that rejects a bad name
 * before anything is sent. Tests start a fresh user with a given balance and change server state
 * through admin calls. Stock is restored in a finally block because the goods record outlives the
 * test. Toast text, shown values and started intents are the outcomes checked.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.aldelin.linkage.api.response.CommodityVoResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the points jobs rest on: redemption checks, daily sign-in, update type, real-name checks. */
public class PointsChecksTest extends AppTestBase {

    @Test
    public void redemptionIsRefusedWhenPointsOrStockFallShort() {
        // Thirty points with each cup at 20 means one cup fits and two do not, so the single tap
        // on plus is what makes the order too dear.
        registerFreshUserWithPoints("21142101", 30);
        ScoreMallPurchaseDetailActivity purchase = purchase(mall(), "定制水杯");
        purchase.findViewById(R.id.iv_plus).performClick(); // 2 cups, 40 points
        purchase.findViewById(R.id.bt_ok).performClick();
        assertEquals("对不起，您的积分不足！", ShadowToast.getTextOfLatestToast());

        // Adding 20 brings the balance to 50, enough for two cups, so the second refusal can only
        // come from stock.
        admin("/admin/points?mobile=" + user().getMobile() + "&points=20");
        ScoreMallListActivity mall = mall();
        // The current stock is read from the mall list before it is cut, so the finally block can
        // put it back even when the assertion fails.
        long stock = goods(mall.findViewById(R.id.list_view), "定制水杯").remnantInventory;
        admin("/admin/stock?id=1&stock=1");
        try {
            purchase = purchase(mall(), "定制水杯"); // 50 points, one cup left
            purchase.findViewById(R.id.iv_plus).performClick();
            purchase.findViewById(R.id.bt_ok).performClick();
            assertEquals("对不起，商品库存不足！", ShadowToast.getTextOfLatestToast());
        } finally {
            admin("/admin/stock?id=1&stock=" + stock);
        }
        animateUntil(() -> true);
        // Neither refusal may have opened a screen: any intent left must lack a component, which
        // still allows implicit requests.
        Intent next = shadowOf(purchase).getNextStartedActivity();
        assertTrue(String.valueOf(next), next == null || next.getComponent() == null); // nothing redeemed
    }

    @Test
    public void signInCountsOncePerDay() {
        registerFreshUserWithPoints("21142101", 0);
        MainActivity main = mine();
        TextView sign = main.findViewById(R.id.user_sign);
        TextView score = main.findViewById(R.id.user_score);
        // Waits for the balance to show 0 before tapping, so the later 2 is the sign-in reward and
        // not a stale value.
        animateUntil(() -> "0".equals(score.getText().toString()));
        sign.performClick();
        animateUntil(() -> "2".equals(score.getText().toString()));

        // the next launch knows today's sign-in; tapping again earns nothing
        MainActivity again = mine();
        TextView signAgain = again.findViewById(R.id.user_sign);
        TextView scoreAgain = again.findViewById(R.id.user_score);
        // A fresh MainActivity must already show 2 and the user_sign text before the second tap,
        // which then leaves the score at 2.
        animateUntil(() -> "2".equals(scoreAgain.getText().toString())
                && again.getString(R.string.user_sign).equals(signAgain.getText().toString()));
        signAgain.performClick();
        animateUntil(() -> true);
        assertEquals("2", scoreAgain.getText().toString());
        // The mall shows the same balance; spaces are stripped so only digits and unit are
        // compared.
        assertEquals("2积分", text(mall().getWindow().getDecorView(), R.id.tv_my_score).replace(" ", ""));
    }

    @Test
    public void updateTypeFromTheVersionRecord() {
        // this app: versionCode 1, versionName "1.0"
        assertEquals(MobileUpdate.NOUPDATE, update("1.0", "1").getUpdateType());
        // Same version name, builds 30 and 31 against the app's build 1: 30 yields an ordinary
        // update and 31 a mandatory one, so the boundary lies between them.
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("1.0", "30").getUpdateType());
        assertEquals(MobileUpdate.MANDATORYUPDATE, update("1.0", "31").getUpdateType());
        // without a newer build the version names decide
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("1.1", "1").getUpdateType());
        // With no build given, 4.0 against 1.0 is mandatory while 1.1 against 1.0 is ordinary.
        assertEquals(MobileUpdate.MANDATORYUPDATE, update("4.0", "").getUpdateType());
        // the parts compare one by one: 1.10 is below 2.0, and a third part is a small step, not a forced one
        shadowOf(App.getInstance().getPackageManager())
                .getInternalMutablePackageInfo(App.getInstance().getPackageName()).versionName = "1.10";
        // With the installed name now 1.10, 2.0 compares higher yet is only ordinary, and 1.10.1
        // differs only in its third part.
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("2.0", "").getUpdateType());
        assertEquals(MobileUpdate.ORDINARYUPDATE, update("1.10.1", "").getUpdateType());
    }

    @Test
    public void realNameFormChecksTheNameBeforeSending() {
        registerFreshUserWithPoints("21142101", 0);
        CommodityVo ticket = goodsConfig(3);
        IdInformationActivity form = start(IdInformationActivity.class, IdInformationActivity.getIntent(App.getInstance(), ticket, ""));
        EditText name = form.findViewById(R.id.tv_name);
        EditText idCard = form.findViewById(R.id.tv_idCard);

        // The id number is filled so that the only fault left on the form is the Latin name.
        name.setText("Tom");
        idCard.setText("21142119900307123X");
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals(form.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());
        animateUntil(() -> true);
        // Nothing started and no identity card on the user shows the refused form was never
        // submitted.
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        assertEquals(null, user().getIdentityCard());
    }

    // ---- helpers ----

    private static MobileUpdate update(String version, String build) {
        // Only version and build are set, the two fields the cases above vary.
        MobileUpdate update = new MobileUpdate();
        update.version = version;
        update.build = build;
        return update;
    }

    /** The goods configuration, as ScoreMallPurchaseDetailActivity fetches it. */
    private static CommodityVo goodsConfig(long id) {
        // Queries the goods config by id with a null first argument; the response's module is the
        // CommodityVo the form is started with.
        CommodityVoResponse answer = call(cb -> ClueApi.getGoodsConfig(null, id, cb));
        return answer.response.getModule();
    }

    private static CommodityConfig goods(ListView list, String name) {
        // Scans every row, skipping items of other types; the first name match wins, and a missing
        // name fails the test with that name.
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof CommodityConfig && name.equals(((CommodityConfig) item).commodityName)) {
                return (CommodityConfig) item;
            }
        }
        throw new AssertionError("no goods " + name);
    }
}
