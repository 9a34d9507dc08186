/*
 * Handles the end of playback for the shared AudioPlayer: it logs the event and calls release,
 * which stops and frees the MediaPlayer and sets the player's callback to null.
 */
package com.ixvolia.ello.incallui;

import android.media.MediaPlayer;

import com.selnevan.ello.debug.DebugLog;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	
	final AudioPlayer player;

	CompletionListener(AudioPlayer audioPlayer) {
		this.player = audioPlayer;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		DebugLog.logDebug("AudioPlayer", "MEDIA PLAYING COMPLETED");
		player.release();
		if (player.callback != null) {
			DebugLog.logDebug("AudioPlayer","onCompletion");
			if(player.callback!=null){
				player.callback.onMediaCompleted();
			}
		}		
	}

}
