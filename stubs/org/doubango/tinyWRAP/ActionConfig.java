/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): per-action options: extra headers, payload, response line and media.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionConfig {
    final List<String[]> headers = new ArrayList<String[]>();
    byte[] payload;
    short responseCode;
    String responsePhrase;
    twrap_media_type_t activeMedia;
    final Map<String, Integer> mediaInts = new HashMap<String, Integer>();

    public boolean addHeader(String name, String value) {
        headers.add(new String[] { name, value });
        return true;
    }

    public boolean addPayload(ByteBuffer payload, long size) {
        this.payload = SipSession.bytes(payload, size);
        return true;
    }

    public ActionConfig setResponseLine(short code, String phrase) {
        responseCode = code;
        responsePhrase = phrase;
        return this;
    }

    public ActionConfig setActiveMedia(twrap_media_type_t type) {
        activeMedia = type;
        return this;
    }

    public ActionConfig setMediaInt(twrap_media_type_t type, String key, int value) {
        mediaInts.put(key, value);
        return this;
    }

    public void delete() {
    }
}
