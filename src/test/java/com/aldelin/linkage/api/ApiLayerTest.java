/*
 * Exercises the app's network layer against the test server, checking both what the app sends and
 * how it handles each answer. Signing is checked in three shapes: sorted query pairs, a sign field
 * inside the JSON body, and a header over the raw body. Other tests cover a session the server
 * ended, error and download paths through a throwaway local HttpServer, and one typed password
 * flowing through the register, update, reset and login screens. Signed requests go through call,
 * which subclasses JsonApiRequest so a test can record or alter the built okhttp Request before it
 * leaves. signOf and md5 then recompute the expected sign independently.
 */
package com.aldelin.linkage.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.MobileUpdate;
import com.aldelin.linkage.api.response.AreaSpecialResponse;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.GatewayError;
import com.aldelin.linkage.api.response.GatewayResult;
import com.aldelin.linkage.api.response.OrganizationListResponse;
import com.aldelin.linkage.cache.UserCache;
import com.aldelin.linkage.ui.activity.FeedbackActivity;
import com.aldelin.linkage.ui.activity.LoginActivity;
import com.aldelin.linkage.ui.activity.RegisterActivity;
import com.aldelin.linkage.ui.activity.ResetPasswordActivity;
import com.aldelin.linkage.ui.activity.UpdatePasswordActivity;
import com.aldelin.linkage.widget.ApkDownloadDialog;
import com.aldelin.mobilelibrary.b.ApiClient;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.b.ResponseCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

public class ApiLayerTest extends AppTestBase {

    @Test
    public void signedQueryAndBodyPassWhileTamperedOnesGetSignError() throws Exception {
        // One-slot array so the lambda can keep the last request it saw; keep returns that request
        // unchanged, so recording never alters what is sent.
        Request[] sent = new Request[1];
        UnaryOperator<Request> keep = r -> sent[0] = r;

        // GET, as ClueApi.loadCityCounties builds it: the sign covers the query.
        Consumer<JsonApiRequest<OrganizationListResponse>> counties = r -> r.put("cityOrgId", 1564L);
        assertTrue(call(ClueApi.findCountyOrgsUrl, OrganizationListResponse.class, counties, keep).isSuccess());
        HttpUrl url = sent[0].url();
        // A TreeMap holds the parameters in key order, the same order signOf walks; the "sign"
        // entry is collected too, but signOf skips it.
        TreeMap<String, String> query = new TreeMap<>();
        for (String name : url.queryParameterNames()) {
            query.put(name, url.queryParameter(name));
        }
        assertEquals(signOf(query), query.get("sign"));
        // Changing cityOrgId after the sign was computed must turn success into SIGN_ERROR, which
        // shows the server checks the sign against the values and not merely that one is present.
        assertEquals(GatewayError.SIGN_ERROR, call(ClueApi.findCountyOrgsUrl, OrganizationListResponse.class, counties,
                r -> r.newBuilder().url(r.url().newBuilder().setQueryParameter("cityOrgId", "65").build()).build())
                .getErrorCode());

        // POST, as ClueApi.loadAreaCapture builds it: the sign is a field of the JSON body.
        Consumer<JsonApiRequest<AreaSpecialResponse>> area = r -> {
            r.setPost();
            r.put("x", 120.34);
            r.put("y", 40.33);
        };
        assertTrue(call(ClueApi.areaCaptureUrl, AreaSpecialResponse.class, area, keep).isSuccess());
        JSONObject body = new JSONObject(bodyOf(sent[0]));
        TreeMap<String, String> fields = new TreeMap<>();
        // Each field is read with getString, so numbers such as 120.34 enter the sign in their
        // string form, as the app must have signed them.
        for (String name : iterable(body.keys())) {
            fields.put(name, body.getString(name));
        }
        assertEquals(signOf(fields), body.getString("sign"));
        // Editing one coordinate inside the body text while the sign field stays as first computed
        // must be refused.
        assertEquals(GatewayError.SIGN_ERROR, call(ClueApi.areaCaptureUrl, AreaSpecialResponse.class, area,
                r -> withBody(r, bodyOf(r).replace("120.34", "123.4"))).getErrorCode());

        // POST with a JSON array, as ClueApi.updateInfoViews builds it: the sign header covers the raw body.
        Consumer<JsonApiRequest<BooleanResponse>> views = r -> {
            r.setPost();
            r.put("infoViews", new JSONArray().put(new JSONObject()));
        };
        assertTrue(call(ClueApi.updateInfoViewsUrl, BooleanResponse.class, views, keep).isSuccess());
        // Here the sign is not sorted pairs: it is the MD5 of the exact body text followed by the
        // secret, carried in a header, so even a change inside the array must fail.
        assertEquals(md5(bodyOf(sent[0]) + SignUtil.APP_SECRET), sent[0].header("sign"));
        assertEquals(GatewayError.SIGN_ERROR, call(ClueApi.updateInfoViewsUrl, BooleanResponse.class, views,
                r -> withBody(r, bodyOf(r).replace("[{}]", "[{\"inforId\":1}]"))).getErrorCode());
    }

