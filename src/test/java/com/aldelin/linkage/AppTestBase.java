package com.aldelin.linkage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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

    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        }
        App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE).edit()
                .putString("serer_name", server.baseUrl())
                .putString("serer_name_center", server.baseUrl())
                .putString("serer_name_store", server.baseUrl())
                .commit();
    }

    protected static User user() {
        return App.getInstance().getUser();
    }

    /** Runs the main looper until the condition holds (answers come back on the main thread). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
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

    /** Logs in through the app's own ClueApi and User, as LoginActivity does. */
    protected static void login(String mobile) {
        final boolean[] done = {false};
        ClueApi.login(null, mobile, StringUtil.md5(PASSWORD), new GatewayCallback<UserBasicInfoResponse>() {
            @Override
            public void handleResponse(UserBasicInfoResponse result) {
                super.handleResponse(result);
                assertTrue(result.getErrorMessage(), result.isSuccess());
                user().saveUser(result.response.getModule());
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(App.getInstance(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Starts the Activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName(), next != null
                && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()));
        return start(type, next);
    }
}
