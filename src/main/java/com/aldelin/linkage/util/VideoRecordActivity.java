package com.aldelin.linkage.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.aldelin.linkage.media.VideoRecordView;

import java.io.File;

/**
 * Records a clue video into the file named by the "videoPath" extra and hands the recorded file
 * back under the same extra.
 */
public class VideoRecordActivity extends FragmentActivity implements VideoRecordView.RecordListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoRecordView recordView = new VideoRecordView(this);
        setContentView(recordView);
        recordView.setVideoFile(getIntent().getStringExtra("videoPath"));
        recordView.setRecordListener(this);
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordComplete(File recordFile) {
        setResult(RESULT_OK, new Intent().putExtra("videoPath", recordFile.getAbsolutePath()));
        finish();
    }

    @Override
    public void onRecordCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
