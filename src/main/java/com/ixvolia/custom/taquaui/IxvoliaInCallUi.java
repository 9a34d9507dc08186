package com.ixvolia.custom.taquaui;

import android.content.Context;

import com.ixvolia.android.incallui.CallAudioManager;
import com.ixvolia.custom.lollipopui.LollipopInCallUi;

/**
 * The call notification where the Lollipop screens are not used; InCallPresenter starts the
 * in-call activity itself there, and the notification is the same.
 */
public class IxvoliaInCallUi extends LollipopInCallUi {
    public IxvoliaInCallUi(Context context, CallAudioManager contactCache) {
        super(context, contactCache);
    }
}
