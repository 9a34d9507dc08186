/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): REGISTER and de-REGISTER to the realm, refreshed before the granted expiry;
 * the stack's stop de-registers a registered session first.
 */
package org.doubango.tinyWRAP;

import java.util.TimerTask;

public class RegistrationSession extends SipSession {
    private volatile boolean connected, unregistering;
    private boolean useAvpf, allCodecs;

    public RegistrationSession(SipStack stack) {
        super(stack);
        expires = 600;
    }

    public boolean setUseOfAVPFInSDP(boolean use) {
        useAvpf = use;
        return true;
    }

    public boolean setCodecSettings(boolean all) {
        allCodecs = all;
        return true;
    }

    public boolean register_() {
        return register_(null);
    }

    public boolean register_(ActionConfig config) {
        unregistering = false;
        boolean sent = sendRequest(newRequest("REGISTER", config, null, null));
        if (sent && !connected) {
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
        }
        return sent;
    }

    public boolean unRegister() {
        stopTimers();
        unregistering = true;
        int keep = expires;
        expires = 0;
        boolean sent = sendRequest(newRequest("REGISTER", null, null, null));
        expires = keep;
        if (sent) {
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
        }
        return sent;
    }

    /**
     * On the stack's stop, as the native stack does: a registered session de-registers, and the
     * stop waits up to 2 s for the answer.
     */
    void shutdown() {
        if (!connected || unregistering || !unRegister()) {
            return;
        }
        try {
            for (int i = 0; connected && i < 100; i++) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    void handleResponse(SipMessage r) {
        if (r.code < 200) {
            return;
        }
        tsip_register_event_type_t type = unregistering ? tsip_register_event_type_t.tsip_ao_unregister
                : tsip_register_event_type_t.tsip_ao_register;
        stack.report(new RegistrationEvent(type, r.code, r.phrase, this, r));
        if (r.code >= 300 || unregistering) {
            connected = false;
            release();
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, r.code >= 300 ? r.phrase : "Dialog terminated", r);
            return;
        }
        boolean refreshed = connected;
        connected = true;
        int granted = r.getRefreshValue() > 0 ? r.getRefreshValue() : expires;
        schedule(new TimerTask() {
            public void run() {
                register_();
            }
        }, Math.max(granted - 30, granted / 2) * 1000L);
        dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, refreshed ? "Periodic SIP Register" : "Dialog connected", r);
    }
}
