package com.selnevan.ello.ngn.cache;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.selnevan.ello.debug.DebugLog;

/**
 * The call progress tones the engine plays itself: busy, ringback (also for an MSML dialog of
 * the network) and their stop, on the voice call stream.
 */
public final class ToneManager {
    private static final String TAG = "SmartChat:ToneManager";
    private ToneGenerator generator;

    private synchronized void play(int tone) {
        stopTone();
        try {
            generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            generator.startTone(tone);
        } catch (RuntimeException e) {
            DebugLog.logError(TAG, "Tone not played : " + e);
        }
    }

    public synchronized void stopTone() {
        if (generator != null) {
            generator.stopTone();
            generator.release();
            generator = null;
        }
    }

    public void playMsmlDialog() {
        play(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void startBusyTone() {
        play(ToneGenerator.TONE_SUP_BUSY);
    }

    public void stopBusyTone() {
        stopTone();
    }

    public void stopRingback() {
        stopTone();
    }

    public void stopRingTone() {
        stopTone();
    }
}
