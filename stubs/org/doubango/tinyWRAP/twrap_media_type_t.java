/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): media types of a session.
 */
package org.doubango.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_none, twrap_media_audio, twrap_media_video, twrap_media_audio_video, twrap_media_audiovideo, twrap_media_msrp,
    twrap_media_audio_t140, twrap_media_video_t140, twrap_media_audio_video_t140
}
