package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.utils.StringUtils;

final class InviteTimeoutTask implements Runnable {

    /* With an active session the call is hung up; otherwise a pending remote URI is
     * reported as terminated and the PS-to-PS handover state is cleaned up.
     * */

    @Override
    public final void run() {
        // An id of -1 marks no active session.
        if (NgnShimLayerService.activeSessionId != -1L) {
            NgnShimLayerService.hangUpCall2();
        } else {
            // The terminated event is broadcast only when a remote URI was stored.
            if (!StringUtils.isNullOrEmpty(NgnShimLayerService.psRemoteUri)) {
                NgnShimLayerService.broadcastInviteEvent(
                        new NgnInviteEventArgs(NgnShimLayerService.psHandoverSessionId, InviteEventType.TERMINATED, MediaType.Audio, "Normal"),
                        NgnShimLayerService.psRemoteUri, NgnShimLayerService.psHandoverCallPath, NgnShimLayerService.psHandoverCallTime);
            }

            // The PS data connection is ended only if it had come up.
            if (NgnShimLayerService.psDataConnected) {
                Engine.initMediaStack()
                        .getNetworkService()
                        .endMmsConnectivity();
            }

            if (NgnShimLayerService.isStackStarted()) {
                Engine.initMediaStack().getSipService().stop();
            }

            // Handover params are reset last, after the broadcast above has read them.
            NgnShimLayerService.resetPsToPsHandoverParams();
        }
    }
}
