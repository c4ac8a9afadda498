/*
 * Captures 16-bit mono microphone audio on a background thread and encodes it to an MP3 file
 * through SimpleLame. startRecording spawns the thread only when no capture is running. The thread
 * opens AudioRecord and the output file, reads blocks in a loop while the volatile recording flag
 * stays true, reports a volume figure per block and writes each encoded block to disk.
 * stopRecording only clears that flag, after which the thread flushes the encoder, closes the file
 * and releases AudioRecord. Numeric codes go to the optional Handler: 0 at start, 9 for volume, 2
 * to 8 for failures, and 1 after cleanup, except when setup failures 2 to 4 return early.
 */
package com.aldelin.linkage.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Mp3Recorder {

    /**
     * Volatile because stopRecording writes it on the caller's thread while the capture loop reads
     * it on the worker thread.
     */
    private volatile boolean recording = false;

    /**
     * May stay null; each send is guarded by a null check, so the recorder runs without a
     * listener.
     */
    private Handler handler;
    AudioRecord audioRecord;
    private int sampleRate;
    private String outputPath;

    /**
     * Only the sample rate is checked: zero or a negative value throws before any thread exists.
     */
    public Mp3Recorder(String outputPath, int sampleRate) {
        if (sampleRate <= 0) {
            throw new InvalidParameterException("Invalid sample rate specified.");
        }
        this.outputPath = outputPath;

        this.sampleRate = sampleRate;
    }

    private boolean updateVolume(int bufferReadResult, short[] buffer) {
        if (bufferReadResult > 0) {
            int v = 0;
            for (int aBuffer : buffer) {
                v += aBuffer * aBuffer;
            }
            int db;
            // Squares are summed over the whole buffer and divided by the number of samples read,
            // then divided by 100000 and halved; for example, a mean square of 4,000,000 gives 40
            // and then 20.
            int mean = (int) ((float) v / (float) bufferReadResult);
            db = Math.abs(mean / 100000 >> 1);
            // Returns false only when samples were read and their squares summed to zero, which
            // the caller counts as silence; a read of zero or less returns true.
            if (v == 0) {
                return false;
            }
            if (handler != null) {
                Message msg = handler.obtainMessage(9);
                // Figures above 100 are divided by 10 until they fit; for example, 2,500 becomes
                // 250 and then 25.
                while (db > 100) {
                    db = (int) (db / 10.0);
                }
                msg.arg1 = db;
                handler.sendMessage(msg);
            }
        }
        return true;
    }

    public void startRecording() {
        if (!recording) {
            // Set before the thread starts, so a second call made before the thread runs is
            // ignored.
            recording = true;
            new Thread() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);// 设置线程优先级
                    // 计算采样buffer大小
                    int bufferSize =
                            AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                    // A negative minimum size means the rate or format is unsupported; code 2 is
                    // sent and the flag is cleared so that a later start can try again.
                    if (bufferSize < 0) {
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                        recording = false;
                        return;
                    }
                    // An existing AudioRecord is reused only if it initialised; the capture buffer
                    // is twice the minimum size.
                    if (audioRecord == null
                            || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord =
                                new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                                        AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
                    }

                    // At 8000 Hz this is 80,000 shorts, and the MP3 buffer is 7200 + 80,000 × 2 ×
                    // 1.25 = 207,200 bytes; each read fills at most bufferSize of those shorts.
                    short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];
                    byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];

                    FileOutputStream output = null;
                    try {
                        // If the file cannot be opened, code 3 is sent before the encoder is
                        // initialised.
                        output = new FileOutputStream(new File(outputPath));
                    } catch (FileNotFoundException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(3);
                        }
                        recording = false;
                        return;
                    }
                    // 初始化LAME编码器
                    SimpleLame.init(sampleRate, 1, sampleRate, 32);

                    try {
                        try {
                            // If the microphone cannot start, code 4 is sent and the thread
                            // returns through both finally blocks, so no code 1 follows.
                            audioRecord.startRecording();
                        } catch (IllegalStateException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(4);
                            }
                            return;
                        }
                        try {
                            if (handler != null) {
                                // 录音正常
                                handler.sendEmptyMessage(0);
                            }

                            int bufferReadResult;
                            boolean checkVolum = false;
                            int checkCount = 0;
                            while (recording) {
                                bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

                                checkCount++;
                                if (updateVolume(bufferReadResult, buffer)) {
                                    // 已检测到声音
                                    checkVolum = true;
                                }

                                // Ends on a read error, or when the first six reads all came back
                                // silent: checkCount is incremented before the test, so the sixth
                                // silent read makes it 6 > 5.
                                if (bufferReadResult < 0
                                        || (!checkVolum && checkCount > 5)) {
                                    // 读取出错或一直没有声音,退出录音
                                    if (handler != null) {
                                        handler.sendEmptyMessage(5);
                                    }
                                    break;
                                } else if (bufferReadResult == 0) {
                                    // An empty read skips encoding and loops again.
                                    continue;
                                }

                                // The code treats the result as the number of MP3 bytes placed in
                                // mp3buffer: a negative value ends the loop with code 6, and zero
                                // means there is nothing to write yet.
                                bufferReadResult =
                                        SimpleLame.encode(buffer, buffer,
                                                bufferReadResult, mp3buffer);

                                if (bufferReadResult < 0) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(6);
                                    }
                                    break;
                                }
                                if (bufferReadResult != 0) {
                                    try {
                                        output.write(mp3buffer, 0,
                                                bufferReadResult);
                                    } catch (IOException e) {
                                        if (handler != null) {
                                            handler.sendEmptyMessage(7);
                                        }
                                        break;
                                    }
                                }
                            }
                            // Runs however the loop ended, so frames still held in the encoder
                            // reach the file before it is closed.
                            bufferReadResult = SimpleLame.flush(mp3buffer);

                            if (bufferReadResult < 0) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(6);
                                }
                            }
                            if (bufferReadResult > 0) {
                                try {
                                    output.write(mp3buffer, 0,
                                            bufferReadResult);
                                } catch (IOException e) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(7);
                                    }
                                }
                            }
                            try {
                                output.close();
                            } catch (IOException e) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(8);
                                }
                            }
                        } finally {
                            // audioRecord is released only here, on the recording thread.
                            audioRecord.release();
                        }
                    } finally {
                        SimpleLame.close();
                        // Cleared here too, so isRecording turns false even when the loop ended on
                        // an error rather than through stopRecording.
                        recording = false;
                    }

                    if (handler != null) {
                        // Sent only after the file is closed and the microphone released, so a
                        // receiver can use the file at that point.
                        handler.sendEmptyMessage(1);
                    }
                }
            }.start();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void stopRecording() {
        // Does not wait for the thread; the file is complete only after message 1 arrives.
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }
}
