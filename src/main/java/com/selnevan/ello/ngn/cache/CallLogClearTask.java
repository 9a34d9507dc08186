/*
 * Runnable that triggers the other config pull on the ConfigPullOnVersion singleton.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class CallLogClearTask implements Runnable {
    @Override
    public final void run() {
        ConfigPullOnVersion.getInstance().triggerOtherConfigPull();
    }
}
