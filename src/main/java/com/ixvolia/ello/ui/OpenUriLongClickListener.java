/*
 * Builds an ACTION_VIEW intent carrying only the stored URI, so the system picks an app from the
 * URI alone, and starts it from the group conversation fragment; when no app matches, it logs and
 * shows a short toast.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;

/**
 * Opens the given URI when the view is long-pressed.
 */
final class OpenUriLongClickListener implements View.OnLongClickListener {
    final GroupConversationDetailFragment fragment;
	final Uri uri;
	
	OpenUriLongClickListener(GroupConversationDetailFragment fragment, Uri uri) {
		this.fragment = fragment;
		this.uri = uri;
	}

	@Override
	public final boolean onLongClick(View v) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setData(uri);
		
		try {
			fragment.startActivity(viewIntent);
		} catch (ActivityNotFoundException ex) {
			DebugLog.logError("SmartChat:GroupConversationDetailFragment",
					"Could not display contact : " + ex.toString());
			Toast.makeText(fragment,
					fragment.getText(R.string.error_no_program_found),
					Toast.LENGTH_SHORT).show();
		}
		// Returns true so the long press is consumed and no further long-press handling runs.
		return true;
	}
}
