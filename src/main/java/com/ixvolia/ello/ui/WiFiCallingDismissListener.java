/*
 * Dialog button handler that shuts the launcher down. It finishes the activity, dismisses the
 * dialog, then calls AppUtils.terminateApp with both flags false.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

final class WiFiCallingDismissListener implements android.content.DialogInterface.OnClickListener {

    final WiFiCallingLauncher launcher;

    WiFiCallingDismissListener(WiFiCallingLauncher wificallinglauncher)
    {
        launcher = wificallinglauncher;
    }

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) 
	{
        launcher.finish();
        dialoginterface.dismiss();
        AppUtils.terminateApp(launcher, false, false);
	}
}
