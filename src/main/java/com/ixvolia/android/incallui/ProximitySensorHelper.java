package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.PowerManager;

import com.ixvolia.android.services.telephony.common.AudioMode;

/**
 * Turns the screen off with the proximity sensor while a call is held to the ear: during a call,
 * with audio on the earpiece, the device upright and the in-call screen showing.
 */
public final class ProximitySensorHelper implements InCallPresenter.CallStateListener,
        AccelerometerListener.OrientationListener {
    private static final String TAG = "InCallUI:ProximitySensorHelper";
    private final AudioModeProvider audioModeProvider;
    private final AccelerometerListener accelerometerListener;
    private final PowerManager.WakeLock proximityWakeLock;
    private boolean inCall;
    private boolean uiShowing;
    private boolean horizontal;

    public ProximitySensorHelper(Context context, AudioModeProvider audioModeProvider) {
        this.audioModeProvider = audioModeProvider;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        proximityWakeLock = powerManager != null
                && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG) : null;
        accelerometerListener = new AccelerometerListener(context, this);
    }

    /** True while the proximity lock holds the screen off. */
    public boolean isProximityNear() {
        return proximityWakeLock != null && proximityWakeLock.isHeld();
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        boolean nowInCall = newState == InCallPresenter.InCallState.INCALL
                || newState == InCallPresenter.InCallState.OUTGOING;
        if (nowInCall != inCall) {
            inCall = nowInCall;
            accelerometerListener.setListening(inCall);
        }
        update();
    }

    /** The in-call screen came to the front (true) or left it. */
    public void onInCallStatusUpdated(boolean showing) {
        uiShowing = showing;
        update();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        horizontal = orientation == 2;
        update();
    }

    public void tearDown() {
        accelerometerListener.setListening(false);
        inCall = false;
        update();
    }

    private void update() {
        if (proximityWakeLock == null) {
            return;
        }
        int mode = audioModeProvider.getAudioMode();
        boolean screenOnImmediately = mode == AudioMode.SPEAKER || mode == AudioMode.BLUETOOTH
                || mode == AudioMode.WIRED_HEADSET || horizontal;
        if (inCall && uiShowing && !screenOnImmediately) {
            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
        } else if (proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        InCallLogger.getInstance().debug(TAG, "proximity lock held: " + proximityWakeLock.isHeld());
    }
}
