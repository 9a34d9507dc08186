/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): media settings of the stack and of a call. No audio or video engine runs; the values set are kept and read back.
 */
package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.Map;

public class MediaSessionMgr {
    static final Map<String, Object> defaults = new HashMap<String, Object>();
    final Map<String, Object> values = new HashMap<String, Object>();

    private static boolean keep(String key, Object value) {
        defaults.put(key, value);
        return true;
    }

    public static boolean defaultsSetProfile(tmedia_profile_t v) {
        return keep("profile", v);
    }

    public static boolean defaultsSetMediaType(twrap_media_type_t v) {
        return keep("media-type", v);
    }

    public static boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t v) {
        return keep("pref-video-size", v);
    }

    public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t v) {
        return keep("srtp-mode", v);
    }

    public static boolean defaultsSetIceEnabled(boolean v) {
        return keep("ice", v);
    }

    public static boolean defaultsSetAgcEnabled(boolean v) {
        return keep("agc", v);
    }

    public static boolean defaultsSetEchoSuppEnabled(boolean v) {
        return keep("echo-supp", v);
    }

    public static boolean defaultsSetEchoTail(int v) {
        return keep("echo-tail", v);
    }

    public static boolean defaultsSetEchoSkew(int v) {
        return keep("echo-skew", v);
    }

    public static boolean defaultsSetNoiseSuppEnabled(boolean v) {
        return keep("noise-supp", v);
    }

    public static boolean defaultsSetVadEnabled(boolean v) {
        return keep("vad", v);
    }

    public static boolean defaultsSetJbMargin(int v) {
        return keep("jb-margin", v);
    }

    public static boolean defaultsSetJbMaxLateRate(int v) {
        return keep("jb-max-late-rate", v);
    }

    public static boolean defaultsSetRtcpEnabled(boolean v) {
        return keep("rtcp", v);
    }

    public static boolean defaultsSetRtcpMuxEnabled(boolean v) {
        return keep("rtcp-mux", v);
    }

    public static boolean defaultsSetInviteSessionTimers(int timeout, String refresher) {
        return keep("session-timers", timeout + ";" + refresher);
    }

    public boolean sessionSetInt32(twrap_media_type_t media, String key, int value) {
        values.put("session." + key, value);
        return true;
    }

    public boolean producerSetInt32(twrap_media_type_t media, String key, int value) {
        values.put("producer." + key, value);
        return true;
    }

    /** Returns 0 on success, as the native call does. */
    public int setMicrophoneMute(boolean mute) {
        values.put("mute", mute);
        return 0;
    }

    public int setVideoMute(boolean mute) {
        values.put("video-mute", mute);
        return 0;
    }

    public boolean setVideoCallOrientation(int deviceOrientation, int cameraOrientation) {
        values.put("orientation", deviceOrientation + "/" + cameraOrientation);
        return true;
    }

    /** The codec the audio producer would use: narrowband mono unless a wideband codec is enabled. */
    public Codec producerGetCodec(twrap_media_type_t media) {
        boolean wide = (SipStack.codecs & (tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue()
                | tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue() | tdav_codec_id_t.tdav_codec_id_g722.swigValue())) != 0;
        return new Codec(wide ? 16000 : 8000, 1);
    }

    /** No media plugins are attached to a stand-in session. */
    public ProxyPlugin findProxyPluginConsumer(twrap_media_type_t media) {
        return null;
    }

    public ProxyPlugin findProxyPluginProducer(twrap_media_type_t media) {
        return null;
    }

    public void delete() {
    }
}
