/*
 * Plays one audio clip at a time through a single static MediaPlayer shared by all callers. Each
 * play call resets or creates that player and sends paths starting with "http" to asynchronous
 * streaming and other paths to synchronous local playback. Failures are reported through the
 * caller's PlayFailListener, and stop releases the player so the next play starts fresh.
 */
package com.aldelin.linkage.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.util.NetworkUtil;

public class AudioPlayer {

	public interface PlayFailListener {
		public void onFail();
	}

	/**
	 * Null until the first play and again after stop; every static method reads or replaces this
	 * one instance.
	 */
	private static MediaPlayer player;

	/**
	 * Returns 0 unless a clip is playing right now, so a paused or still-preparing player also
	 * reports 0.
	 */
	public static int getDuration() {
		if (player != null && player.isPlaying()) {
			return player.getDuration();
		}
		return 0;
	}

	public static int getPosition() {
		if (player != null && player.isPlaying()) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	public static void play(Context context, String path,
			MediaPlayer.OnCompletionListener listener, final PlayFailListener failListener) {
		try {
			if (player == null) {
				player = new MediaPlayer();
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						player.reset();
						failListener.onFail();
						return false;
					}
				});
			} else {
				// Reset returns the existing player to its idle state; a new data source can only
				// be set from there.
				player.reset();
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(listener);

			// Any path starting with "http", https included, is streamed; everything else is
			// treated as a local file path.
			if (path.startsWith("http")) {//网络源
				if (NetworkUtil.isNetworkAvailable(context)) {
					Uri uri = Uri.parse(path);
					player.setDataSource(context, uri);
					// Asynchronous preparation keeps network buffering off the calling thread;
					// playback starts in the prepared callback.
					player.prepareAsync();
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
				} else {
					failListener.onFail();
					ToastUtil.showToast(App.getInstance(), R.string.errcode_network_unavailable);
				}
			} else {//本地文件
				player.setDataSource(path);
				// Local files are prepared synchronously, so start can follow at once.
				player.prepare();
				player.start();
			}
		} catch (Exception e) {
			// Any exception from setting the source or preparing reports failure and then releases
			// the player.
			failListener.onFail();
			stop();
		}
	}

	/**
	 * Releases the player in any state, including paused or still preparing; the next play
	 * creates a new one.
	 */
	public static void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
