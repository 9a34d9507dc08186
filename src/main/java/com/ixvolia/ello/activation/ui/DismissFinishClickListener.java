/*
 * Closes the no-service dialog and then finishes the screen reached through the holder.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class DismissFinishClickListener implements View.OnClickListener {
	final AltNoHolder holder;
	
	DismissFinishClickListener(AltNoHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		holder.screen.noServiceDialog.dismiss();
		holder.screen.finish();
	}
}
