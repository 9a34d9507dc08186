/*
 * Writes the remembered access point list for the handler's activity through ProviderUtil on a
 * background thread, keeping that work off the UI thread; it takes no input and returns nothing.
 */
package com.ixvolia.ello.activation.ui;

import android.os.AsyncTask;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.provider.ProviderUtil;

/**
 * Task that stores the access point data for later use after activation succeeds.
 */
final class StoreApnDataTask extends AsyncTask<Void, Void, Void> {
    final ServiceActivationEventHandler handler;

    StoreApnDataTask(ServiceActivationEventHandler eventHandler) {
        handler = eventHandler;
    }

    @Override
    protected final Void doInBackground(Void[] params) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", "Initial time storing the Access point data into DB for future usage after activation success");
        ProviderUtil.updateRememberedApList(this.handler.activity);
        // Null is the only value a Void result can take, and no onPostExecute follows.
        return null;
    }
}
