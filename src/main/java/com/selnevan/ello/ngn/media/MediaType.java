package com.selnevan.ello.ngn.media;

import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * The media of a call session.
 */
public enum MediaType {
    None,
    Audio,
    Video,
    AudioVideo,
    T140,
    AudioT140,
    AudioVideoT140;

    public static MediaType fromNative(twrap_media_type_t type) {
        switch (type) {
            case twrap_media_audio:
                return Audio;
            case twrap_media_video:
                return Video;
            case twrap_media_audio_video:
            case twrap_media_audiovideo:
                return AudioVideo;
            case twrap_media_audio_t140:
                return AudioT140;
            case twrap_media_video_t140:
            case twrap_media_audio_video_t140:
                return AudioVideoT140;
            default:
                return None;
        }
    }

    public static twrap_media_type_t toNative(MediaType type) {
        switch (type) {
            case Audio:
                return twrap_media_type_t.twrap_media_audio;
            case Video:
                return twrap_media_type_t.twrap_media_video;
            case AudioVideo:
                return twrap_media_type_t.twrap_media_audiovideo;
            case T140:
            case AudioT140:
                return twrap_media_type_t.twrap_media_audio_t140;
            case AudioVideoT140:
                return twrap_media_type_t.twrap_media_audio_video_t140;
            default:
                return twrap_media_type_t.twrap_media_none;
        }
    }

    public static boolean hasAudio(MediaType type) {
        return type == Audio || type == AudioVideo || type == AudioT140 || type == AudioVideoT140;
    }

    public static boolean hasVideo(MediaType type) {
        return type == Video || type == AudioVideo || type == AudioVideoT140;
    }

    public static boolean hasT140(MediaType type) {
        return type == T140 || type == AudioT140 || type == AudioVideoT140;
    }
}
