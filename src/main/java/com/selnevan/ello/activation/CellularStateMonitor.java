/*
 * Tracks the phone's cellular radio state as a telephony listener singleton and passes it on to
 * the rest of the app. Service-state callbacks update the shared static availability and roaming
 * flags, notify registered listeners, and send broadcasts. When service is regained while
 * activation is not active, the monitor either schedules a repeating IMSI alarm (if no subscriber
 * ID is readable) or starts service activation. Losing service cancels that alarm.
 * lastServiceState carries the previous state between callbacks so the monitor can detect these
 * transitions, and signal-strength callbacks turn each reading into a dBm value read through
 * getCellularRssi.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;

/**
 * Listener used to monitor the cellular service state 
 */
public class CellularStateMonitor extends PhoneStateListener {
    
    /**
     * Created lazily by getInstance; it only receives callbacks once registered with the telephony
     * service.
     */
    private static CellularStateMonitor instance = null; 
    
    /**
     * Starts true, so callers see service as available until the first onServiceStateChanged. It
     * is set true only for STATE_IN_SERVICE.
     */
    public static boolean serviceAvailable = true;    

    /** To track the previous state of the cellular connection. */
    public static int lastServiceState = -1;

    /**
     * Registered observers. addListener skips duplicates, and onServiceStateChanged calls them in
     * the order they were added.
     */
    private ArrayList<CellularStateListener> listeners = new ArrayList<CellularStateListener>();
    
    /**
     * Last computed signal strength in dBm. It is -113 before any reading and whenever there is no
     * signal or airplane mode is on.
     */
    private static int cellularRssi = -113;
    
    /**
     * Written by both updateRoamingState and onServiceStateChanged, so it holds whichever value
     * was written last.
     */
    public static boolean roaming = false;
    
    /**Listener which will be called when the service state is changed
     */
    public interface CellularStateListener {
        /**
         * Called when the cellular service is changed
         * @param available Cellular Service availability.
         */
        public void onServiceAvailabilityChanged(boolean available);
        
    }    
    
	/**
	 * The unsynchronized null test avoids locking once the instance exists. The second test inside
	 * the lock stops two racing threads from both constructing one.
	 */
	public static CellularStateMonitor getInstance() {
		DebugLog.logDebug("SmartChat:PhoneStateListener","Check if instance already created for KinetoPhoneStateListener");

		if(instance == null) {
			DebugLog.logDebug("SmartChat:PhoneStateListener","Instance not created for KinetoPhoneStateListener ");
			synchronized (CellularStateMonitor.class) {
				if(instance == null) {
					DebugLog.logDebug("SmartChat:PhoneStateListener","Instance not created for KinetoPhoneStateListener . Creating instance ..");
					instance = new CellularStateMonitor();
				}
			}
		}
		return instance; 
	}
	
	/**
	 * Reads roaming from the currently active network. If there is no active network, roaming
	 * keeps its previous value.
	 */
	public static void updateRoamingState(){
        DebugLog.logDebug("SmartChat:PhoneStateListener","EnterinitRoaming()");
        ConnectivityManager conMan = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mCellularInfo = conMan.getActiveNetworkInfo();
        if(mCellularInfo != null ){
        	roaming = mCellularInfo.isRoaming();
        }
     }
	
	/**
	 * Returns the cached flag without refreshing it; call updateRoamingState first for a current
	 * value.
	 */
	public static boolean getRoamingState(){
		DebugLog.logInfo("SmartChat:PhoneStateListener","Enter getRoamingState"+roaming);
		return roaming;	
	}
	
	public static int getCellularRssi(){
		DebugLog.logInfo("SmartChat:PhoneStateListener","Enter getCellularRSSI "+cellularRssi);
		return cellularRssi;		
	}
	
