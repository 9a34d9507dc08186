/*
 * Stand-in for the native stack's utility library: the CPU feature bits of
 * utilsJNI.AndroidUtils_getCpuFeatures().
 */
package org.doubango.utils;

public enum a_2 {
    ARMv7(1), VFPv3(2), NEON(4);

    private final int mask;

    a_2(int mask) {
        this.mask = mask;
    }

    public int a() {
        return mask;
    }
}
