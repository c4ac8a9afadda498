/*
 * Drives the app's background pieces under Robolectric against the test server. Services are
 * picked from those the guide launch started and run by hand, create then start command. Bus
 * events are caught by a Heard subscriber registered per test and removed after it, while
 * broadcasts, push intents, the update dialog and a page's JavaScript bridge are triggered
 * directly. Asynchronous results are awaited with waitUntil or animateUntil, and the update test
 * writes the server's previous app version back in finally.
 */
package com.aldelin.linkage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.event.Blank;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.ui.activity.GuideActivity;
import com.aldelin.linkage.ui.activity.MainActivity;
import com.aldelin.linkage.ui.activity.NoticeDetailActivity;
import com.aldelin.linkage.ui.activity.ShowWebImageActivity;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The services, receiver, push handler, update check and web image bridge. */
public class BackgroundJobsTest extends AppTestBase {

    @Test
    public void enterServiceTurnsTheLocationFixIntoTheUsersArea() {
        setFix(40.33, 120.34); // in 绥中县
        // Listening starts before the service runs, so an AreaChangedEvent posted during its work
        // is caught.
        Heard heard = listen();
        Service service = run(startedByGuide(EnterService.class));
        // The service stopping itself marks its work as finished, so the area checks below read
        // final values.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("211421", App.getInstance().getAreaEntity().departmentNo);
        assertEquals("绥中县", App.getInstance().getAreaEntity().orgName);
        // The resolved area also becomes the first entry of the stored area history.
        assertEquals("211421", AppPrefs.getAreaHistory().get(0).departmentNo);
        assertTrue(heard.events.stream().anyMatch(e -> e instanceof AreaChangedEvent));
    }

