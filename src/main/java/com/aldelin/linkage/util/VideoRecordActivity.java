/*
 * Hosts a VideoRecordView that writes to the path passed in the videoPath extra; one button
 * toggles recording, and the view's listener callbacks end the activity with a result for the
 * caller.
 */
package com.aldelin.linkage.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.aldelin.linkage.R;
import com.aldelin.linkage.media.VideoRecordView;

import java.io.File;

/**
 * Records a clue video into the file named by the "videoPath" extra and hands the recorded file
 * back under the same extra. The button starts the recording, and stops it once it runs.
 */
public class VideoRecordActivity extends FragmentActivity implements VideoRecordView.RecordListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        final VideoRecordView recordView = (VideoRecordView) findViewById(R.id.video_record_view);
        // Set before the button can start a recording, so the view already knows its target file.
        recordView.setVideoFile(getIntent().getStringExtra("videoPath"));
        recordView.setRecordListener(this);
        final Button recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordView.isRecording()) {
                    recordView.stopRecord();
                } else {
                    // Only starting switches the label; a stop leaves it unchanged.
                    recordView.startRecord();
                    recordButton.setText(R.string.video_record_stop);
                }
            }
        });
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordComplete(File recordFile) {
        // The caller reads the recorded file back from the same videoPath extra it passed in, as
        // an absolute path.
        setResult(RESULT_OK, new Intent().putExtra("videoPath", recordFile.getAbsolutePath()));
        finish();
    }

    @Override
    public void onRecordCancel() {
        // No data intent is set, so the caller receives RESULT_CANCELED with null data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
