package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

/**
 * Handles clicks on the amr_wb_oa codec preference. It flips that bit in the mask shared by all
 * codec listeners on ScreenCodecs and stores the mask. It applies the mask through
 * SipStack.setCodecs_2 only after the settings commit reports success.
 */
final class CodecAmrWbOaListener implements Preference.OnPreferenceClickListener
{
    final ScreenCodecs codecs;
    
    CodecAmrWbOaListener(final ScreenCodecs codecs)
    {
        this.codecs = codecs;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // A bit test: masking leaves the bit's own value only when it is present in enabledCodecs.
        if ((this.codecs.enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_wb_oa
                .swigValue()) == tdav_codec_id_t.tdav_codec_id_amr_wb_oa
                .swigValue())
        {
            // Clearing through the complement keeps the other enabled codecs intact.
            this.codecs.enabledCodecs &= ~tdav_codec_id_t.tdav_codec_id_amr_wb_oa
                    .swigValue();
        } else
        {
            this.codecs.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_amr_wb_oa
                    .swigValue();
        }
        this.codecs.settings.putInt(ConfigKeys.MEDIA_CODECS,
                this.codecs.enabledCodecs);
        if (this.codecs.settings.commit())
        {
            DebugLog.logInfo("SmartChat:ScreenCodecs",
                    "AMRWB OA SipStack.setCodecs_2 called");
            // This passes the value just committed, falling back to DEFAULT_MEDIA_CODECS only when
            // MEDIA_CODECS is missing.
            SipStack.setCodecs_2(this.codecs.settings
                    .getInt(ConfigKeys.MEDIA_CODECS,
                            ConfigKeys.DEFAULT_MEDIA_CODECS));
        } else
        {
            // When the commit fails, only this warning records the mismatch between the field and
            // what the stack uses.
            DebugLog.logWarn("SmartChat:ScreenCodecs",
                    "Failed to Compute() configuration");
        }
        return true;
    }
}
