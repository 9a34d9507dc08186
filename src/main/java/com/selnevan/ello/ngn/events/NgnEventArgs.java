package com.selnevan.ello.ngn.events;

import android.os.Parcelable;

/**
 * Base of the event arguments the engine broadcasts; the arguments travel in one extra.
 */
public abstract class NgnEventArgs implements Parcelable {

    public static final String EXTRA_EMBEDDED = "SmartChat:NgnEventArgs.EXTRA_EMBEDDED";
    public static final String EXTRA_ARGS = EXTRA_EMBEDDED;
    public static final String EXTRA_EVENT_ARGS = EXTRA_EMBEDDED;
    public static final String EXTRA_KEY = EXTRA_EMBEDDED;

    @Override
    public int describeContents() {
        return 0;
    }
}
