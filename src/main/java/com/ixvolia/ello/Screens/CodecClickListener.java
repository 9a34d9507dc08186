/*
 * Click handler that flips the PCMA codec in the codecs screen's shared enabledCodecs bit mask and
 * saves the mask under MEDIA_CODECS. Only when the save is confirmed is the stored mask passed to
 * SipStack.setCodecs_2.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

final class CodecClickListener implements Preference.OnPreferenceClickListener {
  final ScreenCodecs codecs;

  CodecClickListener(final ScreenCodecs screenCodecs) {
    codecs = screenCodecs;
  }


  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    // The test compares the masked value with the full PCMA value, so each click flips the codec:
    // set bits are cleared with AND NOT and absent ones are added with OR.
    if ( (codecs.enabledCodecs & tdav_codec_id_t.tdav_codec_id_pcma.swigValue()) == tdav_codec_id_t.tdav_codec_id_pcma.swigValue()) {
      // Codec enabled, disable
      codecs.enabledCodecs &= ~tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
    }
    else {
      // Codec disabled, enable
      codecs.enabledCodecs |= tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
    }

    codecs.settings.putInt(ConfigKeys.MEDIA_CODECS, codecs.enabledCodecs);

    if(!codecs.settings.isSaved()){
      DebugLog.logWarn("SmartChat:ScreenCodecs",  "Failed to Compute() configuration");
    } else{
      DebugLog.logInfo("SmartChat:ScreenCodecs",  "PCMA SipStack.setCodecs_2 called");
      
      // The mask sent to the stack is read back from settings, not taken from the field; the
      // default applies only if the key is absent.
      SipStack.setCodecs_2(codecs.settings.getInt(ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));
    }


    return true;
  }
}
