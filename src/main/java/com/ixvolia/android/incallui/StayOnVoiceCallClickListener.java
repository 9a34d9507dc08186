/*
 * Click handler on the call card that keeps the call as voice through the card's presenter and
 * then hides the prompt. Clicks less than a second after the last recorded one are dropped.
 */
package com.ixvolia.android.incallui;

import android.os.SystemClock;
import android.view.View;

final class StayOnVoiceCallClickListener implements View.OnClickListener {
    final CallCardFragment fragment;

    StayOnVoiceCallClickListener(CallCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Ignore clicks within one second of the previous one.
        if ((SystemClock.elapsedRealtime() - fragment.lastClickTime)
                < 1000L) {
            return;
        }
        // The time is kept on the fragment, so this listener and the accept-video listener
        // debounce each other.
        fragment.lastClickTime =  SystemClock.elapsedRealtime();
        InCallLogger.getInstance().debug("InCallUI:CallCardFragment", "stay on voice call clicked");
        ((CallCardPresenter) fragment.getPresenter()).stayOnVoiceCall();
        fragment.setPromptVisible(false);
    }
}
