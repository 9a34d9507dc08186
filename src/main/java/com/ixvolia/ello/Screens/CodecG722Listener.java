package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

/**
 * Flips the g722 bit of ScreenCodecs.enabledCodecs each time its preference is clicked. It writes
 * the mask to MEDIA_CODECS and, if the commit returns true, sends the saved mask to the SIP stack.
 * Two clicks return the mask to where it started.
 */
final class CodecG722Listener implements Preference.OnPreferenceClickListener
{
    final ScreenCodecs codecs;
    
    CodecG722Listener(final ScreenCodecs codecs)
    {
        this.codecs = codecs;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // The bit is treated as set only when the masked value equals the full bit value.
        if ((this.codecs.enabledCodecs & tdav_codec_id_t.tdav_codec_id_g722
                .swigValue()) == tdav_codec_id_t.tdav_codec_id_g722.swigValue())
        {
            // Removes g722 alone; the other bits survive the AND with the inverted bit.
            this.codecs.enabledCodecs &= ~tdav_codec_id_t.tdav_codec_id_g722
                    .swigValue();
        } else
        {
            this.codecs.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_g722
                    .swigValue();
        }
        this.codecs.settings.putInt(ConfigKeys.MEDIA_CODECS,
                this.codecs.enabledCodecs);
        if (this.codecs.settings.commit())
        {
            DebugLog.logInfo("SmartChat:ScreenCodecs",
                    "G722 SipStack.setCodecs_2 called");
            // The stack gets the value read back from settings, not the field, so it matches what
            // was saved.
            SipStack.setCodecs_2(this.codecs.settings
                    .getInt(ConfigKeys.MEDIA_CODECS,
                            ConfigKeys.DEFAULT_MEDIA_CODECS));
        } else
        {
            // A failed commit leaves the SIP stack unchanged.
            DebugLog.logWarn("SmartChat:ScreenCodecs",
                    "Failed to Compute() configuration");
        }
        return true;
    }
}
