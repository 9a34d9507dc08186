/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): a media plugin of the native media engine.
 */
package org.doubango.tinyWRAP;

public class ProxyPlugin {
    private final long id;

    ProxyPlugin(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
