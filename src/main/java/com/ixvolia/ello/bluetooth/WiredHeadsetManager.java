package com.ixvolia.ello.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the wired headset being plugged in and out and tells its listeners.
 */
final class WiredHeadsetManager {
    private static final String TAG = "SmartChat:WiredHeadsetManager";
    private final Context context;
    private final List<WiredHeadsetListener> listeners = new ArrayList<WiredHeadsetListener>();
    private boolean pluggedIn;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean nowPluggedIn = intent.getIntExtra("state", 0) == 1;
            DebugLog.logDebug(TAG, "ACTION_HEADSET_PLUG pluggedIn: " + nowPluggedIn);
            if (nowPluggedIn != pluggedIn) {
                pluggedIn = nowPluggedIn;
                for (WiredHeadsetListener listener : new ArrayList<WiredHeadsetListener>(listeners)) {
                    listener.onWiredHeadsetConnectionChanged(pluggedIn);
                }
            }
        }
    };

    interface WiredHeadsetListener {
        void onWiredHeadsetConnectionChanged(boolean connected);
    }

    WiredHeadsetManager(Context context) {
        this.context = context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        pluggedIn = audioManager != null && audioManager.isWiredHeadsetOn();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    boolean isWiredHeadsetPluggedIn() {
        return pluggedIn;
    }

    void addListener(WiredHeadsetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(WiredHeadsetListener listener) {
        listeners.remove(listener);
    }

    void release() {
        context.unregisterReceiver(receiver);
    }
}
