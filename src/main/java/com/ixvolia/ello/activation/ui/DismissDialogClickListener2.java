package com.ixvolia.ello.activation.ui;

import android.view.View;

final class DismissDialogClickListener2 implements View.OnClickListener {
	final ServiceActivationStart activity;
	
	DismissDialogClickListener2(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// activity.dialog must be non-null when this click arrives.
		activity.dialog.dismiss();
	}
}
