/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): audio/video codec ids, bit flags.
 */
package org.doubango.tinyWRAP;

public enum tdav_codec_id_t {
    tdav_codec_id_none(0), tdav_codec_id_amr_nb_oa(0x1), tdav_codec_id_amr_nb_be(0x2), tdav_codec_id_amr_wb_oa(0x4),
    tdav_codec_id_amr_wb_be(0x8), tdav_codec_id_pcma(0x20), tdav_codec_id_pcmu(0x40), tdav_codec_id_ilbc(0x80),
    tdav_codec_id_g729ab(0x800), tdav_codec_id_g722(0x10000), tdav_codec_id_h264_bp(0x100000);

    private final int value;

    tdav_codec_id_t(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
