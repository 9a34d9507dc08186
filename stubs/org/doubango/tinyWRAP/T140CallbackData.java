/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): one piece of real-time text.
 */
package org.doubango.tinyWRAP;

public class T140CallbackData {
    private final tmedia_t140_data_type_t type;
    private final byte[] data;

    T140CallbackData(tmedia_t140_data_type_t type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public tmedia_t140_data_type_t getType() {
        return type;
    }

    public long getSize() {
        return data == null ? 0 : data.length;
    }

    public byte[] getData() {
        return data;
    }
}
