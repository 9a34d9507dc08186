/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SRTP modes.
 */
package org.doubango.tinyWRAP;

public enum tmedia_srtp_mode_t {
    tmedia_srtp_mode_none, tmedia_srtp_mode_optional, tmedia_srtp_mode_mandatory
}
