/*
 * Camera preview and video capture panel with in-place playback of the result. The record
 * surface's callback opens the camera when the surface is created and releases the recorder and
 * camera when it is destroyed. startRecord builds a MediaRecorder on the unlocked camera and
 * writes to the file given to setVideoFile; stopRecord finishes the file, frees the camera and
 * switches to the play surface and play button. The play button replays the same file on the
 * second SurfaceView through a reused MediaPlayer. setVideoFile must come before startRecord,
 * because prepareRecorder refuses to record without a file.
 */
package com.aldelin.linkage.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldelin.linkage.R;

import java.io.File;
import java.io.IOException;

public class VideoRecordView extends LinearLayout{
    private MediaRecorder recorder;// This is for recoring video
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private SurfaceView recordSurfaceView;// View for showing the recorded video
    private SurfaceView playSurfaceView;// View for playing video
    /**
     * Guards startRecord and stopRecord; it is also cleared when the surface is destroyed during a
     * take.
     */
    private boolean recording = false;
    private ImageView vPlayBtn;
    private File videoFile;
    private Context context;
    private MediaPlayer player;
    private FrameLayout container;
    private Chronometer chronometer;
    private RecordListener recordListener;

    public VideoRecordView(Context context) {
        this(context, null);
    }

    public VideoRecordView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @SuppressLint("NewApi")
    public VideoRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Both shorter constructors end here, so the layout is inflated and wired once whichever
        // constructor is used.
        initView();
    }

    /**
     * 初始化畫面
     */
    private void initView() {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflates the child layout into this LinearLayout itself, so the findViewById calls below
        // search this view's own children.
        mInflater.inflate(R.layout.video_record_child_layout, this);
        // Must run after inflation, because it looks up the container in the inflated layout.
        adjustContainerSize();
        recordSurfaceView = (SurfaceView) findViewById(R.id.recordSurfaceView);
        playSurfaceView = (SurfaceView) findViewById(R.id.playView);
        this.chronometer = (Chronometer) findViewById(R.id.chronometer);
        vPlayBtn = (ImageView) findViewById(R.id.playVideo);
        surfaceHolder = recordSurfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // This callback ties the camera's lifetime to the preview surface.
        surfaceHolder.addCallback(new CameraSurfaceCallback());
        vPlayBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                playVideo();
            }
        });
        recordSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Does nothing if the surface is touched while the camera is released, for example
                // after stopRecord.
                if (camera != null) {
                    camera.autoFocus(null);
                }
                return true;
            }
        });
    }

    /**
     * Adjust the container size
     */
    private void adjustContainerSize() {
        container = (FrameLayout) findViewById(R.id.container);
        // Sizes the container to the full screen width with a 4:3 portrait height; for example, a
        // 1080-pixel-wide screen gives 1080 × 1440.
        int phoneWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        LayoutParams params =
                (android.widget.LinearLayout.LayoutParams) container.getLayoutParams();
        params.width = phoneWidth;
        params.height = phoneWidth * 4 / 3;
        container.setLayoutParams(params);
    }

    private class CameraSurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            openCamera();
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The recorder goes first because it holds the unlocked camera; releaseRecorder locks
            // the camera again so that releaseCamera can free it.
            releaseRecorder();
            recording = false;
            releaseCamera();
        }
    }

    /**
     * 開啟攝影機
     */
    private void openCamera() {
        // Opens a camera only when none is held, so calls from surfaceCreated and prepareRecorder
        // reuse an open camera.
        if (camera == null) {
            // Camera.open() takes the first back-facing camera; the preview is rotated 90 degrees
            // for the portrait container.
            camera = Camera.open();
            camera.getParameters().getSupportedVideoSizes();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.setDisplayOrientation(90);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getAndroidSDKVersion() {
        int version = 0;
        try {
            // Build.VERSION.SDK is a string; if it doesn't parse, 0 is returned and
            // prepareRecorder takes the older-device branch.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            version = 0;
        }
        return version;
    }

    /**
     * 開啟MediaRecoder
     */
    @SuppressLint("NewApi")
    private boolean prepareRecorder() {
        // The camera is released after stopRecord, so it is reopened here for the next take.
        if (camera == null) {
            openCamera();
        }
        recorder = new MediaRecorder();
        // Unlocked before setCamera so that MediaRecorder can drive it; releaseRecorder locks it
        // again.
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setOrientationHint(90);
        // Sources are set before the output format or profile, as the MediaRecorder call order
        // requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (getAndroidSDKVersion() < 8) {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        } else {
            CamcorderProfile profile = null;
            // Prefers the QVGA profile and falls back to 480P; the profile supplies the format,
            // encoders and size, and the video bit rate is then halved, so 2,000,000 bps becomes
            // 1,000,000.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA))
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            else
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            recorder.setProfile(profile);
            recorder.setVideoEncodingBitRate(profile.videoBitRate / 2);
        }
        if (videoFile == null) {
            // Returns false with the recorder already created and the camera unlocked;
            // startRecord's else branch then calls releaseRecorder to undo both.
            return false;
        }
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            // prepare has to follow all the setters above; on failure the recorder is torn down
            // and the camera relocked.
            recorder.prepare();
        } catch (IllegalStateException e) {
            releaseRecorder();
            return false;
        } catch (IOException e) {
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * 播放影片
     */
    private void playVideo() {
        // Hides the preview and play button and shows the play surface; one MediaPlayer is kept
        // across plays.
        recordSurfaceView.setVisibility(View.GONE);
        playSurfaceView.setVisibility(View.VISIBLE);
        vPlayBtn.setVisibility(View.GONE);
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset returns the reused player to idle so that a later play can set the data source
            // again.
            player.reset();
            player.setDataSource(videoFile.getAbsolutePath());
            player.setDisplay(playSurfaceView.getHolder());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Brings the play button back when the clip ends so the clip can be replayed; the listener
        // is attached again on each call.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                vPlayBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    private void releaseRecorder() {
        // Acts only when a recorder exists, so a second call, or a call before any take, leaves
        // the camera alone.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            // Gives the camera back to this Camera object after MediaRecorder has used it.
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * 開始錄影
     */
    public void startRecord() {
        // Switches from playback back to the preview before recording again.
        if (recordSurfaceView.getVisibility() == View.GONE) {
            recordSurfaceView.setVisibility(View.VISIBLE);
        }
        if (playSurfaceView.getVisibility() == View.VISIBLE) {
            playSurfaceView.setVisibility(View.GONE);
        }
        // Starts only when idle and the recorder prepared; the chronometer is restarted from the
        // current time so that it shows the take's length.
        if (!recording && prepareRecorder()) {
            recorder.start();
            if (recordListener != null) {
                recordListener.onRecordStart();
            }
            chronometer.setVisibility(View.VISIBLE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            recording = true;
        } else {
            // Runs both when prepare fails and when the method is called during a take; the
            // recorder is released only in the first case, so a running take continues.
            if (recordListener != null) {
                recordListener.onRecordCancel();
            }
            if (!recording) {
                releaseRecorder();
            }
        }
    }

    public void discardAndRestart() {
        vPlayBtn.setVisibility(View.GONE);
        // videoFile is unchanged, so the old file is deleted and the next take records to the same
        // path.
        videoFile.delete();
        startRecord();
    }

    /**
     * 結束錄影
     */
    public void stopRecord() {
        if (recording) {
            // stop finalises the file, and the listener is told before the recorder and camera are
            // released.
            recorder.stop();
            if (recordListener != null) {
                // The listener gets the file after recorder.stop() finalises it.
                recordListener.onRecordComplete(videoFile);
            }
            releaseRecorder();
            camera.lock();
            recording = false;
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setVisibility(View.GONE);
            // With the camera released, the next startRecord reopens it through prepareRecorder.
            releaseCamera();
            // The play surface and button are shown so the user can review the take.
            playSurfaceView.setVisibility(View.VISIBLE);
            vPlayBtn.setVisibility(View.VISIBLE);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setVideoFile(String filePath) {
        // Only builds the File object; nothing exists on disk until the recorder writes to it.
        this.videoFile = new File(filePath);
    }

    /**
     * onRecordCancel fires whenever startRecord does not start a take, including a call made
     * during a take.
     */
    public interface RecordListener {
        public void onRecordStart();

        public void onRecordComplete(File recordFile);

        public void onRecordCancel();
    }
}
