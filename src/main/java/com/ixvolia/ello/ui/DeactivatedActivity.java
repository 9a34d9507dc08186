/*
 * Screen shown for the deactivated state: it sets its layout, has the registered app library
 * deactivate using the app context, and only afterwards calls that library's onDeactivated.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.Activity;
import android.os.Bundle;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class DeactivatedActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:DeactivatedActivity", "onCreate");
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.deactivated_view);

        AppLibRegistry.appLib.deactivate(NgnAppInfo.getContext());

        AppLibRegistry.appLib.onDeactivated();

    }
}
