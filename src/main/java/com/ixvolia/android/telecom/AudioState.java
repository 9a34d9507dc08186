package com.ixvolia.android.telecom;

import com.ixvolia.android.services.telephony.common.AudioMode;

/**
 * Names for the audio routes, which are AudioMode bits.
 */
public final class AudioState {
    public static final int ROUTE_EARPIECE = AudioMode.EARPIECE;
    public static final int ROUTE_BLUETOOTH = AudioMode.BLUETOOTH;
    public static final int ROUTE_WIRED_HEADSET = AudioMode.WIRED_HEADSET;
    public static final int ROUTE_SPEAKER = AudioMode.SPEAKER;

    private AudioState() {}

    public static String getRouteName(int route) {
        return routeToString(route);
    }

    /** Lists every route bit set in the mask, e.g. "[ EARPIECE SPEAKER ]" for 9. */
    public static String routeToString(int route) {
        return AudioMode.toString(route);
    }
}