    @Test
    public void sessionEndedOnServerLogsUserOutAtTheNextCall() {
        login(USER_MOBILE);
        // ends the session on the server only, as a sign-in elsewhere would
        AppTestBase.<BooleanResponse>call(cb -> ClueApi.logout(null, cb));
        assertTrue(user().isLogin());

        FeedbackActivity feedback = start(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.content)).setText("路灯不亮");
        // The feedback submission is the next call to reach the server, and it is the one that
        // must find the session gone.
        clickForToast(actionButton(feedback));

        // After that one call, local login state and the stored sid and id are all cleared, and a
        // LoginActivity is left open and not finishing.
        assertFalse(user().isLogin());
        assertNull(new UserCache().getString("sid", null));
        assertNull(new UserCache().getString("id", null));
        assertFalse(follow(feedback, LoginActivity.class).isFinishing());
    }

    @Test
    public void failedStatusAndUnparsableBodyReachOnError() throws Exception {
        // Each test starts its own tiny server and stops it in finally, so the port is released
        // even when an assertion fails.
        HttpServer tiny = tinyServer();
        try {
            // ApiClient -1002 and -1003 (DebugSwitch is on, so the description tells them apart)
            assertEquals("Server error status code:500", updateCheckError(tiny, "/status500"));
            assertEquals("Json parse error", updateCheckError(tiny, "/garbage"));
        } finally {
            tiny.stop(0);
        }
    }

    @Test
    public void downloadThroughTimedRequestWritesTheFile() throws Exception {
        HttpServer tiny = tinyServer();
        try {
            File dir = new File(App.getInstance().getCacheDir(), "guideFiles");
            File[] ready = new File[1];
            // A bare Activity is enough to host the download dialog; the callback stores the
            // finished file in the one-slot array.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            new ApkDownloadDialog(host, base(tiny) + "/files/clip.mp4", dir.getAbsolutePath(), true,
                    file -> ready[0] = file, false).startDownload();
            waitUntil(() -> ready[0] != null);
            // The file name is the last segment of the URL, written into guideFiles under the
            // cache dir, with exactly the 100,000 served bytes.
            assertEquals(new File(dir, "clip.mp4"), ready[0]);
            assertArrayEquals(FILE, Files.readAllBytes(ready[0].toPath()));
        } finally {
            tiny.stop(0);
        }
    }

    @Test
    public void allFourPasswordScreensSendTheSameValue() {
        // As typed, with the trailing space a keyboard's word completion leaves.
        String typed = "secret7 ";
        // Builds a fresh number per run: 139 plus eight zero-padded digits of nanoTime modulo
        // 10^8, e.g. a nanoTime ending in 00001234 gives 13900001234.
        String mobile = String.format("139%08d", System.nanoTime() % 100_000_000L);

        // Register: the street comes from the location fix, as RegisterActivity finds it.
        setFix(40.33, 120.34);
        RegisterActivity register = start(RegisterActivity.class);
        // The street field is filled only once the location fix has been resolved, so typing
        // starts after that.
        waitUntil(() -> ((TextView) register.findViewById(R.id.registe_street)).length() > 0);
        type(register, R.id.registe_number, mobile);
        // Waiting for the toast lets the SMS request finish, so lastSmsCode can return the code
        // issued for this number.
        clickForToast(register.findViewById(R.id.count_down_button));
        type(register, R.id.registe_authcode, server.lastSmsCode(mobile));
        type(register, R.id.registe_password, typed);
        ((CheckBox) register.findViewById(R.id.registe_agree)).setChecked(true);
        assertEquals(register.getString(R.string.registe_success), clickForToast(register.findViewById(R.id.registe)));
        user().logout();
        // Logging in with the same string, trailing space included, shows that registration stored
        // the value exactly as the login screen sends it.
        loginScreen(mobile, typed);

        UpdatePasswordActivity update = start(UpdatePasswordActivity.class);
        type(update, R.id.password1, typed);
        type(update, R.id.password2, typed);
        assertEquals(update.getString(R.string.update_data_success), clickForToast(actionButton(update)));
        // Logs in again with the password just set through the update screen.
        loginScreen(mobile, typed);
        user().logout();

        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        type(reset, R.id.phone_number, mobile);
        clickForToast(reset.findViewById(R.id.count_down_button));
        type(reset, R.id.msm_authcode, server.lastSmsCode(mobile));
        type(reset, R.id.password1, typed);
        type(reset, R.id.password2, typed);
        assertEquals(reset.getString(R.string.reset_password_success), clickForToast(reset.findViewById(R.id.commit)));
        user().logout();
        // Logs in with the password set through the reset screen, completing all four screens.
        loginScreen(mobile, typed);
    }

    // ---- helpers ----

    private static final byte[] FILE = new byte[100_000];

    static {
        // A fixed seed gives the same 100,000 bytes on every run; they are served under /files/
        // and compared after download.
        new Random(7).nextBytes(FILE);
    }

    /** A gateway callback keeping the answer that reached it. */
    private static class Answer<T extends GatewayResult> extends GatewayCallback<T> {
        T result;

        @Override
        public void handleResponse(T result) {
            // super runs first so the base gateway handling still happens; result is set
            // afterwards, so the waiter sees it only once that handling is done.
            super.handleResponse(result);
            this.result = result;
        }
    }

    /** Builds a JsonApiRequest as ClueApi does, lets onTheWay see (or alter) the built request, and sends it. */
    private static <T extends GatewayResult> T call(String url, Class<T> type, Consumer<JsonApiRequest<T>> params,
                                                    UnaryOperator<Request> onTheWay) {
        Answer<T> answer = new Answer<>();
        JsonApiRequest<T> request = new JsonApiRequest<T>(url, type, answer) {
            @Override
            public Request buildRequest() {
                // Every request this object builds passes through onTheWay, so a test can capture
                // it or substitute a tampered copy.
                return onTheWay.apply(super.buildRequest());
            }
        };
        // Parameters are added before sending, the same order ClueApi follows.
        params.accept(request);
        ApiClient.createDialog(request, null, true);
        // The test blocks here until the Answer callback has stored a result.
        waitUntil(() -> answer.result != null);
        return answer.result;
    }

    /** The app's sign scheme: MD5 of k1=v1&k2=v2... (key order, without "sign") + "&secret=" + secret. */
    private static String signOf(TreeMap<String, String> params) {
        // Example: {a=1, b=2, sign=x} gives "a=1&b=2&secret=" followed by the secret, then MD5 of
        // that text.
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> {
            if (!k.equals("sign")) {
                sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v);
            }
        });
        return md5(sb + "&secret=" + SignUtil.APP_SECRET);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking gives 0..255, so every byte becomes exactly two lowercase hex digits,
                // e.g. -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String bodyOf(Request request) {
        try {
            Buffer buffer = new Buffer();
            // Precondition: the request must have a body; the body is copied into an okio Buffer
            // and read back as UTF-8.
            request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Request withBody(Request request, String body) {
        // newBuilder keeps the URL and headers, so a header sign computed for the old body stays
        // attached to the new one.
        return request.newBuilder().post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), body)).build();
    }

    private static <E> Iterable<E> iterable(java.util.Iterator<E> it) {
        // The result can be iterated only once, since it hands out the same iterator each time.
        return () -> it;
    }

    /** Answers 500 under /status500, a body that is no JSON under /garbage, and FILE under /files/. */
    private static HttpServer tinyServer() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen port back.
        HttpServer tiny = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so any path under each context gets the same
        // fixed answer.
        tiny.createContext("/status500/", ex -> answer(ex, 500, "oops".getBytes(StandardCharsets.UTF_8)));
        tiny.createContext("/garbage/", ex -> answer(ex, 200, "<html>no json".getBytes(StandardCharsets.UTF_8)));
        tiny.createContext("/files/", ex -> answer(ex, 200, FILE));
        tiny.start();
        return tiny;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        // The declared length equals the body length, and closing the stream completes the
        // exchange.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String base(HttpServer tiny) {
        return "http://127.0.0.1:" + tiny.getAddress().getPort();
    }

    /** The app's update check (ClueApi.checkAppUpdate), with its store server pointed at the tiny server. */
    private static String updateCheckError(HttpServer tiny, String path) {
        // commit writes synchronously, so the store server address is in place before
        // checkAppUpdate reads it.
        App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE).edit()
                .putString("serer_name_store", base(tiny) + path).commit();
        ApiException[] error = new ApiException[1];
        ClueApi.checkAppUpdate(null, 1, new ResponseCallback<MobileUpdate>() {
            @Override
            public void onSuccess(MobileUpdate data) {
                // A 500 status or an unparsable body must never reach onSuccess.
                fail("answer taken as success");
            }

            @Override
            public void onError(ApiException e) {
                error[0] = e;
            }
        });
        waitUntil(() -> error[0] != null);
        return error[0].getDescription();
    }

    /** Clicks and returns the toast the screen shows in answer. */
    private static String clickForToast(View view) {
        // Counting toasts before the click keeps an earlier toast with the same text from being
        // taken as the answer.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The (last added) action of the screen's action bar. */
    private static View actionButton(Activity activity) {
        // Takes child 0 of rl_right as the screen's action button.
        return ((ViewGroup) activity.findViewById(R.id.rl_right)).getChildAt(0);
    }

    private static void loginScreen(String mobile, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_account, mobile);
        type(login, R.id.login_password, password);
        // Succeeds only if the screen shows the login success toast and the user is then logged
        // in.
        assertEquals(login.getString(R.string.login_success), clickForToast(login.findViewById(R.id.login_btn)));
        assertTrue(user().isLogin());
    }
}
