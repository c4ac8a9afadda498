/*
 * Runs the main clue jobs end to end against the server: reporting a clue with a chosen location
 * plus photo, voice and video attachments; picking a location in another county; appending to a
 * handled clue twice; rating the handling; and deleting an own clue from the map. Each test drives
 * real activities under Robolectric and passes results between them with receiveResult. Device
 * pieces the screens read, namely the location fix, the microphone, the camera and the camcorder
 * profile, are set in Robolectric shadows beforehand. Stored results are checked through ClueApi
 * or myClue, and the attachment URLs are read back to compare bytes with what was recorded.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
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
import com.aldelin.linkage.media.AudioPlayer;
import com.aldelin.linkage.media.VoiceRecorder;
import com.aldelin.linkage.util.VideoRecordActivity;
import com.aldelin.photopicker.PhotoGridActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Uses ClueJobsBase's helpers to publish clues, open details and wait for answers.
 */
public class ClueReportJobsTest extends ClueJobsBase {

    /** Publish button → AddClue; location from ChooseLocation (device fix); a photo, a voice note, a video; publish → stored with address, area and attachments. */
    @Test
    public void reportClueWithPickedLocationPhotoVoiceAndVideo() throws Exception {
        login(USER_MOBILE);
        // The fix is the test point, so ChooseLocation later returns 绥中县 with department 211421.
        setFix(LAT, LON);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.edit_information).performClick();
        // follow yields the AddClue screen started from main's publish button.
        AddClueActivity add = follow(main, AddClueActivity.class);

        // The location row opens ChooseLocation, which takes the device fix; Confirm returns the area.
        add.findViewById(R.id.choose_location).performClick();
        Intent chooseIntent = nextStarted(add, ChooseLocationActivity.class);
        // The chooser is built from the exact intent AddClue sent, so its result can be handed
        // back to that request.
        ActivityController<ChooseLocationActivity> chooser = Robolectric.buildActivity(ChooseLocationActivity.class, chooseIntent).setup();
        settle();
        chooser.get().findViewById(R.id.confirm).performClick();
        // The chooser finishes once the answer for the fix has arrived, so its result intent is
        // read only after that.
        waitUntil(() -> chooser.get().isFinishing());
        Intent location = shadowOf(chooser.get()).getResultIntent();
        assertEquals("211421", location.getStringExtra(ChooseLocationActivity.TAG_DEPARTMENT_NO));
        assertEquals("绥中县", location.getStringExtra(ChooseLocationActivity.TAG_ORG_NAME));
        shadowOf(add).receiveResult(chooseIntent, Activity.RESULT_OK, location);
        String address = location.getStringExtra(ChooseLocationActivity.TAG_LOCATION);

        // A photo from the picker: the "add" cell opens PhotoGridActivity, whose result lists a real image file.
        RecyclerView attach = add.findViewById(R.id.recyclerviwe_attach);
        // The first cell of the attachment list is the add cell, and its image_view opens the
        // photo picker.
        attach.getChildAt(0).findViewById(R.id.image_view).performClick();
        Intent pick = nextStarted(add, PhotoGridActivity.class);
        // The picker's answer is a list holding one real PNG under RESULT_LIST.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PhotoGridActivity.RESULT_LIST, pickedPhotos("d1.png")));

        // A voice note: the record button held for over a second records the microphone as MP3, which plays back.
        File voice = recordVoiceNote(add);
        byte[] voiceBytes = Files.readAllBytes(voice.toPath());
        // An MP3 frame starts with eleven set sync bits: the first byte is 0xff, and the top three
        // bits of the second byte match the 0xe0 mask.
        assertTrue(voiceBytes.length > 0 && (voiceBytes[0] & 0xff) == 0xff && (voiceBytes[1] & 0xe0) == 0xe0); // MP3 frame sync
        // ShadowMediaPlayer needs media info for this path, here 1200 ms long with no preparation
        // delay, before playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1200, 0));
        add.findViewById(R.id.record_source).performClick();
        // The first click starts playback, so the duration is above zero; the same control is
        // clicked again before the test moves on.
        assertTrue(AudioPlayer.getDuration() > 0);
        add.findViewById(R.id.record_source).performClick();

