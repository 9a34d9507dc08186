package com.ixvolia.ello.ui;

import android.content.Context;
import android.media.Ringtone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

/**
 * Adapter class for ringtone picker list.
 */
public final class RingtonePickerAdapter extends ArrayAdapter<SettingsScreen.RingtoneEntry> {

    /**
     * Each row view carries its ViewHolder as its tag, so a recycled row brings its holder with
     * it.
     */
    private static final class ViewHolder {
        RelativeLayout container; /* Container of views for custom list item */

        RadioButton radioButton;

        TextView label;
    }

    /**
     * Stays negative until a click or setSelectedPosition sets it, or until getView claims a row
     * because the saved ringtone URI is empty.
     */
    int selectedPosition = -1; // setting to

    // -1(default value)
    // that means nothing is
    // selected a priori

    Ringtone ringtone = null;

    /**
     * Instantiates a new ringtone picker adapter.
     *
     * @param context the context
     */
    public RingtonePickerAdapter(Context context) {
        super(context, R.layout.ringtone_picker_row);
    }

    /**
     * Stop ringtone.
     */
    public void stopRingtone() {
        // Does nothing when no preview has played yet. Only the last ringtone started by a row or
        // button click is stopped.
        DebugLog.logDebug("SmartChat:RingtonePickerListAdapter", "stopRingTonePlay");
        if (ringtone != null) {
            ringtone.stop();
        } /* End if : ringtone checker */
    }

    /**
     * Sets position of selected element in list.
     *
     * @param selectedPosition Index of required element in list
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Gets the index of selected element in list.
     *
     * @return Index of selected element in list
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DebugLog.logDebug("SmartChat:RingtonePickerListAdapter", "getView() : position : " + position);
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflate view from xml
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(
                            android.app.Activity.LAYOUT_INFLATER_SERVICE);
            // The parent supplies the layout params, but the row is not attached here because the
            // ListView attaches rows itself.
            convertView = inflater.inflate(R.layout.ringtone_picker_row, parent,
                    false);
            convertView.setTag(holder);
        } else {
            /* Already created a view, just update the view holder */
            holder = (ViewHolder) convertView.getTag();
        } /* End if : view exists */

        /* Set the data for the list row */
        final SettingsScreen.RingtoneEntry entry = getItem(position);
        holder.container = (RelativeLayout) convertView
                .findViewById(R.id.ringtoneRow);
        holder.radioButton = (RadioButton) convertView
                .findViewById(R.id.radioButton);
        holder.label = (TextView) convertView.findViewById(R.id.ringtoneLabel);
        holder.label.setText(entry.title);

        String uriString = entry.uri;
        // This is read again on every bind. A missing key reads as "", which means no ringtone has
        // been saved.
        final String savedUri = NgnEngine.getInstance().getConfigurationService()
                .getString(ConfigKeys.ringtoneUri, "");
        // The first row drawn while nothing is selected and no URI is saved becomes the selection.
        // Because selectedPosition is now set, later rows take the else branch.
        if (selectedPosition < 0 && savedUri != null && savedUri.isEmpty()) {

            // If nothing is selected and no ringtone is stored in shared
            // preference
            holder.radioButton.setChecked(true);
            selectedPosition = position;
        } else {
            // Both states are set explicitly because a recycled row may still show the previous
            // row's check.
            if (position == selectedPosition) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
        } /* End if : selected position */

        // Listeners are replaced on each bind so a recycled row previews and selects its current
        // entry.
        RadioButton rb = holder.radioButton;
        holder.container.setOnClickListener(new RingtoneRowClickListener(this, rb, uriString, position));
        holder.radioButton.setOnClickListener(new RingtoneIconClickListener(this, rb, uriString, position));
        return convertView;
    }

}
