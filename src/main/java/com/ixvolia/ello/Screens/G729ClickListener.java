/*
 * Flips the G.729 bit in the codec screen's shared enabledCodecs mask on each preference click,
 * saves the mask, and after a successful commit hands the saved mask to the SIP stack.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

final class G729ClickListener implements Preference.OnPreferenceClickListener {
    final ScreenCodecs owner;

    G729ClickListener(ScreenCodecs codecs) {
        this.owner = codecs;
    }

    public final boolean onPreferenceClick(Preference preference) {
        // Toggle the G.729 bit in the enabled codecs mask
        if ((this.owner.enabledCodecs &
                tdav_codec_id_t.tdav_codec_id_g729ab.swigValue())
                    == tdav_codec_id_t.tdav_codec_id_g729ab.swigValue()) {
            // With value 8 and mask 12, 12 & 8 == 8, so AND with ~8 clears that bit and leaves 4;
            // the other codec bits are untouched.
            this.owner.enabledCodecs
                    &= (~tdav_codec_id_t.tdav_codec_id_g729ab.swigValue());
        } else {
            this.owner.enabledCodecs |=
                    tdav_codec_id_t.tdav_codec_id_g729ab.swigValue();
        }

        this.owner.settings.putInt(
                ConfigKeys.MEDIA_CODECS, this.owner.enabledCodecs);

        // A failed commit leaves enabledCodecs flipped in memory while the stack keeps its old
        // codec set.
        boolean computeSuccessed = this.owner.settings.commit();

        if (!computeSuccessed) {
            DebugLog.logWarn("SmartChat:ScreenCodecs", "Failed to Compute() configuration");
        }
        else {
            DebugLog.logInfo("SmartChat:ScreenCodecs", "G729 SipStack.setCodecs_2 called");
            SipStack.setCodecs_2(
                    this.owner.settings.getIntSetting(
                            ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));
        }

        return true;
    }
}
