/*
 * Runs when the asynchronous preparation started by AudioPlayer.play ends; it logs this and tells
 * the player's current listener, if one is set, that the media is ready.
 */
package com.ixvolia.ello.incallui;

import android.media.MediaPlayer;

import com.selnevan.ello.debug.DebugLog;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	
	final AudioPlayer player;

	PreparedListener(AudioPlayer player1) {
		this.player = player1;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {
		DebugLog.logDebug("AudioPlayer", "MEDIA PREAPRED");
		if(player.callback!=null){
			player.callback.onMediaReady();
		}
	}
	
}
