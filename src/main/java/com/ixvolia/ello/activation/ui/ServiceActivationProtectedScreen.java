/*
 * Sends the user to a vendor protected-apps screen before the tutorial when that screen exists,
 * and otherwise goes straight to the tutorial. onCreate applies the permission gate and wires the
 * start button to SettingsClickListener. The static opener checks that the protect activity
 * resolves, sets the redirect flag, and starts it with an am shell command that names the current
 * user on API 17 and up. When the user comes back, onResume sees the flag, starts the tutorial and
 * finishes. If the activity is absent or the command cannot start, the opener does that at once.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.IOException;

public class ServiceActivationProtectedScreen extends Activity{

	private Button button;
	/**
	 * Set only by the static opener, just before the shell command runs. It starts false, so the
	 * first onResume after onCreate does nothing.
	 */
	boolean huaweiRedirected=false;
/**
     *	 Returns the serial number of the current user, or an empty string if it cannot be read.
     */
	final String getUserSerial() {
		final Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null)
        {
            return "";
        }else{
        	String userSerial = "";
        	DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen","Enter getUserSerial");
        	try{
	             // myUserHandle is static, so reflection ignores the receiver argument.
	             // getSerialNumberForUser is looked up by the handle's runtime class. Any failure
	             // here, such as a missing method or a bad cast, is caught below and leaves the
	             // empty string.
	             Object userHandle = android.os.Process.class.getMethod("myUserHandle").invoke(android.os.Process.class);
	             Long userSerialValue = (Long)userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass()).invoke(userManager, userHandle);
	             if (userSerialValue != null)
	             {
	                 // For example, a serial of 10 becomes "10" and is later appended as "--user
	                 // 10".
	                 userSerial = String.valueOf(userSerialValue);
	                 
	             }
        	}catch(Exception e){
                DebugLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Exception in getting user serial "+e.getMessage());
            }
        	return userSerial;
        }
	}

	/**
	 * Opens the Huawei protected apps screen when it exists, otherwise continues to the tutorial.
	 */
	static void openHuaweiProtectedApps(ServiceActivationProtectedScreen screen) {
		Intent protectIntent = new Intent();
		protectIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen", "Enter isCallable");
		// An explicit intent resolved with MATCH_DEFAULT_ONLY tells whether the protect activity
		// is installed. Only then is the shell command tried.
		if (screen.getPackageManager().queryIntentActivities(protectIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen", "Activities present for the given intent");
			try {
				DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen", "Enter huaweiProtectedApps");
				// Set before exec so the flag is already true when this activity resumes after the
				// protect screen.
				screen.huaweiRedirected = true;
				String command = Build.VERSION.SDK_INT >= 17
						? "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + screen.getUserSerial()
						: "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
				// exec only starts the process and does not wait. The catch sees only an
				// IOException from starting it, not a failure of the am command itself.
				Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				DebugLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Exception in sending to protected apps " + e.getMessage());
				screen.launchTutorial();
				screen.finish();
			}
		} else {
			DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen", "Activities not present for the given intent");
			screen.launchTutorial();
			screen.finish();
		}
	}

	/**
	 * Starts the tutorial with the action that marks it as started from activation. The caller
	 * decides whether to finish this screen.
	 */
	final void launchTutorial() {
		Intent tutorialIntent = new Intent(this, TutorialActivity.class);
		tutorialIntent.setAction("action_start_from_activation");
		startActivity(tutorialIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen","Enter onCreate()");
		super.onCreate(savedInstanceState);
		// With the engine not ready, the method returns with no layout and no button listener.
		if(AppUtils.targetsMarshmallowOrLater()) {
			if(!Engine.initMediaStack().isEngineReady()) {
                return;
            }
            if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
            	DebugLog.logWarn("SmartChat:ServiceActivationProtectedScreen","All permissions are not granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }
		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(
				R.color.ctaDarkBlue));
				
		if(AppUtils.getDisplayWidth()<=480){
	    	setContentView(R.layout.service_activation_protected_small_screen);
	    }else{
			setContentView(R.layout.service_activation_protected_screen);
	    }
	
	  button=(Button)findViewById(R.id.serActStartButton);
	  button.setOnClickListener(new SettingsClickListener(this));

	}

	@Override
	public void onResume () {
		DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen","Enter onResume()");
		super.onResume();
		if(huaweiRedirected==true) {
			launchTutorial();
			finish();
		}
	}
}
