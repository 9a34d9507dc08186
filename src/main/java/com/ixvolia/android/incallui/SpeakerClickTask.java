package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.AudioMode;

/**
 * Toggles the speaker for the call notification's speaker action.
 */
final class SpeakerClickTask implements Runnable {
    final InCallPresenter presenter;

    SpeakerClickTask(InCallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        boolean speakerOn = AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER;
        AudioModeController.getInstance().setAudioMode(
                speakerOn ? AudioMode.WIRED_OR_EARPIECE : AudioMode.SPEAKER);
    }
}
