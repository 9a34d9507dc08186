/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): registration of the media plugin with the native media engine (there is none).
 */
package org.doubango.tinyWRAP;

public class ProxyAudioProducer extends ProxyPlugin {
    private static boolean registered;

    ProxyAudioProducer(long id) {
        super(id);
    }

    public static boolean registerPlugin() {
        registered = true;
        return true;
    }
}
