/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): QoS types.
 */
package org.doubango.tinyWRAP;

public enum tmedia_qos_stype_t {
    tmedia_qos_stype_none, tmedia_qos_stype_segmented, tmedia_qos_stype_e2e
}
