/*
 * Closes the no-service dialog, restarts activation through ConfigPullOnVersion and then finishes
 * the holder's screen, in that order.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class DismissResetFinishAltClickListener implements View.OnClickListener {
	final AltNoHolder holder;
	
	DismissResetFinishAltClickListener(AltNoHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		holder.screen.noServiceDialog.dismiss();
		ConfigPullOnVersion.getInstance();
		ConfigPullOnVersion.restartActivation();
		holder.screen.finish();
	}
	
}
