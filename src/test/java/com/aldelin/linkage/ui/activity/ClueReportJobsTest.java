package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertArrayEquals;

import java.net.URL;

import java.io.InputStream;

import java.io.FileOutputStream;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

import com.aldelin.linkage.util.VideoRecordActivity;

import android.os.Environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.response.InformationListResponse;
import com.aldelin.linkage.api.response.InformationStepListResponse;
import com.aldelin.photopicker.PhotoGridActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;


public class ClueReportJobsTest extends ClueJobsBase {

    /** D1: publish button → AddClue; location from ChooseLocation (device fix); a photo; publish → stored with address, area and photo. */
    @Test
    public void d1_reportClueWithPickedLocationPhotoAndVideo() throws Exception {
        login(USER_MOBILE);
        setFix(LAT, LON);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.edit_information).performClick();
        AddClueActivity add = follow(main, AddClueActivity.class);

        // The location row opens ChooseLocation, which takes the device fix; Confirm returns the area.
        add.findViewById(R.id.choose_location).performClick();
        Intent chooseIntent = nextStarted(add, ChooseLocationActivity.class);
        ActivityController<ChooseLocationActivity> chooser = Robolectric.buildActivity(ChooseLocationActivity.class, chooseIntent).setup();
        settle();
        chooser.get().findViewById(R.id.confirm).performClick();
        waitUntil(() -> chooser.get().isFinishing());
        Intent location = shadowOf(chooser.get()).getResultIntent();
        assertEquals("211421", location.getStringExtra(ChooseLocationActivity.TAG_DEPARTMENT_NO));
        assertEquals("绥中县", location.getStringExtra(ChooseLocationActivity.TAG_ORG_NAME));
        shadowOf(add).receiveResult(chooseIntent, Activity.RESULT_OK, location);
        String address = location.getStringExtra(ChooseLocationActivity.TAG_LOCATION);

