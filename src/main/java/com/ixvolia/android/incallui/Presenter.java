package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Base of the in-call presenters. The view is held from onUiReady until onUiDestroyed.
 */
public abstract class Presenter<U extends Ui> {
    private U ui;

    /**
     * Finds a call other than ignore: a held one when background is set, else the active one,
     * falling back to the other kind.
     */
    public static Call findCall(CallList callList, Call ignore, boolean background) {
        Call call = background ? callList.getBackgroundCall() : callList.getActiveCall();
        if (call == null || call == ignore) {
            call = background ? callList.getActiveCall() : callList.getBackgroundCall();
        }
        return call == ignore ? null : call;
    }

    public void onUiReady(U ui) {
        this.ui = ui;
    }

    public final void onUiDestroyed(U ui) {
        onUiTearDown(ui);
        this.ui = null;
    }

    public void onUiTearDown(U ui) {
    }

    public U getUi() {
        return ui;
    }
}
