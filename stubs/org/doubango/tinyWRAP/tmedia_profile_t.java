/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): media profiles.
 */
package org.doubango.tinyWRAP;

public enum tmedia_profile_t {
    tmedia_profile_default, tmedia_profile_rtcweb
}
