/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): registration of the media plugin with the native media engine (there is none).
 */
package org.doubango.tinyWRAP;

public class ProxyAudioConsumer extends ProxyPlugin {
    private static boolean registered;

    ProxyAudioConsumer(long id) {
        super(id);
    }

    public static boolean registerPlugin() {
        registered = true;
        return true;
    }
}
