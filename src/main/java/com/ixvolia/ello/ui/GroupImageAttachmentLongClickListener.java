/*
 * On long press, opens an image attachment in an app that handles ACTION_VIEW for it, taking the
 * URI from a ThumbnailTask and the content type from the attachment model.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.ImageAttachmentModel;

final class GroupImageAttachmentLongClickListener implements View.OnLongClickListener {
	final GroupConversationDetailFragment.ThumbnailTask holder;
	final ImageAttachmentModel model;
	
	GroupImageAttachmentLongClickListener(GroupConversationDetailFragment.ThumbnailTask holder,
			ImageAttachmentModel model) {
		this.holder = holder;
		this.model = model;
	}

	@Override
	public final boolean onLongClick(View v) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// Data and type are set in one call because setting the type alone would clear the data;
		// apps are matched on both.
		viewIntent.setDataAndType(holder.attachmentUri, model.getContentType()); 
		
		try {
			holder.fragment.startActivity(viewIntent);
		} catch (ActivityNotFoundException ex) {
			DebugLog.logError("SmartChat:GroupConversationDetailFragment",
					"Could not display image : " + ex.toString());
			Toast.makeText(holder.fragment,
					holder.fragment.getText(R.string.error_no_program_found),
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
