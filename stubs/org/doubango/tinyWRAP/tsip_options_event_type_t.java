/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): OPTIONS event types.
 */
package org.doubango.tinyWRAP;

public enum tsip_options_event_type_t {
    tsip_i_options, tsip_ao_options
}
