package com.ixvolia.android.incallui;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the supported audio modes and the current audio mode of the active call, and
 * notifies the registered listeners about changes to them.
 */
public final class AudioModeProvider {
    /**
     * Interface implemented by classes that need to know about the active audio mode.
     */
    public interface AudioModeListener {
        /**
         * Called whenever there is a change to the set of supported modes.
         * @param modeMask A bit-mask of the supported modes.
         */
        void onSupportedModesChanged(int modeMask);

        /**
         * Called whenever there is a change to the current mode.
         * @param mode The current mode.
         */
        void onAudioModeChanged(int mode);

        /**
         * Called whenever there is a change to the current mute state.
         * @param isMuted The current mute state.
         */
        void onMuteStateChanged(boolean isMuted);

        /**
         * Called whenever there is a change to the audio routes available.
         * @param supportedRouteMask A bit-mask of supported routes.
         */
        void onAudioRouteChanged(int supportedRouteMask);
    }

    /**
     * One shared instance, created when the class loads. Every caller of getInstance sees the same
     * mode, mask and listener list.
     */
    private static AudioModeProvider instance = new AudioModeProvider();
    /**
     * Starts at 1. A first setAudioMode call with 1 therefore sends no mode change, only the mute
     * state.
     */
    private int audioMode = 1;
    /**
     * Starts at 15, which has bit 2 set (15 & 2 = 2). Until setSupportedModes clears that bit,
     * toggleSpeaker refuses to switch.
     */
    private int supportedModes = 15;
    /**
     * Listeners are called in the order they were added. Adding or removing one from inside a
     * callback while a loop here is running throws ConcurrentModificationException.
     */
    private final List<AudioModeListener> listeners = new ArrayList<AudioModeListener>();

    public static AudioModeProvider getInstance() {
        return instance;
    }

    /**
     * Sets the current audio mode to {@code toMode} and notifies each of the listeners this
     * change. If the mode already is {@code toMode}, no mode change is sent. The mute state is
     * sent to the listeners in any case.
     * @param toMode The mode to set.
     */
    public final void setAudioMode(Context context, int toMode, boolean isMuted) {
        InCallLogger.getInstance().info("InCallUI:AudioModeProvider", "onAudioModeChange : "
                + isMuted);

        // A repeated mode is filtered out, but the mute loop below runs on every call.
        if (this.audioMode != toMode) {
            this.audioMode = toMode;
            for (AudioModeListener listener : listeners) {
                listener.onAudioModeChanged(this.audioMode);
            }
        }

        // muting is not treated as audiomode
        for (AudioModeListener listener : listeners) {
            // isMuted is evaluated once per listener, so each listener also adds a log line.
            listener.onMuteStateChanged(isMuted(context));
        }
    }

    /**
     * Updates the set of supported modes and notifies each of the listeners this change. The
     * listeners are informed of the change regardless of whether this is a change to the current
     * set of supported modes or not.
     * @param toModes The set of modes to set.
     */
    public final void setSupportedModes(int toModes) {
        this.supportedModes = toModes;
        for (AudioModeListener listener : listeners) {
            listener.onSupportedModesChanged(this.supportedModes);
        }
    }

    /**
     * Registers a AudioModeListener. If the listener has already been added, no change is made.
     * If a listener is added successfully, it is updated with the current set of supported
     * modes, the audio mode and the mute state.
     * Ensure this listener is removed using {@code removeListener} to avoid memory leaks.
     * @param context
     * @param listener The listener to add.
     */
    public final void addListener(Context context, AudioModeListener listener) {
        // Registration uses equals. A listener equal to one already present is neither stored
        // again nor sent the current state.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // The current state is replayed right away, in this order: supported modes, audio
            // mode, then mute state.
            listener.onSupportedModesChanged(supportedModes);
            listener.onAudioModeChanged(audioMode);
            listener.onMuteStateChanged(isMuted(context));
        }
    }

    /**
     * Removes a listener.
     * @param listener The listener to remove.
     */
    public final void removeListener(AudioModeListener listener) {
        // Only the first equal entry is removed. addListener never stores duplicates, so that
        // entry is the only one.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the set of supported audio modes as a bit-mask.
     * @return The set of supported audio modes as a bit-mask.
     */
    public final int getSupportedModes() {
        return supportedModes;
    }

    /**
     * Returns the mute state last chosen with the mute button. The microphone state reported by
     * the {@link AudioManager} is only logged.
     *
     * @param context
     * @return {@code true} if the call is muted.
     */
    public static boolean isMuted(Context context) {
        // The AudioManager value is read only for the log line below.
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        boolean muteState = audioManager.isMicrophoneMute();
        InCallLogger.getInstance().info("InCallUI:AudioModeProvider",
                "muteState from audioManager.isMicrophoneMute() : " +
                        muteState + "user event pressed for mute=>" +
                        CallButtonFragment.isMuted);
        // The result comes from the static CallButtonFragment.isMuted flag, which
        // MuteClickListener and refreshMuteState write. The microphone state is not used.
        return CallButtonFragment.isMuted;
    }

    /**
     * The route mask is not stored. A listener added later gets no route state until the next call
     * here.
     */
    public final void notifyAudioRouteChanged(int supportedRouteMask) {
        for (AudioModeListener listener : listeners) {
            listener.onAudioRouteChanged(supportedRouteMask);
        }
    }

    /** A handover needs the cellular network, which airplane mode switches off. */
    public static boolean isHandoverBlocked(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public final int getAudioMode() {
        return this.audioMode;
    }
}
