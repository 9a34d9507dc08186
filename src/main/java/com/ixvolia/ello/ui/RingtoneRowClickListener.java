/*
 * Does the same work as RingtoneIconClickListener, but is attached to the whole row container, so
 * a tap anywhere on a row selects it and plays its preview.
 */
package com.ixvolia.ello.ui;

import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

final class RingtoneRowClickListener implements View.OnClickListener{

	final String uriString;

	final int position;

	final RingtonePickerAdapter adapter;

	final RadioButton radioButton;

	RingtoneRowClickListener(RingtonePickerAdapter rpa, RadioButton rb, String uri, int p)
	{
		this.adapter = rpa;
		this.radioButton = rb;
		this.uriString = uri;
		this.position = p;
	}

	@Override
	public void onClick(final View v) {
		radioButton.setChecked(true);
		// The old preview must stop before adapter.ringtone is overwritten, otherwise it keeps
		// sounding with no handle left.
		adapter.stopRingtone();
		final Uri uri = Uri.parse(uriString);
        // A null Ringtone skips playback, but the row is still selected below.
        adapter.ringtone = RingtoneManager.getRingtone(adapter.getContext(), uri);
        if(adapter.ringtone!=null) {
            adapter.ringtone.setStreamType(AudioManager.STREAM_RING);
            adapter.ringtone.play();
        }
		adapter.setSelectedPosition(position);
		// Triggers getView for all rows, which checks only the one matching selectedPosition, e.g.
		// tapping row 2 after row 0 leaves only row 2 checked.
		adapter.notifyDataSetChanged();
	}
}
