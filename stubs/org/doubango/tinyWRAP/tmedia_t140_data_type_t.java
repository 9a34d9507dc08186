/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): T.140 data types.
 */
package org.doubango.tinyWRAP;

public enum tmedia_t140_data_type_t {
    tmedia_t140_data_type_utf8, tmedia_t140_data_type_zero_width_no_break_space, tmedia_t140_data_type_backspace
}
