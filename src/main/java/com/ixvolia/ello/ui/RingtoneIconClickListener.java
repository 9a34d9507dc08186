/*
 * Handles a tap on a ringtone row's radio button: marks it checked, swaps the adapter's preview
 * for this row's ringtone and plays it, then records the row as selected and redraws the list.
 */
package com.ixvolia.ello.ui;

import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

final class RingtoneIconClickListener implements View.OnClickListener{

	/**
	 * URI string and position are fixed when getView binds the row, and each bind creates a fresh
	 * listener for recycled rows.
	 */
	final String uriString;

	final int position;

	final RingtonePickerAdapter adapter;

	final RadioButton radioButton;

	RingtoneIconClickListener(RingtonePickerAdapter rpa, RadioButton rb, String uri, int p)
	{
		this.adapter = rpa;
		this.radioButton = rb;
		this.uriString = uri;
		this.position = p;
	}

	@Override
	public void onClick(final View v) {
		radioButton.setChecked(true);
		// The previous preview is stopped before adapter.ringtone is replaced, or it would keep
		// playing with no reference left to stop it.
		adapter.stopRingtone();
		final Uri uri = Uri.parse(uriString);
        // getRingtone can return null for an unusable URI; then nothing plays, but the selection
        // still moves to this row.
        adapter.ringtone = RingtoneManager.getRingtone(adapter.getContext(), uri);
        if(adapter.ringtone!=null) {
            adapter.ringtone.setStreamType(AudioManager.STREAM_RING);
            adapter.ringtone.play();
        }
		adapter.setSelectedPosition(position);
		// Redrawing lets getView uncheck every other row, since it checks only the row equal to
		// selectedPosition.
		adapter.notifyDataSetChanged();
	}

}