    @Test
    public void selfParamsServiceCachesTheGuideImagesThatGuideActivityShows() {
        run(startedByGuide(SelfParamsDealService.class));
        // Waits until the guide flag is cleared and the navigation image preference holds two
        // comma-separated paths, each pointing to a non-empty file.
        animateUntil(() -> !AppPrefs.isGuideShown() && AppPrefs.getNavigationImage() != null
                && AppPrefs.getNavigationImage().split(",").length == 2
                && Arrays.stream(AppPrefs.getNavigationImage().split(",")).allMatch(p -> new File(p).length() > 0), 0);

        GuideActivity guide = start(GuideActivity.class); // the guide shows again, with the new pages
        // Assumes the consent dialog is shown again; agreeing lets the pager build its pages.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        ViewPager pager = guide.findViewById(R.id.loading_viewpager);
        // Two pages, one for each cached image path.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void connectionChangeWithNoAreaPostsBlankAndStartsEnterService() {
        Heard heard = listen();
        // Sent with no area set; idling the main looper then lets the receiver run before the
        // checks.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.events.stream().anyMatch(e -> e instanceof Blank));
        Intent started = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(EnterService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushServiceHandsOldMessagesOnToTheNotificationAndOnlyTracksNewOnes() throws Exception {
        launchAndAgree(); // registers the app's push service with the agent
        // Drains the queue of started services so the later peeks see only services started by the
        // push handling.
        while (shadowOf(App.getInstance()).getNextStartedService() != null) {
            // the launch's own services are not part of this job
        }
        Class<?> registered = PushAgent.getInstance(App.getInstance()).getPushIntentServiceClass();
        assertEquals(MyPushIntentService.class, registered);
        // This message carries messageVer "1", an informationId, a title, a text, and id and
        // task_id extras.
        Intent old = new Intent(App.getInstance(), registered)
                .putExtra("body", "{\"msg_id\":\"m1\",\"body\":{\"title\":\"线索已办结\",\"text\":\"您反映的井盖已修复\"},"
                        + "\"extra\":{\"messageVer\":\"1\",\"informationId\":\"101\"}}")
                .putExtra("id", "m1").putExtra("task_id", "t1");
        run(old);
        // Waits until the push service has started another service with this message.
        waitUntil(() -> shadowOf(App.getInstance()).peekNextStartedService() != null);
        Intent handed = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals("com.umeng.message.message.handler.action", handed.getAction());
        assertEquals(App.getInstance().getPackageName(), handed.getPackage());
        // The forwarded intent carries the original body and task_id unchanged.
        assertEquals("101", new JSONObject(handed.getStringExtra("body")).getJSONObject("extra").getString("informationId"));
        assertEquals("t1", handed.getStringExtra("task_id"));

        // the service for that action shows it as a notification
        ServiceInfo handler = App.getInstance().getPackageManager().resolveService(handed, 0).serviceInfo;
        run(new Intent(handed).setClassName(handler.packageName, handler.name));
        NotificationManager notifications = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, with its title and text taken from the message body.
        waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("线索已办结", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("您反映的井盖已修复", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A message with messageVer "4" must be recorded as dismissed in UTrack, and no service
        // may be started for it.
        run(new Intent(App.getInstance(), registered)
                .putExtra("body", "{\"msg_id\":\"m2\",\"extra\":{\"messageVer\":\"4\"}}"));
        waitUntil(() -> UTrack.getInstance(App.getInstance()).getDismissedMessages().stream().anyMatch(m -> "m2".equals(m.msg_id)));
        assertTrue(shadowOf(App.getInstance()).peekNextStartedService() == null);
    }

    @Test
    public void updateCheckOffersTheNewerVersionAndInstallsTheDownload() throws Exception {
        // Storage permissions are granted up front so the download does not stop at a prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forgetFileProviderRoots();
        // Sets the server to offer version 1.1 build 2; the module of the answer is kept and
        // written back in finally.
        JSONObject previous = new JSONObject(admin("/admin/appVersion?version=1.1&build=2"))
                .getJSONObject("response").getJSONObject("module");
        try {
            MainActivity main = start(MainActivity.class);
            waitUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.update_version) != null);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals("1.1", ((TextView) offer.findViewById(R.id.update_version)).getText().toString());
            assertEquals("修复已知问题，提升稳定性", ((TextView) offer.findViewById(R.id.update_information)).getText().toString());

            // The middle button starts the download; the test then waits for an activity intent
            // with the APK type.
            offer.findViewById(R.id.tq_dialog_middle).performClick();
            waitUntil(() -> {
                Intent next = shadowOf(main).peekNextStartedActivity();
                return next != null && "application/vnd.android.package-archive".equals(next.getType());
            });
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The install intent points to the downloaded file through the app's file provider
            // authority.
            assertTrue(install.getData().toString().startsWith("content://com.aldelin.linkage.fileprovider/"));
        } finally {
            admin("/admin/appVersion?version=" + previous.getString("version") + "&build=" + previous.getString("build"));
        }
    }

    @Test
    public void webPageImageBridgeOpensTheImageFullSize() throws Exception {
        NoticeDetailActivity notice = start(NoticeDetailActivity.class,
                NoticeDetailActivity.getIntent(App.getInstance(), 1, 201));
        WebView page = notice.findViewById(R.id.tv_msg);
        // The HTML arrives asynchronously; the first img src in it is the URL the bridge gets.
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(img.find());

        // what the page's script does when an image is tapped
        Object bridge = shadowOf(page).getJavascriptInterface("imagelistner");
        // Calls openImage by reflection, as the page's script does when an image is tapped.
        bridge.getClass().getMethod("openImage", String.class).invoke(bridge, img.group(1));
        Intent next = shadowOf(notice).getNextStartedActivity();
        assertEquals(ShowWebImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/files/n201.png", next.getStringExtra("image"));
        ShowWebImageActivity shown = start(ShowWebImageActivity.class, next);
        // Takes child 0 of the action bar host's content view as the screen's image view.
        ImageView image = (ImageView) shown.getActionBarHost().getContentView().getChildAt(0);
        // the downloaded image fades in over the placeholder
        animateUntil(() -> image.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) image.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable, 0);
    }

    // ---- helpers ----

    /** Launches the app (GuideActivity, agreeing if asked) and returns the intent it started the service with. */
    private static Intent startedByGuide(Class<? extends Service> type) {
        launchAndAgree();
        // Each service polled before the match is removed from the queue and not looked at again.
        for (Intent i; (i = shadowOf(App.getInstance()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Launches the app (GuideActivity), agreeing to the terms if asked. */
    private static void launchAndAgree() {
        start(GuideActivity.class);
        Dialog consent = ShadowDialog.getLatestDialog();
        // The consent dialog may be absent, so it is agreed to only when there is one.
        if (consent != null) {
            consent.findViewById(R.id.tv_agree).performClick();
        }
    }

    /** Runs a service for the intent as the system does: create, then the start command. */
    @SuppressWarnings("unchecked")
    private static Service run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Start flags 0 and start id 1 stand for a first start.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Heard heard;

    private Heard listen() {
        heard = new Heard();
        EventBus.getDefault().register(heard);
        return heard;
    }

    @After
    public void stopListening() {
        // Only tests that called listen registered a subscriber, so the others have nothing to
        // remove.
        if (heard != null) {
            EventBus.getDefault().unregister(heard);
        }
    }

    /** Events the app posts on its bus. */
    public static class Heard {
        /**
         * Only Blank and AreaChangedEvent are recorded, in the order they were delivered.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(Blank e) {
            events.add(e);
        }

        @Subscribe
        public void on(AreaChangedEvent e) {
            events.add(e);
        }
    }
}
