/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SUBSCRIBE (the app names the package in an Event header) and the NOTIFYs of that dialog.
 */
package org.doubango.tinyWRAP;

public class SubscriptionSession extends SipSession {
    private boolean connected, unsubscribing;

    public SubscriptionSession(SipStack stack) {
        super(stack);
        expires = 600;
    }

    public boolean subscribe() {
        unsubscribing = false;
        boolean sent = sendRequest(newRequest("SUBSCRIBE", null, null, null));
        if (sent && !connected) {
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
        }
        return sent;
    }

    public boolean unSubscribe() {
        unsubscribing = true;
        int keep = expires;
        expires = 0;
        boolean sent = sendRequest(newRequest("SUBSCRIBE", null, null, null));
        expires = keep;
        return sent;
    }

    @Override
    void handleResponse(SipMessage r) {
        if (r.code < 200) {
            return;
        }
        if (r.code < 300 && remoteTag == null) {
            learnDialog(r);
        }
        stack.report(new SubscriptionEvent(unsubscribing ? tsip_subscribe_event_type_t.tsip_ao_unsubscribe
                : tsip_subscribe_event_type_t.tsip_ao_subscribe, r.code, r.phrase, this, r));
        if (r.code >= 300 || unsubscribing) {
            connected = false;
            release();
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, r.phrase, r);
        } else if (!connected) {
            connected = true;
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", r);
        }
    }

    @Override
    void onRequest(SipMessage m) {
        if (!"NOTIFY".equals(m.method)) {
            super.onRequest(m);
            return;
        }
        if (remoteTag == null) {
            remoteTag = m.getSipTagValue("from");
        }
        sendResponse(m, 200, "OK", null, null);
        stack.report(new SubscriptionEvent(tsip_subscribe_event_type_t.tsip_i_notify, 0, "Incoming NOTIFY", this, m));
        String state = m.header("subscription-state", 0);
        if (state != null && state.trim().startsWith("terminated")) {
            connected = false;
            release();
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Subscription terminated", m);
        }
    }
}
