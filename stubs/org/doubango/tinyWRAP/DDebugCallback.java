/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): receiver of the stack's debug text.
 */
package org.doubango.tinyWRAP;

public class DDebugCallback {
    public int OnDebugInfo(String message) {
        return 0;
    }
}
