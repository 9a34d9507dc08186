/*
 * Stores the handover mode chosen in the owning screen's spinner as HANDOVER_STATUS, then
 * refreshes feature capabilities and reruns connectivity handling; every selection marks the
 * screen as changed.
 */
package com.ixvolia.ello.Screens;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class HandoverItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ScreenHandover owner;

    HandoverItemSelectedListener(ScreenHandover handover) {
        this.owner = handover;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the spinner's own selection rather than the position argument.
        int selectedPosition = this.owner.m_tSpinnerMode.getSelectedItemPosition();
        // Comparing against the stored value (default 0) skips the commit and the network refresh
        // when the same mode is picked again.
        if(Engine.getInstance().getSettings().getIntSetting(ConfigKeys.HANDOVER_STATUS, 0) != selectedPosition) {
            Engine.getInstance().getSettings().putInt(ConfigKeys.HANDOVER_STATUS, selectedPosition);
            Engine.getInstance().getSettings().commit();
            DebugLog.logDebug("SmartChat:ScreenHandover", "hoStatus : " + selectedPosition);
            RegistrationRulesUtil.getFeatureCaps();
            Engine.getInstance().getNetworkService().handleConnectivityChange();
        }

        this.owner.changed = true;
    }

    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
