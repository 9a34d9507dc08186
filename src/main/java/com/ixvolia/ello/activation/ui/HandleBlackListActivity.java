/*
 * Shows the screen telling the user that activation cannot go ahead on this device. It tints the
 * status bar and picks one of two layouts, with no other logic.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.selnevan.ello.debug.DebugLog;

public class HandleBlackListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo("SmartChat:HandleBlackListActivity", "Enter onCreate()");
		super.onCreate(savedInstanceState);
		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(
				R.color.ctaDarkBlue));
		DebugLog.logDebug("SmartChat:HandleBlackListActivity", "App BLackListed due to incompatibility of device. Cannot activate");

		// routeFlag is read only here, so a later change does not swap the layout of a screen
		// already created.
		if (UiHelper.routeFlag) {
			setContentView(R.layout.handle_black_list_small);
		} else {
			setContentView(R.layout.handle_black_list);
		}

	}

}
