package com.aldelin.linkage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.ui.activity.IdInformationActivity;
import com.aldelin.linkage.ui.activity.InputIdNumActivity;
import com.aldelin.mobilelibrary.util.StringUtil;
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
        registerFreshUser();
        IdInformationActivity exchange = start(IdInformationActivity.class);
        InputIdNumActivity input = start(InputIdNumActivity.class);
        View confirm = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewWithTag("确定");
        ((EditText) exchange.findViewById(R.id.tv_name)).setText("张三");
        String[][] refused = {
                {"211421198506171065", "身份证号码校验位错误，不是合法的身份证号码"},
                {"211421199902301238", "身份证号码中的出生日期无效"},      // 30 February, right check digit
                {"21142119850617106", "身份证号码应为18位"},
        };
        for (String[] idAndReason : refused) {
            ((EditText) exchange.findViewById(R.id.tv_idCard)).setText(idAndReason[0]);
            assertEquals(idAndReason[1], toastAfterClick(exchange.findViewById(R.id.tv_submit)));
            ((EditText) input.findViewById(R.id.idNum)).setText(idAndReason[0]);
            assertEquals(idAndReason[1], toastAfterClick(confirm));
        }

        String valid = "21142119850617106X";
        ((EditText) exchange.findViewById(R.id.tv_idCard)).setText(valid);
        assertEquals("", toastAfterClick(exchange.findViewById(R.id.tv_submit)));
        ((EditText) input.findViewById(R.id.idNum)).setText(valid);
        confirm.performClick();
        waitUntil(input::isFinishing);
        assertEquals(input.getString(R.string.update_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals(valid, user().getIdentityCard());
    }

    @Test
    public void bd09FromBaiduLocationConvertsBackToWgs84() {
        // Independent reference: Tiananmen, WGS-84 (39.90726, 116.39139) is BD-09 (39.915, 116.404).
        assertTrue(metres(GpsConverter.bd09ToWgs84(39.915, 116.404), 39.90726, 116.39139) < 5);

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.33);
        fix.setLongitude(120.34);
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The client as the screens set it up: GPS on, bd09ll coordinates, one fix.
        LocationClient client = new LocationClient(App.getInstance());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        client.setLocOption(option);
        BDLocation[] bd09 = new BDLocation[1];
        client.registerLocationListener(location -> bd09[0] = location);
        client.start();
        waitUntil(() -> bd09[0] != null);

        Gps back = GpsConverter.bd09ToWgs84(bd09[0].getLatitude(), bd09[0].getLongitude());
        assertTrue(metres(new Gps(bd09[0].getLatitude(), bd09[0].getLongitude()), 40.33, 120.34) > 100);
        assertTrue(metres(back, 40.33, 120.34) < 1);
    }

    @Test
    public void encryptedMobileDecryptsWithTheSharedKey() throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("linkage-mobile16".getBytes(StandardCharsets.US_ASCII), "AES"));
        byte[] sent = Base64.getDecoder().decode(CryptoUtil.encrypt("13800000000"));
        assertEquals("13800000000", new String(aes.doFinal(sent), StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** The toast a click shows at once, or "" when it shows none. */
    private static String toastAfterClick(View view) {
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : "";
    }

    /** Great-circle distance in metres. */
    private static double metres(Gps gps, double lat, double lon) {
        double p1 = Math.toRadians(gps.getWgLat()), p2 = Math.toRadians(lat);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon - gps.getWgLon()) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Registers and logs in a new user of 绥中镇 through ClueApi, as RegisterActivity does. */
    private static void registerFreshUser() {
        String mobile = String.format("137%08d", System.nanoTime() % 100_000_000L);
        boolean[] sent = {false};
        ClueApi.requestSmsCode(null, CryptoUtil.encrypt(mobile), true, "127.0.0.1", new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse result) {
                sent[0] = true;
            }
        });
        waitUntil(() -> sent[0]);
        boolean[] done = {false};
        ClueApi.register(null, mobile, server.lastSmsCode(mobile), "", "21142101", StringUtil.md5(PASSWORD), "男",
                new GatewayCallback<UserBasicInfoResponse>() {
                    @Override
                    public void handleResponse(UserBasicInfoResponse result) {
                        assertTrue(result.getErrorMessage(), result.isSuccess());
                        user().saveUser(result.response.getModule());
                        done[0] = true;
                    }
                });
        waitUntil(() -> done[0]);
    }
}
