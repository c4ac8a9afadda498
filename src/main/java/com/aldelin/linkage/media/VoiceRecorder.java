/*
 * Process-wide entry point for voice takes: it owns the temp recording directory, names each take
 * and drives one Mp3Recorder at a time. startRecord stops any take still running, creates a new
 * 8000 Hz Mp3Recorder writing to a timestamped MP3 path and gives it the caller's Handler.
 * stopRecord ends capture and keeps the file, while cancelRecord ends capture and deletes the
 * file. getCurrentPath returns the latest take's path until a cancel clears it to null.
 */
package com.aldelin.linkage.media;

import android.os.Handler;
import android.text.TextUtils;

import com.aldelin.linkage.App;
import com.aldelin.mobilelibrary.util.StorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录制音频。
 */
public class VoiceRecorder {

    /**
     * Created lazily by getInstance with double-checked locking on the class object.
     */
    private static VoiceRecorder instance;

    private String recordDir;
    private Mp3Recorder mp3Recorder;
    private String currentPath;
    private boolean recording;

    public VoiceRecorder() {
        // Resolves the recording directory under linkage/temp/recording through StorageUtil and
        // creates it if missing.
        File mSD = StorageUtil.getDirectory("linkage/temp/recording", App.getInstance());
        if (!mSD.exists()) {
            mSD.mkdirs();
        }
        recordDir = mSD.getAbsolutePath();
    }

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder();
                }
            }
        }
        return instance;
    }

    private String generateFileName() {
        // Year through seconds joined by underscores, followed by .mp3; a new formatter is built
        // on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String name = format.format(new Date());
        return name + ".mp3";
    }

    public void startRecord(Handler mHandler) {
        try {
            File file2 = new File(recordDir);
            // Recreated here in case the directory was removed after construction.
            if (!file2.exists()) {
                file2.mkdirs();
            }
            recording = false;
            File file = new File(file2, generateFileName());
            currentPath = file.getAbsolutePath();

            // Only the running recorder's flag is cleared; its thread finishes its own file while
            // the new recorder starts.
            if (mp3Recorder != null && mp3Recorder.isRecording()) {
                mp3Recorder.stopRecording();
            }

            // The rate is fixed at 8000 Hz, which makes Mp3Recorder's sample buffer 80,000 shorts.
            mp3Recorder = new Mp3Recorder(currentPath, 8000);
            if (mHandler != null) {
                mp3Recorder.setHandler(mHandler);
            }
            mp3Recorder.startRecording();
            recording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopRecord() {
        recording = false;
        if (mp3Recorder != null && mp3Recorder.isRecording()) {
            mp3Recorder.stopRecording();
        }
    }

    public void cancelRecord() {
        stopRecord();
        // The file is deleted at most once, because currentPath is nulled; a second cancel or a
        // later getCurrentPath finds null.
        if (!TextUtils.isEmpty(currentPath)) {
            File file = new File(currentPath);
            file.delete();
            currentPath = null;
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }
}
