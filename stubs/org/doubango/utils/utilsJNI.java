/*
 * Stand-in for the native stack's utility library: the CPU features it would read from the
 * device. The stand-in runs no native code and reports none.
 */
package org.doubango.utils;

public class utilsJNI {
    public static int AndroidUtils_getCpuFeatures() {
        return 0;
    }
}
