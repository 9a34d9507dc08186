package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

/**
 * Toggles the ilbc bit in the codec mask shared on ScreenCodecs and persists the mask under
 * MEDIA_CODECS. It reconfigures the SIP stack from the stored value only after a successful
 * commit, as the other codec listeners also do.
 */
final class CodecIlbcListener implements Preference.OnPreferenceClickListener
{
    final ScreenCodecs codecs;
    
    CodecIlbcListener(final ScreenCodecs codecs)
    {
        this.codecs = codecs;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // Masking with the ilbc bit yields that bit only when ilbc is currently enabled.
        if ((this.codecs.enabledCodecs & tdav_codec_id_t.tdav_codec_id_ilbc
                .swigValue()) == tdav_codec_id_t.tdav_codec_id_ilbc.swigValue())
        {
            // The inverted bit mask drops ilbc while keeping every other enabled codec.
            this.codecs.enabledCodecs &= ~tdav_codec_id_t.tdav_codec_id_ilbc
                    .swigValue();
        } else
        {
            this.codecs.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_ilbc
                    .swigValue();
        }
        this.codecs.settings.putInt(ConfigKeys.MEDIA_CODECS,
                this.codecs.enabledCodecs);
        if (this.codecs.settings.commit())
        {
            DebugLog.logInfo("SmartChat:ScreenCodecs",
                    "iLBC SipStack.setCodecs_2 called");
            // The saved mask is read back, and the default is used only if the key is absent.
            SipStack.setCodecs_2(this.codecs.settings
                    .getInt(ConfigKeys.MEDIA_CODECS,
                            ConfigKeys.DEFAULT_MEDIA_CODECS));
        } else
        {
            // On failure the stack keeps its prior codecs while the field already holds the
            // toggled bit.
            DebugLog.logWarn("SmartChat:ScreenCodecs",
                    "Failed to Compute() configuration");
        }
        return true;
    }
}
