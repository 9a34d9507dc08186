/*
 * Wraps an OptionsSession so accepting it can be posted as a Runnable; run logs the step and calls
 * accept on the stored session.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;

import org.doubango.tinyWRAP.OptionsSession;

final class OptionsAcceptRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;
    final OptionsSession session;
    OptionsAcceptRunnable(FeatureFlags.AlarmHandler _owner, OptionsSession _session) {
        owner = _owner;
        session = _session;
    }

    @Override
    public final void run() {
        DebugLog.logDebug("SmartChat:NgnSipService", "send options accept");
        session.accept();
    }
}
