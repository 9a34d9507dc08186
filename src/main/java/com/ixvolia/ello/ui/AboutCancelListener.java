/*
 * Click handler that cancels the aboutDialog of the AboutView it was built with.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class AboutCancelListener implements View.OnClickListener	{
	final AboutView view;
	
	AboutCancelListener(AboutView parentView)	{
		view = parentView;
	}

	@Override
	public final void onClick(View v) {
        view.aboutDialog.cancel();
	}
}
