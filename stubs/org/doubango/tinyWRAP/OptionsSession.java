/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): the answer to an incoming OPTIONS.
 */
package org.doubango.tinyWRAP;

public class OptionsSession extends SipSession {
    public OptionsSession(SipStack stack) {
        super(stack);
    }

    OptionsSession(SipStack stack, SipMessage incoming) {
        super(stack, incoming);
    }

    public boolean accept() {
        return accept(null);
    }

    public boolean accept(ActionConfig config) {
        if (serverRequest == null) {
            return false;
        }
        ActionConfig c = config != null ? config : new ActionConfig();
        c.addHeader("Accept", "application/sdp, application/vnd.3gpp.sms");
        boolean sent = sendResponse(serverRequest, 200, "OK", c, null);
        serverRequest = null;
        return sent;
    }

    public boolean reject(ActionConfig config) {
        if (serverRequest == null) {
            return false;
        }
        boolean sent = sendResponse(serverRequest, config != null && config.responseCode >= 300 ? config.responseCode : 603,
                config != null && config.responsePhrase != null ? config.responsePhrase : "Decline", config, null);
        serverRequest = null;
        return sent;
    }
}
