package com.selnevan.ello.ngn.media;

import org.doubango.tinyWRAP.ProxyAudioConsumer;

/**
 * Plays the received audio of a session; held calls play nothing.
 */
public class NgnProxyAudioConsumer extends NgnProxyPlugin {

    private boolean onHold;

    public NgnProxyAudioConsumer(long id, ProxyAudioConsumer consumer) {
        super(id, consumer);
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
}
