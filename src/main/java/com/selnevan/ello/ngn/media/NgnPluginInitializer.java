package com.selnevan.ello.ngn.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the app side of each media plugin of the native media engine, by plugin id.
 */
public final class NgnPluginInitializer {

    private static final Map<Long, NgnProxyPlugin> plugins = new HashMap<Long, NgnProxyPlugin>();

    private NgnPluginInitializer() {
    }

    /** Starts with no plugins. */
    public static void initialize() {
        synchronized (plugins) {
            plugins.clear();
        }
    }

    public static NgnProxyPlugin getPlugin(long id) {
        synchronized (plugins) {
            return plugins.get(id);
        }
    }
}
