/*
 * Handles submit on the trial-code dialog. It hides the keyboard, stores and commits the
 * lower-cased code, appends it as the operator trial code and closes the dialog. It then branches
 * on the saved preferred activation mode.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvolia.ello.ui.UiHelper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class TrialCodeSubmitListener implements View.OnClickListener {
	final ServiceActivationStart activity;
	
	TrialCodeSubmitListener(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
	  
		   InputMethodManager inputManager =   
		            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);   
		   // The keyboard is hidden only when the input method service is available.
		   if (inputManager != null){   
		          inputManager.hideSoftInputFromWindow(activity.trialCodeInput.getWindowToken(), 0);   
		      }
		   
		// toLowerCase() uses the default locale. The same lower-cased text is saved to settings
		// and appended as the operator trial code.
		activity.pendingValue = activity.trialCodeInput.getText().toString().toLowerCase();
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Operator Trial code:: " + activity.pendingValue);
		
		Engine.initMediaStack().getSettings().setStringSetting(ConfigKeys.TRIAL_CODE,
				activity.pendingValue);
		
		// The commit comes before the append and the mode branch, so the code is saved even if a
		// later step fails.
		Engine.initMediaStack().getSettings().commit();
		com.ixvolia.ello.ui.AppUtils.appendOpTrialCode(activity.pendingValue);
		activity.dialog.dismiss();
		
		// A missing mode counts as AOI. The comparison is exact and case-sensitive, so only "AOI"
		// takes this branch.
		if(activity.settings.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI").equals("AOI"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
			activity.handleAoiMode();
		}
		else if(activity.settings.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI").equals("AOC"))
		{
			// Message 1 is sent to uiHandler before handleAocMode runs.
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(1));
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
			activity.handleAocMode();
		}
		else
		{
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is COMBO");
			activity.handleComboMode();
		}
			   
	}
}
