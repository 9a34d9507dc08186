/*
 * Logs MediaPlayer errors for the AudioPlayer; returning false tells MediaPlayer the error was not
 * handled, so it then calls the completion listener, which releases the player.
 */
package com.ixvolia.ello.incallui;

import android.media.MediaPlayer;

import com.selnevan.ello.debug.DebugLog;

final class ErrorListener implements MediaPlayer.OnErrorListener {
	final AudioPlayer player;

	ErrorListener(AudioPlayer audioPlayer) {
		this.player = audioPlayer;
	}

	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int errorCode, int invalid) {
		DebugLog.logDebug("AudioPlayer", "OnErrorListener " + errorCode +  "\t " + invalid);
		return false;
	}
}