        // A video recorded through the record screen's button: it goes to the center server's upload first, then with the clue.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is reported as mounted just before, so the record intent gets a videoPath on the
        // card.
        add.findViewById(R.id.video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent recordVideo = nextStarted(add, VideoRecordActivity.class);
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // VideoRecordActivity needs back camera 0 and a QVGA profile for it: 10 s, MPEG-4 with
        // H.264 at 512000 bit/s and 30 fps, 320x240, and AAC at 64000 bit/s, 8000 Hz, one channel.
        ShadowCamera.addCameraInfo(0, backCamera);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                10, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 512000, 30, 320, 240,
                MediaRecorder.AudioEncoder.AAC, 64000, 8000, 1, CamcorderProfile.QUALITY_QVGA));
        VideoRecordActivity recorder = start(VideoRecordActivity.class, recordVideo);
        // The first press starts recording. The test bytes are then written to videoPath in place
        // of camera output, and the second press stops recording and finishes the screen.
        recorder.findViewById(R.id.record_button).performClick();
        byte[] videoBytes = "d1 video bytes".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(recordVideo.getStringExtra("videoPath"))) {
            out.write(videoBytes); // what the camera records
        }
        recorder.findViewById(R.id.record_button).performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's own result code and intent go back to AddClue, followed by the resume it
        // gets on return.
        shadowOf(add).receiveResult(recordVideo, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        resume(add);

        String content = unique("路灯不亮");
        ((EditText) add.findViewById(R.id.content)).setText(content);
        add.getActionBarHost().getRightView().getChildAt(0).performClick();

        // On success AddClue starts MainActivity with target tab_square.
        waitToast(str(R.string.add_information_success));
        Intent back = nextStarted(add, MainActivity.class);
        assertEquals("tab_square", back.getStringExtra("target"));
        InformationVo stored = myClue(content);
        assertNotNull(stored);
        assertEquals(address, stored.information.address);
        assertEquals("211421", stored.information.departmentNo);
        assertEquals(1, stored.imgAttachFiles.size());
        assertEquals(1, stored.videoAttachFiles.size());
        // The stored video URL returns exactly the bytes written above, which shows the upload
        // carried them unchanged.
        try (InputStream in = new URL(stored.videoAttachFiles.get(0).physicsFullFileName).openStream()) {
            assertArrayEquals(videoBytes, in.readAllBytes());
        }
        assertEquals(1, stored.voiceAttachFiles.size());
        // Likewise, the voice attachment holds the same bytes as the kept recording.
        try (InputStream in = new URL(stored.voiceAttachFiles.get(0).physicsFullFileName).openStream()) {
            assertArrayEquals(voiceBytes, in.readAllBytes());
        }
    }

    /**
     * Holds AddClue's record button as a user does, until it has recorded for 1.5 s of clock, while
     * the microphone gives a tone in real time (8000 Hz, 100 ms a read); returns the recording that
     * the screen kept.
     */
    private static File recordVoiceNote(AddClueActivity add) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // 800 samples at 8000 Hz make 100 ms of sound; fewer are given when the caller
                // asks for less.
                int samples = Math.min(size, 800); // 100 ms a read
                for (int i = 0; i < samples; i++) {
                    // A sine with amplitude 6000 gives a steady tone, not silence.
                    buffer[offset + i] = (short) (6000 * Math.sin(i * 0.3));
                }
                // samples / 8 ms of sleep, for example 800 / 8 = 100 ms, makes the reads arrive in
                // real time.
                sleep(samples / 8);
                return samples;
            }
        });
        View record = add.findViewById(R.id.record);
        Dialog before = ShadowDialog.getLatestDialog();
        // The down event starts the press at time 0.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The press becomes a long press, which starts the recorder; its dialog shows once it records.
        for (int frames = 150; frames > 0; ) {
            // Each frame advances Robolectric's clock 10 ms, runs the main looper and waits 10 ms
            // of real time. Only frames in which a new recording dialog is showing count, so the
            // 150 counted frames give 1.5 s of recording clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != before && shown.isShowing()) {
                frames--;
            }
        }
        // The up event at 2000 ms ends the press, and with it the recording.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        // record_source is VISIBLE once a recording has been kept.
        assertEquals(View.VISIBLE, add.findViewById(R.id.record_source).getVisibility());
        // The kept file is the VoiceRecorder singleton's current path.
        return new File(VoiceRecorder.getInstance().getCurrentPath());
    }

    /** Waits in real time (SystemClock.sleep moves Robolectric's clock instead). */
    private static void sleep(long millis) {
        // Thread.sleep does not move Robolectric's clock, so the recorder thread gets real time.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt turns into an AssertionError so that the test fails rather than
            // carrying on.
            throw new AssertionError(e);
        }
    }

    /** A fix in 兴城市 → ChooseLocation returns its address, point, area and clue themes; AddClue offers them and warns of the other area. */
    @Test
    public void pickLocationInAnotherArea() {
        login(USER_MOBILE);
        App.getInstance().fillAreaFromUser(); // the working area is the user's 绥中县, as MainActivity sets it
        // This fix lies in 兴城市 (211481), not in the user's working county.
        setFix(40.61, 120.73);
        AddClueActivity add = start(AddClueActivity.class);
        add.findViewById(R.id.choose_location).performClick();
        Intent chooseIntent = nextStarted(add, ChooseLocationActivity.class);
        ChooseLocationActivity chooser = start(ChooseLocationActivity.class, chooseIntent);
        settle();
        // The search field holds the address located for the fix, which the result must carry back
        // unchanged.
        String address = ((EditText) chooser.findViewById(R.id.search_key)).getText().toString();
        chooser.findViewById(R.id.confirm).performClick();

        waitUntil(chooser::isFinishing);
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals(address, picked.getStringExtra(ChooseLocationActivity.TAG_LOCATION));
        // The returned point stays within 0.01 degrees of latitude and 0.02 degrees of longitude
        // of the fix.
        assertEquals(40.61, picked.getDoubleExtra(ChooseLocationActivity.TAG_LATITUDE, 0), 0.01);
        assertEquals(120.73, picked.getDoubleExtra(ChooseLocationActivity.TAG_LONGITUDE, 0), 0.02);
        assertEquals("211481", picked.getStringExtra(ChooseLocationActivity.TAG_DEPARTMENT_NO));
        ArrayList<ThemeLabel> themes = picked.getParcelableArrayListExtra(ChooseLocationActivity.TAG_THEME_LIST);
        assertEquals("旅游服务", themes.get(0).name);
        shadowOf(add).receiveResult(chooseIntent, Activity.RESULT_OK, picked);
        // The picked area differs from the working area, so AddClue warns with clue_adding_format
        // naming 兴城市.
        assertEquals(add.getString(R.string.clue_adding_format, "兴城市"), toast());
        assertEquals(address, ((TextView) add.findViewById(R.id.choose_location)).getText().toString());
        // The theme list shows every returned theme plus one more item.
        assertEquals(themes.size() + 1, ((RecyclerView) add.findViewById(R.id.recyclerviwe_theme)).getAdapter().getItemCount());
    }

    /** Own clue handled (state 2) → official tab footer "repeat" → RepeatClue → appended; once that is handled, a second append shows the first above it. */
    @Test
    public void appendToHandledClueTwice() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("井盖缺失"));
        // The state 2 reply makes the clue handled, which shows the repeat footer on its detail.
        setState(clue.information.id, 2, "已处理");
        RepeatClueActivity append = openRepeat(clue.information.id);
        // The first append has no earlier append, so append1 is GONE.
        assertEquals(View.GONE, append.findViewById(R.id.append1).getVisibility());
        String more = unique("还是没修好");
        publishAppend(append, more);
        // loadInformationByParent lists the original first and then the appends in order, so index
        // 1 is this append.
        InformationListResponse all = call(cb -> ClueApi.loadInformationByParent(null, String.valueOf(clue.information.id), cb));
        assertEquals(2, all.response.getModule().size());
        assertEquals(more, all.response.getModule().get(1).information.contentText);

        // The first append is marked handled before the second round.
        setState(all.response.getModule().get(1).information.id, 2, "已再次处理");
        RepeatClueActivity second = openRepeat(clue.information.id);
        View earlier = second.findViewById(R.id.append1);
        assertEquals(View.VISIBLE, earlier.getVisibility());
        // The second RepeatClue shows the first append's text in append1.
        assertEquals(more, ((TextView) earlier.findViewById(R.id.append_content)).getText().toString());
        String last = unique("仍有积水");
        publishAppend(second, last);
        all = call(cb -> ClueApi.loadInformationByParent(null, String.valueOf(clue.information.id), cb));
        assertEquals(3, all.response.getModule().size());
        assertEquals(last, all.response.getModule().get(2).information.contentText);
    }

    private static RepeatClueActivity openRepeat(long clueId) {
        ClueDetailActivity detail = openDetail(clueId);
        // Clicks repeat only after its footer is VISIBLE, that is, once the detail has loaded the
        // clue.
        waitVisible(detail, R.id.clue_repeat_layout);
        detail.findViewById(R.id.clue_repeat).performClick();
        return follow(detail, RepeatClueActivity.class);
    }

    private static void publishAppend(RepeatClueActivity append, String content) {
        // The previous append left the same success toast, so it is reset to keep waitToast from
        // matching the old one.
        ShadowToast.reset();
        ((EditText) append.findViewById(R.id.append_content)).setText(content);
        append.getActionBarHost().getRightView().getChildAt(0).performClick();
        waitToast(str(R.string.add_information_success));
        assertEquals("tab_square", nextStarted(append, MainActivity.class).getStringExtra("target"));
    }

    /** Own handled clue → evaluate bar: 4 stars, submit → stored score, bar locked as "already scored". */
    @Test
    public void rateHandling() throws Exception {
        login(USER_MOBILE);
        InformationVo clue = newClue(unique("噪音扰民"));
        setState(clue.information.id, 2, "已处理");
        ClueDetailActivity detail = openDetail(clue.information.id);

        RatingBar bar = detail.findViewById(R.id.clue_evaluate_ratingbar);
        // The rating is set before the submit view appears, and it is sent when submit is clicked.
        bar.setRating(4);
        waitVisible(detail, R.id.clue_evaluate_submit).performClick();

        waitToast(str(R.string.success_score));
        // isIndicator means the bar takes no more input, and the header reads already_score.
        assertTrue(bar.isIndicator());
        assertEquals(str(R.string.already_score), ((TextView) detail.findViewById(R.id.clue_evaluate_header)).getText().toString());
        InformationStepListResponse steps = call(cb -> ClueApi.loadInformationSteps(null, String.valueOf(clue.information.id), cb));
        assertEquals(4, steps.response.getModule().get(0).score);
    }

    /** Own clue on the map → card → detail → "…" sheet → delete → confirm: toast, detail closes, gone from map and my clues. */
    @Test
    public void deleteOwnClue() {
        login(USER_MOBILE);
        // The fix and the clue share this point, so the map around the fix shows the clue's
        // marker.
        double lat = 40.078, lon = 120.097;
        setFix(lat, lon);
        String content = unique("违章停车");
        InformationVo clue = newClue(content, lat, lon, 0);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_information).performClick();
        settle();
        BaiduMap map = ((TextureMapView) main.findViewById(R.id.mapview)).getMap();
        // Markers arrive after the map loads its clues, so the test polls for this clue's marker.
        waitUntil(() -> marker(map, clue.information.id) != null);
        map.performMarkerClick(marker(map, clue.information.id));
        // The marker click shows a card, and clicking root_view on it opens the detail.
        main.findViewById(R.id.root_view).performClick();
        ClueDetailActivity detail = follow(main, ClueDetailActivity.class);
        waitUntil(() -> detail.getClue() != null);

        detail.findViewById(R.id.operation_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // On an own clue the sheet hides report and offers delete.
        assertEquals(View.GONE, sheet.findViewById(R.id.report).getVisibility());
        sheet.findViewById(R.id.delete).performClick();
        // tq_dialog_cancel in the confirm dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.tq_dialog_cancel).performClick();

        waitToast(str(R.string.delete_success));
        assertTrue(detail.isFinishing());
        // After the delete, the clue's marker is gone from the map and the clue is gone from my
        // clues.
        assertNull(marker(map, clue.information.id));
        assertNull(myClue(content));
    }
}
