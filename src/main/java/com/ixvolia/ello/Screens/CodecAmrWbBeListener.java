/*
 * Toggles the amr_wb_be bit in the codecs screen's shared enabledCodecs mask on each click and
 * saves the mask under MEDIA_CODECS. Only when that commit succeeds does it push the stored mask
 * to the SIP stack.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

final class CodecAmrWbBeListener implements Preference.OnPreferenceClickListener
{
    final ScreenCodecs codecs;
    
    CodecAmrWbBeListener(final ScreenCodecs codecs)
    {
        this.codecs = codecs;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // The AND result equals the bit only when that bit is set, so a set bit is cleared and a
        // clear one is set.
        if ((this.codecs.enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_wb_be
                .swigValue()) == tdav_codec_id_t.tdav_codec_id_amr_wb_be
                .swigValue())
        {
            // AND with the complement clears just this bit and leaves every other codec bit as it
            // was.
            this.codecs.enabledCodecs &= ~tdav_codec_id_t.tdav_codec_id_amr_wb_be
                    .swigValue();
        } else
        {
            this.codecs.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_amr_wb_be
                    .swigValue();
        }
        this.codecs.settings.putInt(ConfigKeys.MEDIA_CODECS,
                this.codecs.enabledCodecs);
        if (this.codecs.settings.commit())
        {
            DebugLog.logInfo("SmartChat:ScreenCodecs",
                    "AMRWB BE SipStack.setCodecs_2 called");
            // The committed value is read back instead of the field; the default applies only if
            // the key is absent.
            SipStack.setCodecs_2(this.codecs.settings
                    .getInt(ConfigKeys.MEDIA_CODECS,
                            ConfigKeys.DEFAULT_MEDIA_CODECS));
        } else
        {
            // On a failed commit the field keeps the toggled bit but the stack keeps its previous
            // codec set.
            DebugLog.logWarn("SmartChat:ScreenCodecs",
                    "Failed to Compute() configuration");
        }
        return true;
    }
}
