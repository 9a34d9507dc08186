/*
 * Watches the ad hoc message field: once the text is non-empty it switches the send button to its
 * hover background, and after every edit it starts a fresh TextChangedTask on the owning fragment.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import java.util.ArrayList;

final class AdHocTextWatcher implements TextWatcher {
	final AdHocMessageFragment fragment;
	
	AdHocTextWatcher(AdHocMessageFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void afterTextChanged(Editable mssg) {
		if (mssg != null && !mssg.toString().isEmpty()) {
			((ImageView) fragment.findViewById(R.id.send)).setBackgroundResource(R.drawable.message_send_hover);
		}
		// A new task is created on each edit and stored on the fragment, replacing the previous
		// reference.
		fragment.textChangedTask = fragment.new TextChangedTask();
		fragment.textChangedTask.execute(new ArrayList[0]);
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
};
