/*
 * Plays one asset file at a time through a single shared MediaPlayer and reports its progress to
 * one MediaListener. play tears down any earlier player, opens the asset and prepares it
 * asynchronously. The prepared, completion and error listeners that play installs all reach back
 * to this instance and its callback field. start is valid only after preparation ends, which the
 * prepared listener reports through onMediaReady. release stops and frees the player and drops the
 * callback.
 */
package com.ixvolia.ello.incallui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.io.IOException;

public final class AudioPlayer {
	
	/**
	 * Created eagerly, so every caller of getInstance shares the same player and listener state.
	 */
	private static AudioPlayer instance = new AudioPlayer();
	private MediaPlayer mediaPlayer = null;
	/**
	 * Package-private so the listener classes can read it; release sets it to null.
	 */
	MediaListener callback = null;
	private AssetFileDescriptor assetFd = null;

	public static AudioPlayer getInstance() {
		return instance;
	}
	
	private boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	public final void play(MediaListener mediaListener, String assetName) {
		// A call that finds an existing player releases it first; a new MediaPlayer is then
		// created for this call.
		if (mediaPlayer != null) {
			if (isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		// Set before the try so a failure below is reported to the new listener rather than the
		// previous one.
		callback = mediaListener;
		if (mediaPlayer != null) {
			try {
				// The descriptor is opened for the assetName of each call; the previous one is
				// closed first.
				if (assetFd!=null) {
					assetFd.close();
				}
				assetFd = NgnAppInfo.getContext().getAssets().openFd(assetName);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(),assetFd.getLength());
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(new PreparedListener(this));
				mediaPlayer.setOnCompletionListener(new CompletionListener(this));
				mediaPlayer.setOnErrorListener(new ErrorListener(this));
			} catch (IllegalArgumentException ex) {
				if (callback!=null) {
					callback.onMediaError();
				}
				ex.printStackTrace();
			} catch (SecurityException ex) {
				if (callback!=null) {
					callback.onMediaError();
				}
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				if (callback!=null) {
					callback.onMediaError();
				}
				ex.printStackTrace();
			} catch (IOException ex) {
				if (callback!=null) {
					callback.onMediaError();
				}
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing before the first play or after release, when no player exists.
	 */
	public final void start() {
		if (this.mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public final void release() {
		if (callback!=null) {
			DebugLog.logDebug("AudioPlayer", "releasePlayer");
			callback = null;
		}
		if (mediaPlayer != null) {
			if (isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
