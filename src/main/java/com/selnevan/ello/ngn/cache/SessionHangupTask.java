/*
 * Runnable that passes the session id stored at construction to handleValidityError on the
 * ConfigPullOnVersion singleton.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class SessionHangupTask implements Runnable {
    final int sessionId;

    SessionHangupTask(int s) {
        this.sessionId = s;
    }

    @Override
    public final void run() {
        ConfigPullOnVersion.getInstance().handleValidityError(sessionId);
    }
}
