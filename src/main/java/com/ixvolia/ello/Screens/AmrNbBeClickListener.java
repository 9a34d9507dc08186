/*
 * Flips the AMR-NB bandwidth-efficient bit in the codec screen's shared enabledCodecs mask on each
 * preference click, saves the mask, and after a successful commit hands the saved mask to the SIP
 * stack.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

final class AmrNbBeClickListener implements Preference.OnPreferenceClickListener {
    final ScreenCodecs owner;

    AmrNbBeClickListener(ScreenCodecs codecs) {
        this.owner = codecs;
    }

    public final boolean onPreferenceClick(Preference preference) {

        // Toggle the AMR-NB bandwidth-efficient bit in the enabled codecs mask
        if ((this.owner.enabledCodecs &
                tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue())
                == tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue()) {
            // Clears only when every bit of the codec value is set: with value 4 and mask 6, 6 & 4
            // == 4, so the mask becomes 2.
            this.owner.enabledCodecs &= (~tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue());
        } else {
            this.owner.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue();
        }

        this.owner.settings.putInt(ConfigKeys.MEDIA_CODECS, this.owner.enabledCodecs);

        // On a failed commit the owner's mask keeps the flip, but the stack is not updated.
        boolean computeSuccessed = this.owner.settings.commit();

        if (!computeSuccessed) {
            DebugLog.logWarn("SmartChat:ScreenCodecs", "Failed to Compute() configuration");
        }
        else {
            DebugLog.logInfo("SmartChat:ScreenCodecs", "AMRNB SipStack.setCodecs_2 called");
            SipStack.setCodecs_2(
                    this.owner.settings.getIntSetting(
                            ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));
        }

        return true;
    }
}
