/*
 * On each broadcast, compares Wi-Fi signal strength and average call quality with configured
 * thresholds and, during an active session, plays a tone and shows a rove-out toast. The shared
 * RegistrationRulesUtil.roveOutDeferred flag stays set after the first warning, so later
 * broadcasts only log.
 */
package com.ixvolia.ello.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class WifiSignalReceiver extends BroadcastReceiver {
    final TelephoneService service;
    /**
     * Static so the generator from the previous warning can be released before a new one is made,
     * even across receiver instances.
     */
    private static ToneGenerator lastToneGenerator;

    WifiSignalReceiver(TelephoneService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

            NgnSettings mSettings = Engine.initMediaStack().getSettings();

            // The packet-loss limit defaults to 100 when unset.
            int maxLoss=mSettings.getInt(ConfigKeys.MSRP_MAX_PACKET_LOSS, 100);
            double maxJitter=mSettings.getFloat(ConfigKeys.MSRP_MAX_JITTER);

            // Kept when WifiManager or its connection info is null, so a missing connection
            // compares as a very weak signal.
            int iRSSI = -199;
            WifiManager mWifi = (WifiManager) NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);
            if(mWifi != null && mWifi.getConnectionInfo()!=null) {
                iRSSI = mWifi.getConnectionInfo().getRssi();
            }
            int rssiPref = RegistrationRulesUtil.getRoveOutThreshold();
            int hoRSSIPref = HandoverUtil.getAutoHOThreshold();
            int hoStatus=mSettings.getInt(ConfigKeys.HANDOVER_STATUS,0);
            DebugLog.logDebug("SmartChat:TelephoneService", "iRSSI : "+iRSSI+" rssiPref : "+rssiPref+"hoRSSIPref: "+hoRSSIPref+"hoStatus: "+hoStatus);
            int aLoss=RegistrationRulesUtil.getAvgPacketLoss();
            int aJitter=RegistrationRulesUtil.getAvgJitter();
            // Warn when the signal is below the rove-out threshold, or when call quality
            // is poor while no handover is in progress
            if(iRSSI < rssiPref||(iRSSI < hoRSSIPref || aJitter>maxJitter || aLoss>maxLoss)&&hoStatus==AvCallManager.defaultCallState){

                // Reached when RSSI is below the rove-out threshold whatever the handover state,
                // or when RSSI is below the handover threshold or jitter or loss is over its
                // limit, and the handover status equals the default call state. The && binds
                // tighter than the outer ||, so RSSI -80 against a rove-out threshold of -75 warns
                // even mid-handover.
                DebugLog.logDebug("SmartChat:TelephoneService", "isTone Played : "+RegistrationRulesUtil.roveOutDeferred);
                // Warns only while a session is active and the deferred flag is still false.
                if(AvCallManager.isActiveSession2() && !RegistrationRulesUtil.roveOutDeferred){
                    DebugLog.logInfo("SmartChat:TelephoneService", "Call is Active and Toast is displayed for first time");
                    // Frees the previous generator's audio resource before a new one is created.
                    if (lastToneGenerator != null) {
                        lastToneGenerator.release();
                    }
                    // Plays on the music stream at maximum volume.
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    lastToneGenerator = toneGenerator;
                    toneGenerator.startTone(27);
                    Toast.makeText(NgnAppInfo.getContext(),SmartChatApplication.getInstance().getResources().getString(R.string.wifi_rove_out_call), Toast.LENGTH_LONG).show();
                    RegistrationRulesUtil.roveOutDeferred = true;
                } else
                    DebugLog.logInfo("SmartChat:TelephoneService", "Call is InActive or Toast/Tone is not displayed for first time");
            }
    }
}
