/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SUBSCRIBE event types.
 */
package org.doubango.tinyWRAP;

public enum tsip_subscribe_event_type_t {
    tsip_i_subscribe, tsip_ao_subscribe, tsip_i_unsubscribe, tsip_ao_unsubscribe, tsip_i_notify, tsip_ao_notify
}
