/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): preferred video sizes, bit flags.
 */
package org.doubango.tinyWRAP;

public enum tmedia_pref_video_size_t {
    tmedia_pref_video_size_sqcif, tmedia_pref_video_size_qcif, tmedia_pref_video_size_qvga, tmedia_pref_video_size_cif,
    tmedia_pref_video_size_hvga, tmedia_pref_video_size_vga, tmedia_pref_video_size_4cif, tmedia_pref_video_size_svga,
    tmedia_pref_video_size_480p, tmedia_pref_video_size_720p, tmedia_pref_video_size_16cif, tmedia_pref_video_size_1080p;

    public final int swigValue() {
        return 1 << ordinal();
    }
}
