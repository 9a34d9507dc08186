/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): an SDP body, and the offers and answers the
 * stand-in writes (it carries no RTP; the ports are only announced).
 */
package org.doubango.tinyWRAP;

public class SdpMessage {
    private final String sdp;

    SdpMessage(String sdp) {
        this.sdp = sdp;
    }

    public String getSDPMessageString() {
        return sdp;
    }

    twrap_media_type_t mediaType() {
        boolean audio = sdp.contains("m=audio "), video = sdp.contains("m=video "), msrp = sdp.contains("m=message ");
        return audio && video ? twrap_media_type_t.twrap_media_audio_video : video ? twrap_media_type_t.twrap_media_video
                : audio ? twrap_media_type_t.twrap_media_audio : msrp ? twrap_media_type_t.twrap_media_msrp
                : twrap_media_type_t.twrap_media_none;
    }

    /** "sendrecv", "sendonly", "recvonly" or "inactive" as the offer states it (sendrecv by default). */
    String direction() {
        for (String d : new String[] { "sendonly", "recvonly", "inactive" }) {
            if (sdp.contains("a=" + d)) {
                return d;
            }
        }
        return sdp.contains("c=IN IP4 0.0.0.0") ? "sendonly" : "sendrecv";
    }

    static String answerDirection(String offered) {
        return "sendonly".equals(offered) ? "recvonly" : "recvonly".equals(offered) ? "sendonly" : offered;
    }

    /** Writes an offer or answer for the enabled codecs. */
    static String build(String ip, long sessionId, int version, int port, boolean video, String direction) {
        StringBuilder fmts = new StringBuilder(), maps = new StringBuilder();
        int codecs = SipStack.codecs;
        Object[][] table = { { tdav_codec_id_t.tdav_codec_id_amr_wb_oa, 100, "AMR-WB/16000" },
                { tdav_codec_id_t.tdav_codec_id_amr_wb_be, 101, "AMR-WB/16000" }, { tdav_codec_id_t.tdav_codec_id_amr_nb_oa, 102, "AMR/8000" },
                { tdav_codec_id_t.tdav_codec_id_amr_nb_be, 103, "AMR/8000" }, { tdav_codec_id_t.tdav_codec_id_g722, 9, "G722/8000" },
                { tdav_codec_id_t.tdav_codec_id_pcmu, 0, "PCMU/8000" }, { tdav_codec_id_t.tdav_codec_id_pcma, 8, "PCMA/8000" },
                { tdav_codec_id_t.tdav_codec_id_g729ab, 18, "G729/8000" }, { tdav_codec_id_t.tdav_codec_id_ilbc, 104, "iLBC/8000" } };
        for (Object[] c : table) {
            if ((codecs & ((tdav_codec_id_t) c[0]).swigValue()) != 0 || codecs == 0) {
                fmts.append(' ').append(c[1]);
                maps.append("a=rtpmap:").append(c[1]).append(' ').append(c[2]).append("\r\n");
                if (c[2].toString().startsWith("AMR")) {
                    maps.append("a=fmtp:").append(c[1]).append(((Integer) c[1] % 2 == 0) ? " octet-align=1" : " octet-align=0").append("\r\n");
                }
            }
        }
        String ipv = ip != null && ip.contains(":") ? "IP6" : "IP4";
        StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(version).append(" IN ").append(ipv)
                .append(' ').append(ip).append("\r\ns=-\r\nc=IN ").append(ipv).append(' ').append(ip).append("\r\nt=0 0\r\n")
                .append("m=audio ").append(port).append(" RTP/AVP").append(fmts).append(" 116\r\n").append(maps)
                .append("a=rtpmap:116 telephone-event/8000\r\na=ptime:20\r\na=").append(direction).append("\r\n");
        if (video) {
            sb.append("m=video ").append(port + 2).append(" RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=").append(direction).append("\r\n");
        }
        return sb.toString();
    }

    public void delete() {
    }
}
