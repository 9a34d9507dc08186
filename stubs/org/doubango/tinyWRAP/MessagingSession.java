/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): MESSAGE with the app's body and content type, and the answer to an incoming one.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class MessagingSession extends SipSession {
    public MessagingSession(SipStack stack) {
        super(stack);
    }

    MessagingSession(SipStack stack, SipMessage incoming) {
        super(stack, incoming);
    }

    public boolean send(ByteBuffer payload, long len) {
        return send(payload, len, null);
    }

    public boolean send(ByteBuffer payload, long len, ActionConfig config) {
        callId = SipStack.token() + "@stand-in";
        return sendRequest(newRequest("MESSAGE", config, bytes(payload, len), "text/plain"));
    }

    public boolean accept() {
        return accept(null);
    }

    public boolean accept(ActionConfig config) {
        return answer(200, "OK", config);
    }

    public boolean reject() {
        return answer(603, "Decline", null);
    }

    public boolean reject(ActionConfig config) {
        return config != null && config.responseCode >= 300 ? answer(config.responseCode, config.responsePhrase, config)
                : answer(603, "Decline", config);
    }

    private boolean answer(int code, String phrase, ActionConfig config) {
        if (serverRequest == null) {
            return false;
        }
        boolean sent = sendResponse(serverRequest, code, phrase, config, null);
        serverRequest = null;
        return sent;
    }

    @Override
    void handleResponse(SipMessage r) {
        if (r.code >= 200) {
            release();
            stack.report(new MessagingEvent(tsip_message_event_type_t.tsip_ao_message, r.code, r.phrase, this, r, null));
        }
    }
}
