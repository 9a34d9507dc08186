package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

/**
 * Turns the screen on over the lock screen and sets the system screen-off timeout to 0. It then
 * schedules ScreenTimeoutRestorer one second later.
 */
public class HackView extends Activity
{
	/**
	 * Static, so it keeps the last value read. If the setting is missing, the earlier value stays,
	 * or 0 on first use.
	 */
	static int originalScreenTimeout;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	        DebugLog.logDebug("SmartChat:HackView", "onCreate");
	        // Let us set window properties as per our requirement
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							|WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		setContentView(R.layout.hack_view);

		/* Set screen timeout to infinity */
		try
		{
			originalScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
		DebugLog.logDebug("SmartChat:HackView", "Screen timeout1= " + originalScreenTimeout);
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		
		Handler h = new Handler();
		// Delay in milliseconds, here one second after the timeout is set to 0.
		h.postDelayed(new ScreenTimeoutRestorer(this), 1000);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
	        DebugLog.logDebug("SmartChat:HackView", "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    DebugLog.logDebug("SmartChat:HackView", "onResume");
		super.onResume();
	}

}
