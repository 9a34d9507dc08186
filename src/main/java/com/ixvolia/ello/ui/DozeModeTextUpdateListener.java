/*
 * Dialog button handler that updates the doze-mode screen's text in place. The title takes a color
 * from resources, and the detail text is replaced by a string resource.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

final class DozeModeTextUpdateListener implements DialogInterface.OnClickListener
{
	final AppPermissionsDozeModeRequestScreen screen;
	
	DozeModeTextUpdateListener(AppPermissionsDozeModeRequestScreen screen)
	{
		this.screen = screen;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		this.screen.titleText.setTextColor(this.screen.getResources().getColor(2131296458));
		this.screen.detailText.setText(2131559201);
	}
}
