/*
 * A Runnable whose only work is calling RegistrationRulesUtil.roveOut.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ConnectivityRefreshTask implements Runnable {
    @Override
    public void run() {
        RegistrationRulesUtil.roveOut();
    }
}