        // A photo from the picker: the "add" cell opens PhotoGridActivity, whose result lists a real image file.
        RecyclerView attach = add.findViewById(R.id.recyclerviwe_attach);
        attach.getChildAt(0).findViewById(R.id.image_view).performClick();
        Intent pick = nextStarted(add, PhotoGridActivity.class);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PhotoGridActivity.RESULT_LIST, pickedPhotos("d1.png")));

        // A recorded video: it goes to the center server's upload first, then with the clue.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        add.findViewById(R.id.video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent recordVideo = nextStarted(add, VideoRecordActivity.class);
        File video = new File(recordVideo.getStringExtra("videoPath"));
        byte[] videoBytes = "d1 video bytes".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(videoBytes);
        }
        shadowOf(add).receiveResult(recordVideo, Activity.RESULT_OK, new Intent().putExtra("videoPath", video.getAbsolutePath()));
        resume(add);

        String content = unique("路灯不亮");
        ((EditText) add.findViewById(R.id.content)).setText(content);
        add.getActionBarHost().getRightView().getChildAt(0).performClick();

        waitToast(str(R.string.add_information_success));
        Intent back = nextStarted(add, MainActivity.class);
        assertEquals("tab_square", back.getStringExtra("target"));
        InformationVo stored = myClue(content);
        assertNotNull(stored);
        assertEquals(address, stored.information.address);
        assertEquals("211421", stored.information.departmentNo);
        assertEquals(1, stored.imgAttachFiles.size());
        assertEquals(1, stored.videoAttachFiles.size());
        try (InputStream in = new URL(stored.videoAttachFiles.get(0).physicsFullFileName).openStream()) {
            assertArrayEquals(videoBytes, in.readAllBytes());
        }
    }

    /** D2: a fix in 兴城市 → ChooseLocation returns its address, point, area and clue themes; AddClue offers them and warns of the other area. */
    @Test
    public void d2_pickLocationInAnotherArea() {
        login(USER_MOBILE);
        App.getInstance().fillAreaFromUser(); // the working area is the user's 绥中县, as MainActivity sets it
        setFix(40.61, 120.73);
        AddClueActivity add = start(AddClueActivity.class);
        add.findViewById(R.id.choose_location).performClick();
        Intent chooseIntent = nextStarted(add, ChooseLocationActivity.class);
        ChooseLocationActivity chooser = start(ChooseLocationActivity.class, chooseIntent);
        settle();
        String address = ((EditText) chooser.findViewById(R.id.search_key)).getText().toString();
        chooser.findViewById(R.id.confirm).performClick();

        waitUntil(chooser::isFinishing);
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals(address, picked.getStringExtra(ChooseLocationActivity.TAG_LOCATION));
        assertEquals(40.61, picked.getDoubleExtra(ChooseLocationActivity.TAG_LATITUDE, 0), 0.01);
        assertEquals(120.73, picked.getDoubleExtra(ChooseLocationActivity.TAG_LONGITUDE, 0), 0.02);
        assertEquals("211481", picked.getStringExtra(ChooseLocationActivity.TAG_DEPARTMENT_NO));
        ArrayList<ThemeLabel> themes = picked.getParcelableArrayListExtra(ChooseLocationActivity.TAG_THEME_LIST);
        assertEquals("旅游服务", themes.get(0).name);
        shadowOf(add).receiveResult(chooseIntent, Activity.RESULT_OK, picked);
        assertEquals(add.getString(R.string.clue_adding_format, "兴城市"), toast());
        assertEquals(address, ((TextView) add.findViewById(R.id.choose_location)).getText().toString());
        assertEquals(themes.size() + 1, ((RecyclerView) add.findViewById(R.id.recyclerviwe_theme)).getAdapter().getItemCount());
    }

    /** D3: own clue handled (state 2) → official tab footer "repeat" → RepeatClue → appended to the clue. */
    @Test
    public void d3_appendToHandledClue() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("井盖缺失"));
        setState(clue.information.id, 2, "已处理");
        ClueDetailActivity detail = openDetail(clue.information.id);

        waitVisible(detail, R.id.clue_repeat_layout);
        detail.findViewById(R.id.clue_repeat).performClick();
        RepeatClueActivity append = follow(detail, RepeatClueActivity.class);
        String more = unique("还是没修好");
        ((EditText) append.findViewById(R.id.append_content)).setText(more);
        append.getActionBarHost().getRightView().getChildAt(0).performClick();

        waitToast(str(R.string.add_information_success));
        assertEquals("tab_square", nextStarted(append, MainActivity.class).getStringExtra("target"));
        InformationListResponse all = call(cb -> ClueApi.loadInformationByParent(null, String.valueOf(clue.information.id), cb));
        assertEquals(2, all.response.getModule().size());
        assertEquals(more, all.response.getModule().get(1).information.contentText);
    }

    /** D4: own handled clue → evaluate bar: 4 stars, submit → stored score, bar locked as "already scored". */
    @Test
    public void d4_rateHandling() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("噪音扰民"));
        setState(clue.information.id, 2, "已处理");
        ClueDetailActivity detail = openDetail(clue.information.id);

        RatingBar bar = detail.findViewById(R.id.clue_evaluate_ratingbar);
        bar.setRating(4);
        waitVisible(detail, R.id.clue_evaluate_submit).performClick();

        waitToast(str(R.string.success_score));
        assertTrue(bar.isIndicator());
        assertEquals(str(R.string.already_score), ((TextView) detail.findViewById(R.id.clue_evaluate_header)).getText().toString());
        InformationStepListResponse steps = call(cb -> ClueApi.loadInformationSteps(null, String.valueOf(clue.information.id), cb));
        assertEquals(4, steps.response.getModule().get(0).score);
    }

    /** D5: own clue on the map → card → detail → "…" sheet → delete → confirm: toast, detail closes, gone from map and my clues. */
    @Test
    public void d5_deleteOwnClue() {
        login(USER_MOBILE);
        double lat = 40.078, lon = 120.097;
        setFix(lat, lon);
        String content = unique("违章停车");
        InformationVo clue = newClue(content, lat, lon, 0);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_information).performClick();
        settle();
        BaiduMap map = ((TextureMapView) main.findViewById(R.id.mapview)).getMap();
        waitUntil(() -> marker(map, clue.information.id) != null);
        map.performMarkerClick(marker(map, clue.information.id));
        main.findViewById(R.id.root_view).performClick();
        ClueDetailActivity detail = follow(main, ClueDetailActivity.class);
        waitUntil(() -> detail.getClue() != null);

        detail.findViewById(R.id.operation_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.report).getVisibility());
        sheet.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tq_dialog_cancel).performClick();

        waitToast(str(R.string.delete_success));
        assertTrue(detail.isFinishing());
        assertNull(marker(map, clue.information.id));
        assertNull(myClue(content));
    }
}
