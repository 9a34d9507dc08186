/*
 * Broadcast receiver tied to one ConfigPullOnVersion that reacts to screen on/off and connectivity
 * changes. A screen event checks whether a pending MMS timer has passed, and if so ends MMS
 * connectivity, cancels the alarm and runs the expiry handler. A connectivity event for a
 * connected non-WiFi network unregisters the receiver, tells the service that cellular data is up,
 * and starts a fresh ActivationVersionRequestTask through the service's static activationTask
 * field.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class NetworkChangeReceiver extends BroadcastReceiver {
    
    final ConfigPullOnVersion service;

    NetworkChangeReceiver(ConfigPullOnVersion ConfigPullOnVersionObject) {
        service = ConfigPullOnVersionObject;
    }
    
    @Override 
    public final void onReceive(final Context context, final Intent receivedIntent) {
        final String action = receivedIntent.getAction();
        DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "onReceive " + action);
        if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)) {
            // A missing expiry time reads as 0, which is earlier than the current time, so in that
            // case only mmsTimerPending decides.
            long mmsExpiryAbsTime = Engine.initMediaStack().getConfigurationService().getLong(ConfigKeys.MMS_EXPIRY_ABS_TIME, 0L);
            DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "mmsExpiryAbsTime value : " + mmsExpiryAbsTime + "system time : "
                + System.currentTimeMillis());
            if (ConfigPullOnVersion.mmsTimerPending && (mmsExpiryAbsTime < System.currentTimeMillis())) {
                DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "MMS timer already expired. Checking this when the screen made on/off");
                service.endMmsConnectivity();
                
                final AlarmManager am = (AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE);
                am.cancel(ConfigPullOnVersion.mmsExpiryPendingIntent); // cancel timer
                // on expiry send the send MM messages.
                service.onMmsTimerExpiry();
            }
        }
        // Screen events also reach this check and return here, since their action is not
        // CONNECTIVITY_ACTION.
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Ignore non-CONNECTIVITY_ACTION");
            return;
        }
        final NetworkInfo mNetworkInfo = receivedIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (mNetworkInfo == null) {
            DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "mNetworkInfo is null");
            return;
        }
        // WiFi and disconnected events return early, so only a connected non-WiFi network reaches
        // the activation step.
        if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Ignore TYPE_WIFI event");
            return;
        }
        if (!mNetworkInfo.isConnected()) {
            DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Ignore not connected event");
            return;
        }
        DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Connected to Cellular Data, Ready to send Message Now");
        
        // unregister for connectivity change broadcast
        NgnAppInfo.getContext().unregisterReceiver(this);
        // The receiver is unregistered just before this call, so one qualifying event starts at
        // most one activation request per registration.
        service.onCellularDataConnected();

        // RUN THE TASKS THAT CALL THE CONFIGURATION API
        ConfigPullOnVersion.activationTask = null;
        // The task is built as an inner instance of the service, so it runs against this
        // receiver's service object.
        ConfigPullOnVersion.activationTask = service.new ActivationVersionRequestTask();
        ConfigPullOnVersion.activationTask.execute();
    }
}
