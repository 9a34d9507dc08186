package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AvCallManager;

/**
 * Registered by NativeService for the registration, invite and messaging events. An incoming call
 * wakes the screen until it is answered or ends; a connected call's start time is kept, and when
 * it ends the call and its length go to the call log through NativeService.insertCallEvent.
 */
final class CallEventReceiver extends BroadcastReceiver {
    private static final String TAG = "SmartChat:NativeService";
    private final NativeService service;

    CallEventReceiver(NativeService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebug(TAG, "onReceive : " + intent.getAction());
        if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
            return;
        }
        NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
        if (args == null) {
            return;
        }
        InviteEventType type = args.getEventType();
        if (type == InviteEventType.INCOMING || type == InviteEventType.CALLWAITING) {
            if (service.wakeLock != null && !service.wakeLock.isHeld()) {
                service.wakeLock.acquire();
            }
            AvSession session = AvSession.getSessionById(args.getSessionId());
            if (session != null) {
                AvCallManager.receiveCall2(context, session);
            }
        } else if (type == InviteEventType.CONNECTED) {
            service.callStartTime = System.currentTimeMillis();
            // The session keeps when it connected: a handout saves the time since then (HandoverUtil).
            AvSession connected = AvSession.getSessionById(args.getSessionId());
            if (connected != null) connected.setSessionTime(service.callStartTime);
            releaseWakeLock();
            // The conference's own event (conferenceCallConnected) connects it on the screen and ends its legs there.
            if (AvSession.getConferenceSession() != AvSession.getSessionById(args.getSessionId())) {
                AppLibRegistry.appLib.scheduleTask(UriUtils.extractNumber(intent.getStringExtra("remoteUri")), args.getSessionId());
            }
        } else if (type == InviteEventType.TERMINATED) {
            releaseWakeLock();
            AvSession session = AvSession.getSessionById(args.getSessionId());
            // The in-call screen ends the call and releases the session, also when the engine has
            // released it already, as it does a conference's.
            AppLibRegistry.appLib.logEvent(UriUtils.extractNumber(intent.getStringExtra("remoteUri")), args.getSessionId());
            // Only a call that was connected is logged here, with its length in ms; missed and
            // rejected calls are logged with 0 where they are turned down.
            if (service.callStartTime != 0 && session != null) {
                NativeService.insertCallEvent(System.currentTimeMillis() - service.callStartTime, 4,
                        UriUtils.extractNumber(session.getRemotePartyUri()), session.isIncoming, 2);
            }
            service.callStartTime = 0;
        }
    }

    private void releaseWakeLock() {
        if (service.wakeLock != null && service.wakeLock.isHeld()) {
            service.wakeLock.release();
        }
    }
}
