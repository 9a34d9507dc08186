/*
 * Opening screen of activation. On Marshmallow-or-later targets, onCreate sends the user to the
 * permission/doze screen if anything is missing. It stores the SIM country code when the preferred
 * mode is AOC and installs two home-screen shortcuts. It also wires the start button to
 * WelcomeContinueClickListener and sends finish broadcasts to the number-verification, activate
 * and alternate-number screens. The static helpers take a context or the screen as an argument, so
 * other classes in the package can call them. progressDialog and handler are package-visible
 * shared state.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.WiFiCallingLauncher;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.List;

public class ServiceActivationWelcomeScreen extends Activity {
	
	/**
	 * Captured during construction, so it always refers to this activity instance.
	 */
	final Context activityContext = this;
	private Button startButton;
	
	/**
	 * Fetched at construction time, before onCreate runs.
	 */
	private NgnSettings settings = Engine.initMediaStack().getSettings();
	
	/**
	 * Set by showProgressDialog. It stays null until then, and again if DialogFactory returns
	 * null.
	 */
	Dialog progressDialog;
	
	final Handler handler = new WelcomeProgressDialogHandler(this);
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. A missing
	 * target activity is logged, not thrown.
	 */
	static void startServiceActivationProtectedScreen(Context context) {
		try {
			Intent intent = new Intent(context, ServiceActivationProtectedScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logError("SmartChat:ServiceActivationWelcomeScreen",
					"startServiceActivationProtectedScreen: " + e);
		}
	}
	
	/**
	 * Resolves an explicit component of a system-manager package. Returns true only when at least
	 * one matching activity is installed.
	 */
	static boolean isHuaweiProtectAppsSupported(ServiceActivationWelcomeScreen screen) {
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "Enter isHuaweiProtectAppsSupported()");
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		List<ResolveInfo> list = screen.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}
	
	static void roveInSerActEnabled() {
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "roveInSerActEnabled()");
		RegistrationRulesUtil.roveInOnStart();
	}
	
	/**
	 * The action string lets the tutorial know it was started from activation.
	 */
	static void startTutorial(ServiceActivationWelcomeScreen screen) {
		Intent intent = new Intent(screen, TutorialActivity.class);
		intent.setAction("action_start_from_activation");
		screen.startActivity(intent);
	}
		
	/**
	 * The factory result is cast to AlertDialog. A null result is logged instead of shown.
	 */
	public final void showProgressDialog() {
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "showProgressDialog()");
		progressDialog = (AlertDialog) DialogFactory.progressDialog(
				ServiceActivationWelcomeScreen.this, getString(R.string.loading_string));
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			DebugLog.logDebug(
					"SmartChat:ServiceActivationWelcomeScreen",
					"progressDialog == null : cannot show progress dialog");
		}
	}
	
	@Override
	public void onBackPressed() {
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "onBackPressed()");
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "Enter onCreate");
		if(AppUtils.targetsMarshmallowOrLater())
		{
			if(!Engine.initMediaStack().isStarted())
			{
				return;
			}
			if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) 
			{
				DebugLog.logWarn("SmartChat:ServiceActivationWelcomeScreen","All permissions are not granted/ App is not in whitelist.");
				com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(ServiceActivationWelcomeScreen.this, "");
				finish();
				return;
			}
		}
		// requestWindowFeature has to come before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Defaults to AOI. Only AOC stores the SIM country. A null SIM country leaves the value
		// already stored.
		String prefAccessType = settings.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI");
		if(prefAccessType.equals("AOC")) {
			String countryCode = TelephonyInfo.getInstance(
					ServiceActivationWelcomeScreen.this).getSimCountryIso();
			if(countryCode != null) {
				settings.putString(ConfigKeys.COUNTRY_CODE, countryCode);
				// reset() follows the write, as in the other activation screens.
				settings.reset();
				DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "Commited country code  during AOC is " + countryCode);
			}
			else {
				DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "Carrier Rules commited value is used");
			}			
		}
		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(ServiceActivationWelcomeScreen.this, getResources().getColor(R.color.sidebar_color));
		setContentView(R.layout.service_activation_welcome_screen);
		
		AppLibRegistry.getAppHost();
		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(new WelcomeContinueClickListener(this));
		
		// Install WiFi calling shortcut
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "Installing Wi-Fi Calling shortcut");
		// The shortcuts are installed on every onCreate that gets this far.
		com.ixvolia.ello.ui.tutorial.IntentHelper.createShortcut(SmartChatApplication.getInstance(), WiFiCallingLauncher.class, R.drawable.smartchat_wifi_shortcut_icon, getString(R.string.wifi_calling_app_name));
		
		// Install Messaging shortcut
		AppLibRegistry.getAppHost();
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "Installing Messaging shortcut");
		com.ixvolia.ello.ui.tutorial.IntentHelper.createShortcut(SmartChatApplication.getInstance(), MessagesLauncher.class, R.drawable.smartchatlogo, getString(R.string.messaging_app_name));
		
		// Each of the three screens' finish broadcasts is sent once this screen has been set up.
		ServiceActivationNumberVerification.broadcastFinish(ServiceActivationWelcomeScreen.this);
		ServiceActivationActivate.sendFinishBroadcast(ServiceActivationWelcomeScreen.this);
		ServiceActivationAltNo.sendFinishBroadcast(ServiceActivationWelcomeScreen.this);
		
	}
	
	@Override
	protected void onStart() {
		
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "onStart Enter");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "onRestart Enter");
		super.onRestart();
	}
	
	/**
	 * Repeats the permission and whitelist check on each resume, but only once the engine has
	 * started.
	 */
	@Override
	public void onResume() {
		
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "onResume Enter");
		super.onResume();
		if(AppUtils.targetsMarshmallowOrLater())
		{
			if(Engine.initMediaStack().isStarted() && (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist())) 
			{
				DebugLog.logWarn("SmartChat:ServiceActivationWelcomeScreen","All permissions are not granted/ App is not in whitelist.");
				com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(ServiceActivationWelcomeScreen.this, "");
				finish();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		DebugLog.logInfo("SmartChat:ServiceActivationWelcomeScreen", "OnDestroy");
		super.onDestroy();
		if(AppUtils.targetsMarshmallowOrLater())
		{
			if(Engine.initMediaStack().isStarted() && 
					(AppUtils.areAllPermissionsGranted() && !AppUtils.isAppInBatteryWhitelist())) 
			{
			}
		}
	}
	
}
