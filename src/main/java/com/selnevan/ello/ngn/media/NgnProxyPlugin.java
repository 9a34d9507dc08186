package com.selnevan.ello.ngn.media;

import org.doubango.tinyWRAP.ProxyPlugin;

/**
 * The app side of a media plugin of the native media engine, found by the native plugin id.
 */
public abstract class NgnProxyPlugin {

    protected final long id;
    protected final ProxyPlugin plugin;
    protected long sessionId;
    protected boolean paused;

    protected NgnProxyPlugin(long id, ProxyPlugin plugin) {
        this.id = id;
        this.plugin = plugin;
    }

    public final long getId() {
        return id;
    }

    public final void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
