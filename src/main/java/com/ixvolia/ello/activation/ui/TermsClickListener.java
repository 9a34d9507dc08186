package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.ixvolia.ello.ui.TermsAndConditionsActivity;

/**
 * Opens the terms screen on the end-user licence when the terms text of the start screen is tapped.
 */
final class TermsClickListener implements View.OnClickListener {
	final ServiceActivationStart activity;

	TermsClickListener(ServiceActivationStart activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Intent termsIntent = new Intent(activity, TermsAndConditionsActivity.class);
		termsIntent.putExtra("display_t_and_c", true);
		activity.startActivity(termsIntent);
	}
}
