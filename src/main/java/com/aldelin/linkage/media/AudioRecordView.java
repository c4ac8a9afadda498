/*
 * Press-and-hold voice recording button. A long click starts the shared VoiceRecorder with this
 * view's handler, the recorder thread reports back through that handler, and touch events decide
 * whether the take is kept, discarded or cancelled. The START message opens the volume dialog only
 * if the finger is still down, RECORD_MESSAGE drives the level shown, and END or an error code
 * leads to finishRecording. Dragging outside the view during a take switches to the cancel state,
 * so lifting the finger there deletes the file. The pressing, recording, state and recordStartTime
 * fields are shared by the touch path and the handler, and reset clears them together.
 */
package com.aldelin.linkage.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldelin.linkage.util.ToastUtil;

/**
 * Audio container
 */
public class AudioRecordView extends ImageView {
    /**
     * Set by the long click and cleared by reset; lets START tell whether the finger is still down
     * when the recorder thread actually begins capturing.
     */
    private boolean pressing;

    /**
     * Dialog that shows the recording, volume level, cancel and too-short feedback; every visual
     * change in this view goes through it.
     */
    private RecordDialogManager volumeView;

    /* View states */
    private static final int NORMAL = 1;

    /**
     * RECORDING and WHAT_TOCANCEL are the two states setState reacts to; NORMAL only marks the
     * idle view.
     */
    private static final int RECORDING = 2;

    // Finger slid out of the view
    private static final int WHAT_TOCANCEL = 3;

    /* Messages sent by the recorder */
    private static final int START = 0;

    /**
     * These message codes must match the numbers Mp3Recorder sends: 0 once capture has begun, and
     * 1 after its thread has flushed and closed the file.
     */
    private static final int END = 1;

    // No sound could be recorded
    private static final int CANNOT_RECORD = 5;

    /**
     * Carries the volume figure computed by Mp3Recorder.updateVolume in arg1.
     */
    private static final int RECORD_MESSAGE = 9;

    // Dismisses the dialog after a too short recording
    private static final int WHAT_TOFINISH = 274;

    // Recording now
    private boolean recording;

    // Recording start time
    private long recordStartTime;

    // Current view state
    private int state = NORMAL;

