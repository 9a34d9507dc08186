/*
 * Runnable that calls NetworkService.startPsConnection and holds no state.
 */
package com.selnevan.ello.ngn.cache;

final class ServiceShutdownTask implements Runnable {
    @Override
    public final void run() {
        NetworkService.startPsConnection();
    }
}
