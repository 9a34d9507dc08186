package com.ixvolia.android.incallui;

/**
 * Presents the calls outside the in-call activity (the call notification) as the state changes.
 */
public interface InCallUi extends InCallPresenter.CallStateListener {
    void onStateChange(InCallPresenter.InCallState state, CallList callList);
}
