/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): bandwidth levels.
 */
package org.doubango.tinyWRAP;

public enum tmedia_bandwidth_level_t {
    tmedia_bl_low, tmedia_bl_medium, tmedia_bl_hight, tmedia_bl_unrestricted;

    public final int swigValue() {
        return ordinal();
    }

    public static tmedia_bandwidth_level_t swigToEnum(int value) {
        return values()[Math.max(0, Math.min(value, values().length - 1))];
    }
}