	/**
	 * Attachments are enabled only when a non-empty MMSC URL is stored. A missing key yields the
	 * "" default and so returns false.
	 */
	public static boolean isAttachmentEnabled() {
		String mmscURL = Engine.initMediaStack().getSettings().getString(ConfigKeys.MMSC_URL, "");
		boolean enableAttachment = false;
		DebugLog.logDebug("SmartChat:PhoneStateListener","enableAttachment mmscURL: "+mmscURL);
		if ((mmscURL == null) || (mmscURL.isEmpty())) {
			DebugLog.logDebug("SmartChat:PhoneStateListener","MMS : Disable Attachment button");
		} else {
			enableAttachment = true;
			DebugLog.logDebug("SmartChat:PhoneStateListener","MMS : Enable Attachment button");
		}

		return enableAttachment;
	}
	
    
    /**
     * Allow to add listener to be notified when cellular service changes
     * @param listener Listener to notify
     */
    public final void addListener(CellularStateListener listener){
    	DebugLog.logDebug("SmartChat:PhoneStateListener","Enter addCellularStateListener");
        // contains uses equals, so a listener added twice is kept only once.
        if(!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
    
    /**
     * Allow to remove listener to be notified when cellular service changes
     * @param listener Listener to remove
     */
    public final void removeListener(CellularStateListener listener){
    	DebugLog.logDebug("SmartChat:PhoneStateListener","Enter removeCellularStateListener");
        if(listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }
	
	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {
			DebugLog.logDebug("SmartChat:PhoneStateListener","onCellLocationChanged called");
            // Any cell change triggers a connectivity re-check and a carrier-name lookup.
            // Exceptions are logged and swallowed so the callback never throws.
            Engine.initMediaStack().getNetworkService().handleConnectivityChange();
            Engine.initMediaStack().getNotificationService().getCarrierName();
		}
		catch (Exception e) {
			DebugLog.logErrorWithException("SmartChat:PhoneStateListener","Exception in onCellLocationChanged ", e);
		}
		
	}

	@Override
	public void onMessageWaitingIndicatorChanged(boolean mwi) {
		DebugLog.logInfo("SmartChat:PhoneStateListener","Enter onMessageWaitingIndicatorChanged mwi = " + mwi);
		DebugLog.logInfo("SmartChat:PhoneStateListener","Enter onMessageWaitingIndicatorChanged reset the MWIRecv flag");
		// A message-waiting change stops the SOC timer only when pull-back is enabled; the mwi
		// value itself is only logged.
		if(RegistrationRulesUtil.isPullBackEnabled()) {
			RegistrationRulesUtil.stopSocTimer();
		}
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		
		// Out of service, emergency only and power off all count as unavailable.
		if(serviceState.getState()==ServiceState.STATE_IN_SERVICE) {
			serviceAvailable = true;
		}
		else {
			serviceAvailable= false;
		}
		DebugLog.logInfo("SmartChat:PhoneStateListener","Enter updateCellularServiceListeners");
		// Listeners run synchronously on the callback thread, before the broadcasts, and receive
		// the value even when it has not changed.
		for (CellularStateListener listener : listeners) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","KinetoCellularServiceListener listener");
			listener.onServiceAvailabilityChanged(serviceAvailable);
		}
		
		roaming = serviceState.getRoaming();
		Context ctx = NgnAppInfo.getContext();
		DebugLog.logDebug("SmartChat:PhoneStateListener","Broadcast isCellularServiceAvailable "+serviceAvailable);
		// The broadcast carries availability as a boolean extra for receivers that are not in the
		// listener list.
		Intent i = new Intent("CELLULAR_SERVICE_STATUS");
		i.putExtra("isCellularServiceAvailable", serviceAvailable);
		NgnAppInfo.getContext().sendBroadcast(i);
		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","STATE_IN_SERVICE ");
		} else if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","STATE_OUT_OF_SERVICE ");
		} else if (serviceState.getState() == ServiceState.STATE_POWER_OFF) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","STATE_POWER_OFF ");

		} else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","STATE_EMERGENCY_ONLY ");
		}

		// if last state was not IN_Service and current state is in service
		if ((lastServiceState != ServiceState.STATE_IN_SERVICE)
				&& (serviceState.getState() == ServiceState.STATE_IN_SERVICE)) {
			// Recording the state here means repeated in-service callbacks skip this block. Only
			// the first one after any other state, including the initial -1, runs the activation
			// checks.
			lastServiceState = serviceState.getState();
			DebugLog.logInfo("SmartChat:PhoneStateListener","Last state was not in service ");
			DebugLog.logInfo("SmartChat:PhoneStateListener","!ServiceActivationUtil.isServiceActive(mContext):  "
					+ (!ServiceActivationUtil.isServiceActive(ctx)));

			// add check for is service active
			if (!ServiceActivationUtil.isServiceActive(ctx)){		
				DebugLog.logInfo("SmartChat:PhoneStateListener","Previous state was not in service and new state is in service ");
				// Reads the subscriber ID at index 0; a null or empty value means the SIM identity
				// cannot be read yet.
				String imsi = TelephonyInfo.getInstance(ctx).getSubscriberId(0);
				if (imsi == null || imsi.equals("")) {
					DebugLog.logInfo("SmartChat:PhoneStateListener","Enter startAlarmForImsi");
					String packageName = AppUtils.getAppPackage();
					if (ctx != null) {
						PendingIntent pendingIntent = null;
						pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(packageName
								+ ".IMSI_ALARM"), 0);

						AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
						// Cancelling first replaces any earlier alarm instead of adding a second
						// one. The new alarm wakes the device 2 s from now and every 2000 ms after
						// that, until loss of service cancels it.
						alarmManager.cancel(pendingIntent);
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000,
								2000, pendingIntent);
					}
				}
				else if(!ServiceActivationUtil.isServiceActive(ctx) || FeatureFlags.forceActivation){
						DebugLog.logInfo("SmartChat:PhoneStateListener","Starting ServiceActivationStart");
						// With a readable IMSI, activation starts through the registered app
						// library. If no library is registered, only a warning is logged.
						if (AppLibRegistry.appLib != null) {
							AppLibRegistry.appLib.startServiceActivation(ctx, true);
						} else {
							DebugLog
									.logWarn("SmartChat:PhoneStateListener","AppLibIntf.mAppInstance == null");
						}
				}
			}
		} else { // otherwise remember the new state and stop the IMSI alarm once service is lost
			DebugLog.logDebug("SmartChat:PhoneStateListener","Last state was : " + lastServiceState + " and new state is "
					+ serviceState.getState());
			// Repeated in-service callbacks also land here. The state stays in service, and none
			// of the cancel conditions match.
			lastServiceState = serviceState.getState();
			if (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE
					|| lastServiceState == ServiceState.STATE_POWER_OFF
					|| lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
				// stop the alarm
				DebugLog.logInfo("SmartChat:PhoneStateListener","Enter stopAlarmForImsi");

				String packageName = AppUtils.getAppPackage();

				if (ctx != null) {
					// An intent with the same action and request code 0 yields a matching
					// PendingIntent, so this cancel removes the alarm set when service was
					// regained.
					Intent intent = new Intent(packageName + ".IMSI_ALARM");
					AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(PendingIntent.getBroadcast(ctx, 0, intent, 0));
				}
			}
		}
		// Sent on every service-state callback, whether or not the state changed.
		ctx.sendBroadcast(new Intent("SmartChat:PhoneStateListener.network_service_state"));
		super.onServiceStateChanged(serviceState);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		DebugLog.logInfo("SmartChat:PhoneStateListener","onSignalStrengthsChanged "+cellularRssi);

        if( signalStrength.isGsm()){
			DebugLog.logInfo("SmartChat:PhoneStateListener","Calculating savedSignalStrength for GSM devices");
        	int air = 0;
			try {
				// If the airplane setting cannot be read, the exception is printed and air stays
				// 0.
				if (ServiceActivationUtil.isAirplaneModeOn(NgnAppInfo.getContext()))
					air = 1;
			} catch (Settings.SettingNotFoundException e1) {
				e1.printStackTrace();
		
			}
			// GSM reports ASU 0–31, or 99 for unknown. Doubling and subtracting 113 gives dBm: for
			// example, ASU 10 gives 20 − 113 = −93, while 99 doubles to 198, the unknown case.
			int signalStrengthTmp = signalStrength.getGsmSignalStrength() * 2;
			if (signalStrengthTmp == 198 || air != 0) {
				DebugLog.logInfo("SmartChat:PhoneStateListener","No Celluar Signal/Airplane mode on setting to SignalStrength to default --113");
				cellularRssi = -113;
			}
			else{
				cellularRssi = signalStrengthTmp - 113;
			}
		}
		else{
			DebugLog.logInfo("SmartChat:PhoneStateListener","Calculating savedSignalStrength for CDMA  devices");
			// CDMA already reports dBm, so the value is used unchanged.
			cellularRssi = signalStrength.getCdmaDbm();
		}
		// clamp non-negative readings to -1
		if (cellularRssi >= 0) {
			DebugLog.logInfo("SmartChat:PhoneStateListener","savedSignalStrength greater than -1 "+cellularRssi);
			cellularRssi = -1;
		}
		DebugLog.logInfo("SmartChat:PhoneStateListener","After calculating savedSignalStrength "+cellularRssi);
		super.onSignalStrengthsChanged(signalStrength);
	}
    
}
