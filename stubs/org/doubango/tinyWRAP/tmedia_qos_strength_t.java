/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): QoS strength.
 */
package org.doubango.tinyWRAP;

public enum tmedia_qos_strength_t {
    tmedia_qos_strength_none, tmedia_qos_strength_optional, tmedia_qos_strength_mandatory
}
