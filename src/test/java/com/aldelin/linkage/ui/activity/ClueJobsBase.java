package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.util.AttachUtil;
import com.aldelin.photopicker.Photo;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Helpers shared by the clue, topic and my-content job tests. */
public abstract class ClueJobsBase extends AppTestBase {

    /** Lets a late answer of this test arrive before the next test starts. */
    @After
    public void letAnswersArrive() {
        // Without this, an answer still in flight could toast or update views during the next
        // test.
        settle();
    }
    /** A point (WGS-84) inside 绥中镇 of 绥中县. */
    static final double LAT = 40.331, LON = 120.341;

    static void grant(String... permissions) {
        // Granted on the application shadow, so permission checks made by any activity see them.
        shadowOf(App.getInstance()).grantPermissions(permissions);
    }

    /** Publishes a clue at the test point as the logged-in user, through ClueApi, and returns it as the server lists it. */
    static InformationVo newClue(String content) {
        return newClue(content, LAT, LON, 0);
    }

    /** As {@link #newClue(String)}, at a WGS-84 point (sent with its BD-09 neighbour) and with a theme (0 = none). */
    static InformationVo newClue(String content, double lat, double lon, long themeId) {
        return newClue(content, lat, lon, themeId, null);
    }

    static InformationVo newClue(String content, double lat, double lon, long themeId, ArrayList<UploadAttach> files) {
        // The address carries the unique content too. The BD-09 pair uses the same offsets as
        // ChooseLocation's answer, followed by the raw WGS-84 point.
        BooleanResponse added = call(cb -> ClueApi.addInformation(null, content, "绥中县新华路" + content,
                lon + 0.0065, lat + 0.006, lon, lat, themeId, files, cb));
        // The server's error message becomes the assertion message.
        assertTrue(added.getErrorMessage(), added.isSuccess());
        return myClue(content);
    }

    /** The logged-in user's clue with this content (first page of "my clues"), or null. */
    static InformationVo myClue(String content) {
        // Only the first 10 rows are searched, so a clue with more than 10 newer ones is not
        // found.
        InformationPageResponse page = call(cb -> ClueApi.loadUserInformations(null, user().getId(), 1, 10, cb));
        assertTrue(page.getErrorMessage(), page.isSuccess());
        for (InformationVo vo : page.response.getModule().rows) {
            // Calling equals on content tolerates a null contentText.
            if (content.equals(vo.information.contentText)) {
                return vo;
            }
        }
        return null;
    }

    /** Opens the clue detail for a clue id, as a list row or a message does. */
    static ClueDetailActivity openDetail(long clueId) {
        ClueDetailActivity detail = start(ClueDetailActivity.class, ClueDetailActivity.getIntent(App.getInstance(),
                null, String.valueOf(clueId), false, false, 0, 0));
        // Either outcome ends the wait: a deleted clue makes the detail finish instead of loading.
        waitUntil(() -> detail.isFinishing() || detail.getClue() != null);
        settle();
        return detail;
    }

    /** Publishes a topic of 绥中县 as the logged-in user through ClueApi and returns it from "my topics". */
    static TopicVo newTopic(String content, long themeId) {
        return newTopic(content, themeId, null);
    }

    static TopicVo newTopic(String content, long themeId, ArrayList<UploadAttach> files) {
        BooleanResponse added = call(cb -> ClueApi.addCasualTalk(null, content, "211421", themeId, files, cb));
        assertTrue(added.getErrorMessage(), added.isSuccess());
        return myTopic(content);
    }

    static TopicVo myTopic(String content) {
        TopicPageResponse page = call(cb -> ClueApi.loadUserCasualTalks(null, 1, 10, cb));
        for (TopicVo vo : page.response.getModule().rows) {
            if (content.equals(vo.casualTalk.contentText)) {
                return vo;
            }
        }
        return null;
    }

    static TopicCommentActivity openTopic(long id) {
        TopicCommentActivity detail = start(TopicCommentActivity.class,
                TopicCommentActivity.getIntent(App.getInstance(), null, id, false, 0, 0));
        // && binds tighter than ||, so the wait ends on finishing, or once the content view exists
        // and has text.
        waitUntil(() -> detail.isFinishing() || detail.findViewById(R.id.topic_content) != null
                && ((TextView) detail.findViewById(R.id.topic_content)).length() > 0);
        settle();
        return detail;
    }

