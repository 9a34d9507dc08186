/*
 * Runnable that calls NgnShimLayerService.onWifiConnected and holds no state.
 */
package com.selnevan.ello.ngn.cache;

final class StackPauseTask implements Runnable {
    @Override
    public final void run() {
        NgnShimLayerService.onWifiConnected();
    }
}
