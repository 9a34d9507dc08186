/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SMS-over-IP RP message types.
 */
package org.doubango.tinyWRAP;

public enum twrap_sms_type_t {
    twrap_sms_type_none, twrap_sms_type_rpdata, twrap_sms_type_smma, twrap_sms_type_ack, twrap_sms_type_error
}
