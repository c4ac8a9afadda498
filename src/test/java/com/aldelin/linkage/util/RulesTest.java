/*
 * Checks rules kept by utility code and by the screens that use it: ID number validation on two
 * entry screens, converting located coordinates back to WGS-84, and encrypting a mobile number.
 * The ID test drives both screens with the same inputs and expects the same refusal toasts from
 * each. toastAfterClick reports whether a click showed a toast. metres measures how far converted
 * coordinates land from the expected point.
 */
package com.aldelin.linkage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.ui.activity.IdInformationActivity;
import com.aldelin.linkage.ui.activity.InputIdNumActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RulesTest extends AppTestBase {

    @Test
    public void idNumberChecksOfBothScreens() {
        registerFreshUser("21142101");
        IdInformationActivity exchange = start(IdInformationActivity.class);
        InputIdNumActivity input = start(InputIdNumActivity.class);
        // The input screen's confirm button sits in a popup window and is found by its tag.
        View confirm = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewWithTag("确定");
        ((EditText) exchange.findViewById(R.id.tv_name)).setText("张三");
        // By the standard 18-digit ID checksum, the first 17 digits 21142119850617106 weigh to
        // 266, and 266 mod 11 = 2 maps to X. So the entry ending in 5 fails, and the one ending in
        // X passes.
        String[][] refused = {
                {"211421198506171065", "身份证号码校验位错误，不是合法的身份证号码"},
                {"211421199902301238", "身份证号码中的出生日期无效"},      // 30 February, right check digit
                {"21142119850617106", "身份证号码应为18位"},
        };
        // Each refused number goes through both screens, and both must show the same reason.
        for (String[] idAndReason : refused) {
            ((EditText) exchange.findViewById(R.id.tv_idCard)).setText(idAndReason[0]);
            assertEquals(idAndReason[1], toastAfterClick(exchange.findViewById(R.id.tv_submit)));
            ((EditText) input.findViewById(R.id.idNum)).setText(idAndReason[0]);
            assertEquals(idAndReason[1], toastAfterClick(confirm));
        }

        String valid = "21142119850617106X";
        ((EditText) exchange.findViewById(R.id.tv_idCard)).setText(valid);
        // A valid number on the exchange screen raises no toast at all.
        assertEquals("", toastAfterClick(exchange.findViewById(R.id.tv_submit)));
        ((EditText) input.findViewById(R.id.idNum)).setText(valid);
        confirm.performClick();
        // On the input screen a valid number is saved, and then the screen finishes.
        waitUntil(input::isFinishing);
        assertEquals(input.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals(valid, user().getIdentityCard());
    }

    @Test
    public void bd09FromBaiduLocationConvertsBackToWgs84() {
        // Independent reference: Tiananmen, WGS-84 (39.90726, 116.39139) is BD-09 (39.915, 116.404).
        assertTrue(metres(GpsConverter.bd09ToWgs84(39.915, 116.404), 39.90726, 116.39139) < 5);

        setFix(40.33, 120.34);
        // The client as the screens set it up: GPS on, bd09ll coordinates, one fix.
        LocationClient client = new LocationClient(App.getInstance());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        client.setLocOption(option);
        BDLocation[] bd09 = new BDLocation[1];
        client.registerLocationListener(location -> bd09[0] = location);
        client.start();
        // The listener fires asynchronously, so the single fix is captured in a one-slot array and
        // waited for.
        waitUntil(() -> bd09[0] != null);

        Gps back = GpsConverter.bd09ToWgs84(bd09[0].getLatitude(), bd09[0].getLongitude());
        // The raw bd09 reading sits more than 100 m from the true point, so skipping the
        // conversion could not pass the final check.
        assertTrue(metres(new Gps(bd09[0].getLatitude(), bd09[0].getLongitude()), 40.33, 120.34) > 100);
        assertTrue(metres(back, 40.33, 120.34) < 1);
    }

    @Test
    public void encryptedMobileDecryptsWithTheSharedKey() throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("linkage-mobile16".getBytes(StandardCharsets.US_ASCII), "AES"));
        // CryptoUtil returns Base64 text, which is decoded before AES decryption.
        byte[] sent = Base64.getDecoder().decode(CryptoUtil.encrypt("13800000000"));
        // Decrypting with the shared key must give back the original number exactly.
        assertEquals("13800000000", new String(aes.doFinal(sent), StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** The toast a click shows at once, or "" when it shows none. */
    private static String toastAfterClick(View view) {
        // Counting toasts before and after the click tells a new toast apart from an older one
        // that is still the latest.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        // Runs posted main-thread work, so a toast the click schedules is shown before the count
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : "";
    }

    /** Great-circle distance in metres. */
    private static double metres(Gps gps, double lat, double lon) {
        // Haversine formula on a sphere of radius 6371000 m; for example, 0.001 degrees of
        // latitude comes to about 111 m.
        double p1 = Math.toRadians(gps.getWgLat()), p2 = Math.toRadians(lat);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon - gps.getWgLon()) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
