package com.selnevan.ello.ngn.media;

import org.doubango.tinyWRAP.ProxyAudioProducer;

/**
 * Records the audio sent in a session; a paused producer sends nothing.
 */
public class NgnProxyAudioProducer extends NgnProxyPlugin {

    public NgnProxyAudioProducer(long id, ProxyAudioProducer producer) {
        super(id, producer);
    }
}