    /** The back office's hook: adds a handling step with this state (2 = completed) and reply to the clue. */
    static void setState(long clueId, int state, String reply) throws Exception {
        String body = admin("/admin/informationState?id=" + clueId + "&state=" + state
                + "&reply=" + java.net.URLEncoder.encode(reply, "UTF-8"));
        // This is a textual match on the raw body, so it expects no whitespace around the colon.
        assertTrue(body, body.contains("\"module\":true"));
    }

    /** The first shown TextView (not an input field) whose text contains the needle, or null (lays the window out first). */
    static TextView findText(Activity activity, String needle) {
        View decor = activity.getWindow().getDecorView();
        // Adapter-backed lists create their row views only during layout. The tall 6000 px window
        // lays out many rows at once so their text can be found.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 6000);
        return findText(decor, needle);
    }

    private static TextView findText(View view, String needle) {
        // EditText is skipped so text typed into an input never counts. isShown skips views that
        // are hidden themselves or through an ancestor.
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown()
                && ((TextView) view).getText().toString().contains(needle)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the earliest match in the tree wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), needle);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until a shown TextView with the needle appears on the activity's screen. */
    static TextView waitText(Activity activity, String needle) {
        final TextView[] found = {null};
        // An array carries the result out of the lambda, because captured locals must be
        // effectively final.
        waitUntil(() -> (found[0] = findText(activity, needle)) != null);
        return found[0];
    }

    /** Taps the view as a user would: the nearest clickable ancestor (itself included) or its list row. */
    static void tap(View view) {
        View row = view;
        while (!row.hasOnClickListeners()) {
            // Rows of an AdapterView have no listener of their own; their click goes through
            // performItemClick with the row's position and id.
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The map's marker of this clue, or null. */
    static Marker marker(BaiduMap map, long clueId) {
        for (Marker m : map.getMarkers()) {
            // Every marker is expected to carry its clue under "marker_infor".
            if (((InformationVo) m.getExtraInfo().get("marker_infor")).information.id == clueId) {
                return m;
            }
        }
        return null;
    }

    /** Registers a new user of 绥中镇 (registerUser) and logs in as that user through ClueApi. */
    static String registerFresh() {
        String mobile = registerUser(null, "21142101").mobile;
        login(mobile);
        return mobile;
    }

    /** A real small PNG file in the app's cache, as the photo picker hands it over. */
    static String imageFile(String name) throws IOException {
        File image = new File(App.getInstance().getCacheDir(), name);
        // A 40×30 opaque bitmap. PNG is lossless, so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image.getAbsolutePath();
    }

    /** One compressed image attachment, as AddClue/AddTopic prepare a picked photo. */
    static ArrayList<UploadAttach> imageAttach(String name) throws IOException {
        ArrayList<UploadAttach> files = new ArrayList<>();
        files.add(AttachUtil.createImageAttach(imageFile(name)));
        return files;
    }

    /** Waits until the activity shows a view with this id as VISIBLE (e.g. once an answer filled it), and returns it. */
    static View waitVisible(Activity activity, int id) {
        waitUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE);
        return activity.findViewById(id);
    }

    /** Waits until the TextView with this id shows exactly this text. */
    static void waitTextIs(Activity activity, int id, String text) {
        waitUntil(() -> activity.findViewById(id) != null && text.equals(((TextView) activity.findViewById(id)).getText().toString()));
    }

    /** A list holding one real small image file, as PhotoGridActivity returns it. */
    static ArrayList<Photo> pickedPhotos(String name) throws IOException {
        Photo photo = new Photo();
        photo.path = imageFile(name);
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(photo);
        return photos;
    }

    static String unique(String prefix) {
        // The nanoTime suffix keeps content unique across tests and runs against the same server,
        // which lookups by content rely on.
        return prefix + System.nanoTime();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static String str(int resId) {
        return App.getInstance().getString(resId);
    }

    /** Waits for the toast with this text. */
    static void waitToast(String text) {
        // Exact match, not containment.
        waitUntil(() -> text.equals(toast()));
    }

    static Intent nextStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent from the queue, so each start can be checked
        // only once, in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no start of " + type.getSimpleName(), next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return next;
    }
}