    public AudioRecordView(Context context) {
        this(context, null);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built once per view from its own context and reused for each take.
        volumeView = new RecordDialogManager(getContext());
        // Long click to record
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                /* Attachment limit reached */
                if (maxNumberReached) {
                    // Both refusal branches show a toast and leave pressing false, so no recorder
                    // starts and the later ACTION_UP only resets the view.
                    ToastUtil.showToast(getContext(), "很抱歉,附件不能超过5个");
                    return false;
                } else if (!recordEnabled) {
                    ToastUtil.showToast(getContext(), "只能录音一次");
                    return false;
                }
                // Set before starting the recorder so that the START message coming back from the
                // recorder thread finds the finger still down.
                pressing = true;
                // Passing this view's handler routes every status code and volume update from the
                // recorder thread onto the looper of the thread that built the view.
                VoiceRecorder.getInstance().startRecord(handler);
                return false;
            }
        });
    }

    /**
     * Handles the messages sent by the recorder
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_TOFINISH:/* Hide the dialog */
                volumeView.dismissDialog();
                break;
            case END:/* Recording over */
                // END arrives after the recorder thread has finished; if the finger was lifted
                // first, finishRecording has already reset, so this call takes its not-recording
                // branch and reports a zero duration.
                finishRecording(true, null);
                break;
            case CANNOT_RECORD:/* Devices like this cannot record audio */
            {
                // Code 5 means a read failed or the first reads were all silent; the recorder
                // still sends END after it.
                finishRecording(false, "无法录音！请确保录音权限已打开！");
            }
                break;
            case RECORD_MESSAGE:
                // The dialog is repainted only when computeLevel yields a new level; for example,
                // arg1 of 20 on a reclassifying call gives level 4, and no update follows if 4 is
                // already shown.
                int value = msg.arg1;
                int level = computeLevel(value);
                if (level != currentLevel) {
                    currentLevel = level;
                    volumeView.updateVoiceLevel(level);
                }
                break;

            case START:
                // start record
                if (pressing) {
                    // ACTION_DOWN already set the state to RECORDING, so setState(RECORDING) would
                    // return early; the dialog is switched to recording directly here.
                    volumeView.showRecordingDialog();
                    volumeView.recording();
                    recording = true;
                    recordStartTime = System.currentTimeMillis();
                } else {
                    // The finger was lifted before the recorder began, so the take is stopped and
                    // its file deleted.
                    VoiceRecorder.getInstance().cancelRecord();
                }
                break;
            case 2:// 出现错误
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                // Codes 2, 3, 4 and 6 to 8 are the recorder's buffer-size, file-open, start,
                // encode, write and close failures.
                finishRecording(false, "录音失败！");
                break;
            default:
                break;
            }
        }
    };

    private long lastLevelTime = 0;

    int volume = 0;
    private int frameCounter = 0;
    /**
     * computeLevel reclassifies the volume only on every third call and returns currentLevel on
     * the others.
     */
    private int frameDivisor = 3;
    /**
     * Last level shown in the dialog; it starts at 1, and each new level is compared with it to
     * skip repeated updates.
     */
    private int currentLevel = 1;

    // Audio finish record listener
    public interface AudioFinishListener {
        /**
         * time is the elapsed milliseconds (0 when no take was running), audioPath is null after a
         * cancel has deleted the file, and errorMessage is null on success.
         */
        public void onAudioFinish(long time, String audioPath, String errorMessage);
    }

    private void reset() {
        /* reset state to normal */
        setState(NORMAL);
        recordStartTime = 0;
        pressing = false;
        recording = false;
    }

    private void setState(int state) {
        // Same-state calls are ignored, so a stream of ACTION_MOVE events touches the dialog only
        // when the finger crosses the view's edge.
        if (this.state == state) {
            return;
        }
        switch (state) {
        case RECORDING:
            // Re-shows the recording dialog only when coming back from the cancel state during a
            // take; on ACTION_DOWN recording is still false, so the dialog is left alone.
            if (recording) {
                volumeView.recording();
            }
            break;
        case WHAT_TOCANCEL:
            volumeView.wantToCancel();
            break;
        }
        this.state = state;
    }

    private void finishRecording(boolean stop, String errorMessage) {
        if (!recording) {
            /*
             * recording never started, report the result
             */
            if (audioFinishListener != null) {
                audioFinishListener.onAudioFinish(
                        0,
                        VoiceRecorder.getInstance().getCurrentPath(),
                        errorMessage);
            }
        } else {
            // Elapsed milliseconds since START; for example, START at 10,000 and release at 10,450
            // gives 450, which is below 600, so the take is discarded as too short.
            long seconds = System.currentTimeMillis() - recordStartTime;// milliseconds
            recordStartTime = 0;
            if (!stop) {// Recording failed
                // The file is deleted before the listener is told, so getCurrentPath hands it null
                // on this failure path.
                VoiceRecorder.getInstance().cancelRecord();
                volumeView.dismissDialog();
                if (audioFinishListener != null) {
                    audioFinishListener.onAudioFinish(
                            seconds,
                            VoiceRecorder.getInstance().getCurrentPath(),
                            errorMessage);
                }
            } else {
                if (seconds < 600) {
                    /*
                     * too short, discard the recording
                     */
                    VoiceRecorder.getInstance().cancelRecord();
                    volumeView.tooShort();
                    // The too-short notice stays up for 800 ms before WHAT_TOFINISH dismisses it.
                    handler.sendEmptyMessageDelayed(WHAT_TOFINISH, 800);
                } else {
                    // Lifting the finger outside the view cancels the take and deletes its file
                    // instead of passing it on.
                    if (state == WHAT_TOCANCEL) {
                        VoiceRecorder.getInstance().cancelRecord();
                        volumeView.dismissDialog();
                    } else if (state == RECORDING) {
                        // stopRecord only ends the capture loop; the recorder thread then flushes
                        // and closes the file on its own and sends END afterwards.
                        VoiceRecorder.getInstance().stopRecord();
                        if (audioFinishListener != null) {
                            audioFinishListener.onAudioFinish(
                                    seconds,
                                    VoiceRecorder.getInstance().getCurrentPath(),
                                    null);
                        }
                        volumeView.dismissDialog();
                    }
                }
            }

            // Runs on each branch where a take was running, so the next long click starts from
            // idle.
            reset();
        }
    }

    /**
     * measure whether the finger have slide out the control
     * 
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     * @return true if the point lies outside the view
     */
    private boolean isOutside(int x, int y) {
        // Coordinates are relative to the view, so a negative value or one past the width or
        // height means the finger has left it; the exact edge still counts as inside.
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
            return true;
        }
        return false;
    }

    private int computeLevel(int value) {
        // Example with frameDivisor 3: the first two calls return currentLevel, and the third
        // resets the counter and maps the value into bands: under 2 gives 1, 35 gives 5, and 50 or
        // more gives 7.
        int level = 2;
        volume = value;
        frameCounter++;
        if (frameCounter % this.frameDivisor == 0) {
            frameCounter = 0;
            if (volume < 2) {
                level = 1;
            } else if (volume < 10) {
                level = 2;
            } else if (volume < 20) {
                level = 3;
            } else if (volume < 30) {
                level = 4;
            } else if (volume < 40) {
                level = 5;
            } else if (volume < 50) {
                level = 6;
            } else {
                level = 7;
            }
        } else {
            level = currentLevel;
        }
        return level;
    }

    /**
     * Changes the state according to the finger position
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // Sets the state before the long click fires, so a later START finds RECORDING and a
            // drag can move the state to WHAT_TOCANCEL.
            setState(RECORDING);
        }
            break;
        case MotionEvent.ACTION_MOVE: {
            // Movement matters only after START has arrived; before that, the state stays as
            // ACTION_DOWN set it.
            if (recording) {
                if (isOutside(x, y)) {
                    setState(WHAT_TOCANCEL);
                } else {
                    setState(RECORDING);
                }
            }
        }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            // A take is finished only when the long click started it and START confirmed it;
            // otherwise the view resets, and a recorder that starts later is cancelled when its
            // START finds pressing false.
            if (pressing && recording) {
                finishRecording(true, null);
            } else {
                reset();
                return super.onTouchEvent(event);
            }
            break;
        }
        }
        // Passing the event on lets the base View run its long-press timing, which is what fires
        // the long-click listener.
        return super.onTouchEvent(event);
    }

    private AudioFinishListener audioFinishListener;// Listener when AUDIO OVER

    public void setonAudioFinishRecorderListener(AudioFinishListener audioFinishListener) {
        this.audioFinishListener = audioFinishListener;
    }

    /**
     * Checked by the long-click listener before each take, together with maxNumberReached; both
     * are set by the owner through setRecordState and setbMaxNumber.
     */
    boolean recordEnabled = true;

    public void setRecordState(boolean record) {
        recordEnabled = record;
    }

    boolean maxNumberReached = false;

    public void setbMaxNumber(boolean bMaxNumber) {
        this.maxNumberReached = bMaxNumber;
    }
}
