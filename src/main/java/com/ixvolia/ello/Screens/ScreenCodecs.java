/*
 * Shows a preference screen of audio codec checkboxes whose initial states come from one stored
 * bitmask. The media stack's settings and the mask are read when the activity object is built,
 * before onCreate runs. onCreate then inflates the preference XML and looks up each checkbox by
 * its key. It ticks the box when that codec's bits are present in the mask and gives it its own
 * click listener, constructed with this activity.
 */
package com.ixvolia.ello.Screens;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnSettings;

import org.doubango.tinyWRAP.tdav_codec_id_t;

/**
 * Activity for codecs settings screen
 *
 */

public class ScreenCodecs extends PreferenceActivity {
	/**
	 * One checkbox per codec, each null until onCreate finds it by key. g729Codec is tested
	 * against the g729ab codec id.
	 */
	CheckBoxPreference pcmaCodec = null;
	CheckBoxPreference pcmuCodec = null;
	CheckBoxPreference g729Codec = null;
	CheckBoxPreference amrNbBeCodec = null;
	CheckBoxPreference amrNbOaCodec = null;
	CheckBoxPreference amrWbBeCodec = null;
	CheckBoxPreference amrWbOaCodec = null;
	CheckBoxPreference g722Codec = null;
	CheckBoxPreference ilbcCodec = null;
	
	/**
	 * Field initializers run at construction, so Engine.initMediaStack() is called before
	 * onCreate, and this one settings object serves every lookup below.
	 */
	final NgnSettings settings = Engine.initMediaStack().getSettings();
	/**
	 * Read once per activity instance, so a value stored after construction is not seen until a
	 * new instance is created. When nothing is stored, the default mask is used.
	 */
	int enabledCodecs = settings.getInt(com.selnevan.ello.ngn.config.ConfigKeys.MEDIA_CODECS,
			com.selnevan.ello.ngn.config.ConfigKeys.DEFAULT_MEDIA_CODECS );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.audio_codecs_title);

        // Must run before the findPreference calls, since the checkboxes exist only once the XML
        // is inflated. A key missing from that XML makes findPreference return null, and the
        // following setChecked call would throw.
        addPreferencesFromResource(R.xml.codecs_preferences);
        
        pcmaCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_pcma");
        // A bit test: masking keeps only the codec's bits, and equality means all of them are set.
        // With a mask of 6 and an id of 2, 6 & 2 is 2, so the box is ticked; with an id of 1, 6 &
        // 1 is 0, so it stays clear.
        pcmaCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_pcma.swigValue()) == tdav_codec_id_t.tdav_codec_id_pcma.swigValue());
        pcmaCodec.setOnPreferenceClickListener(new CodecClickListener(this));
        
        pcmuCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_pcmu");
        pcmuCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()) == tdav_codec_id_t.tdav_codec_id_pcmu.swigValue());
        pcmuCodec.setOnPreferenceClickListener(new PcmuCodecClickListener(this));
        
        amrNbBeCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_amr_nb_be");
        amrNbBeCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue());
        amrNbBeCodec.setOnPreferenceClickListener(new AmrNbBeClickListener(this));
    
        amrNbOaCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_amr_nb_oa");
        amrNbOaCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue());
        amrNbOaCodec.setOnPreferenceClickListener(new AmrNbOaClickListener(this));
        
        g729Codec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_g729");
        g729Codec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_g729ab.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_g729ab.swigValue());
        g729Codec.setOnPreferenceClickListener(new G729ClickListener(this));

        amrWbBeCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_amr_wb_be");
        amrWbBeCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue());
        amrWbBeCodec.setOnPreferenceClickListener(new CodecAmrWbBeListener(this));
        
        amrWbOaCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_amr_wb_oa");
        amrWbOaCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue());
        amrWbOaCodec.setOnPreferenceClickListener(new CodecAmrWbOaListener(this));
        
        g722Codec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_g722");
        g722Codec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_g722.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_g722.swigValue());
        g722Codec.setOnPreferenceClickListener(new CodecG722Listener(this));
       
        ilbcCodec = (CheckBoxPreference) this.getPreferenceScreen().findPreference("codec_ilbc");
        ilbcCodec.setChecked((enabledCodecs & tdav_codec_id_t.tdav_codec_id_ilbc.swigValue()) 
        		== tdav_codec_id_t.tdav_codec_id_ilbc.swigValue());
        ilbcCodec.setOnPreferenceClickListener(new CodecIlbcListener(this));
    }
}
