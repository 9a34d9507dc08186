/*
 * Shows the recovery prompt as a full-screen activity with a title, a message and a single
 * clickable view that approves recovery. askUser stops the app's services before launching it from
 * the application context. Two static flags are shared with the recovery code. isRecoveryPending
 * is set before the prompt and cleared on approval. isRecoveryUIBackPress records a back press
 * until the screen resumes or recovery is approved.
 */
package com.ixvolia.ello.recovery.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.selnevan.ello.debug.DebugLog;

/**
 *  Recovery option activity
 */
public class RecoveryOptionUI extends Activity{

	protected static final String TAG = "SmartChat:RecoveryOptionUI";
	
	public static boolean  isRecoveryPending = false;
    public static boolean  isRecoveryUIBackPress = false;

	TextView 		alertTitle, alertText;

	public static boolean askUser() {

		Intent recoveryActivity = new Intent(RecoveryUtilities.getContext(), RecoveryOptionUI.class);

		// The flag is needed because the launch uses the application context, not an activity.
		recoveryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		RecoveryUtilities.stopOurServices();

		RecoveryUtilities.getContext().startActivity(recoveryActivity);
		
		// Always returns true; the launch result is not checked.
		return true;
	}
	@Override
    public void onBackPressed() {
        // The flag is set after the superclass call, which finishes the activity without running
        // recovery.
        super.onBackPressed();
        DebugLog.logInfo(TAG , "click back");
        isRecoveryUIBackPress = true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logInfo(TAG ,"onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recovery_option_main_ui);


		alertTitle 	        = (TextView)findViewById(R.id.alertTitle);
		alertTitle.setText(R.string.recovery_option_alert);

		alertText 	        = (TextView)findViewById(R.id.alertText);
		alertText.setText(R.string.recovery_option_msg);


		View view = findViewById(R.id.layout_connection_progress_action_bar);
		view.setOnClickListener(new ApproveClickListener(this));

		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.phone_statusbar));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logInfo(TAG ,"onDestroy()");
	}

	@Override
	protected void onResume() {
		super.onResume();
        isRecoveryUIBackPress = false;

		DebugLog.logInfo(TAG ,"onResume()");
	}

}
