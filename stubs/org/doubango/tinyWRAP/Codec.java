/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): a codec's audio parameters.
 */
package org.doubango.tinyWRAP;

public class Codec {
    private final int samplingRate, channels;

    Codec(int samplingRate, int channels) {
        this.samplingRate = samplingRate;
        this.channels = channels;
    }

    public int getAudioSamplingRate() {
        return samplingRate;
    }

    public int getAudioChannels() {
        return channels;
    }

    public void delete() {
    }
}
