/*
 * Plays a remote voice clip, downloading it once into a voice directory under the app's storage
 * and playing the cached copy after that. play looks for the cached file by the last segment of
 * the remote path. It then either plays that file at once or starts a download whose success
 * callback plays it, unless stop was called in the meantime. The downloading, playing and stopped
 * flags keep play from starting a second download or playback and let stop cancel a pending one.
 */
package com.aldelin.linkage.media;

import android.media.MediaPlayer;

import com.aldelin.linkage.App;
import com.aldelin.mobilelibrary.d.TimedRequest;
import com.aldelin.mobilelibrary.d.TimedRequestFactory;
import com.aldelin.mobilelibrary.d.TimingException;

import java.io.File;
import java.io.IOException;

/**
 * 远程音频播放器。
 */
public class VoicePlayer implements MediaPlayer.OnCompletionListener {

    /**
     * onStart is what this class calls when playback finishes or is stopped; onPlay marks the
     * start of playback.
     */
    public interface RemoteSoundPlayerListener {
        public void onStart(String path);

        public void onPlay(String path, String localPath);

        public void onError(String path);
    }

    private boolean playing = false;
    private boolean downloading = false;
    private boolean stopped = false;
    private MediaPlayer mediaPlayer;
    /**
     * Each instance builds the same cache directory from the app's storage root, and the
     * constructor creates it if missing.
     */
    File voiceDir = new File(App
            .getInstance().getStorageDir().getAbsolutePath()
            + File.separator + "voice" + File.separator);
    /**
     * The remote path; it is also the key passed to every listener callback.
     */
    private final String filePath;
    private RemoteSoundPlayerListener listener;

    public VoicePlayer(String filePath) {
        this.filePath = filePath;
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }
    }

    private void downloadAndPlay(final File destinationDir) {
        // Set before the request so that a play during the download returns early; the error,
        // success, stopped and finish callbacks clear it.
        downloading = true;
        TimedRequestFactory.createTimedRequest(
                filePath, destinationDir.getAbsolutePath(),
                new TimedRequest.HttpMethod() {

                    @Override
                    public void onProgress(long current, long tot, int per) {
                    }

                    @Override
                    public void onError(TimingException e) {
                        downloading = false;
                        notifyError();
                    }

                    @Override
                    public void onSuccess(File arg0,
                            TimedRequest.Response response) {
                        downloading = false;
                        // A stop during the download leaves the file cached but unplayed.
                        if (!stopped) {
                            playFile(arg0);
                        }
                    }

                    @Override
                    public void onStart(String destination) {
                    }

                    @Override
                    public void onStopped(String path, long current, long tot) {
                        downloading = false;
                    }

                    @Override
                    public void onFinish(File arg0,
                            TimedRequest.Response response) {
                        downloading = false;
                    }
                });
    }

    private void notifyStart(String localPath) {
        if (listener != null) {
            listener.onPlay(filePath, localPath);
        }
    }

    private void playFile(File toPlay) {
        // Created lazily with this object as completion listener, so onCompletion clears playing.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
        }
        try {
            // A player that is already playing is left alone; the isPlaying check is wrapped
            // because it can throw when the player is in an error state.
            if (mediaPlayer.isPlaying()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // reset lets the same player take a new file; prepare is synchronous, so the calling
            // thread waits until the player is ready.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(toPlay.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            playing = true;
            notifyStart(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            notifyError();
        }
    }

    private void notifyError() {
        if (listener != null) {
            listener.onError(filePath);
        }
    }

    private void notifyComplete() {
        if (listener != null) {
            listener.onStart(filePath);
        }
    }

    public void play() {
        stopped = false;
        // Ignored while a download or playback runs; stopped is cleared first so that an earlier
        // stop doesn't block this request.
        if (downloading || playing)
            return;
        // The local name is everything from the last separator on; a remote path ending in
        // /clips/a1.mp3 gives /a1.mp3, which resolves to a1.mp3 inside voiceDir.
        File destinationDir = new File(voiceDir, filePath.substring(filePath
                .lastIndexOf(File.separator)));
        if (!destinationDir.exists() || !destinationDir.isFile()) {
            // Downloads into the directory rather than to a chosen file; the success callback
            // supplies the File to play.
            downloadAndPlay(voiceDir);
        } else {
            playFile(destinationDir);
        }

    }

    public void setListener(RemoteSoundPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        notifyComplete();
    }

    public void stop() {
        // playing is cleared here, since stopping the player does not trigger onCompletion.
        stopped = true;
        playing = false;
        notifyComplete();
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

}
