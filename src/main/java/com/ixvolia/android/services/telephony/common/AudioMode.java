package com.ixvolia.android.services.telephony.common;

/**
 * Audio routes as bits, so a set of supported routes is one int mask.
 */
public final class AudioMode {
    public static final int IDLE = 0;
    public static final int EARPIECE = 1;
    public static final int BLUETOOTH = 2;
    public static final int WIRED_HEADSET = 4;
    public static final int HEADSET = WIRED_HEADSET;
    public static final int WIRED_OR_EARPIECE = EARPIECE | WIRED_HEADSET;
    public static final int SPEAKER = 8;

    private AudioMode() {}

    public static String toString(int mode) {
        if (mode == IDLE) {
            return "[IDLE]";
        }
        StringBuilder sb = new StringBuilder("[");
        if ((mode & EARPIECE) != 0) sb.append(" EARPIECE");
        if ((mode & BLUETOOTH) != 0) sb.append(" BLUETOOTH");
        if ((mode & WIRED_HEADSET) != 0) sb.append(" WIRED_HEADSET");
        if ((mode & SPEAKER) != 0) sb.append(" SPEAKER");
        return sb.append(" ]").toString();
    }
}
