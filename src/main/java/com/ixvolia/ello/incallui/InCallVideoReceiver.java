/*
 * Broadcast receiver tied to one InCallUiVideoFragment that handles three intent actions:
 * remove-view clears the shown flag and finishes the fragment, contact-update refreshes the shown
 * contact, and invite events drive the video screen. For invite events it locks onto the first
 * session id it sees by storing it in the fragment's callStartTime field, and ignores events for
 * any other session. Connected and media-updated events push the current screen orientation to
 * AvCallManager and refresh the views when media is audio plus video, while a terminated event
 * finishes the fragment.
 */
package com.ixvolia.ello.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;

final class InCallVideoReceiver extends BroadcastReceiver {
    private static final String TAG = "SmartChat:InCallUiVideoFragment";

    final InCallUiVideoFragment videoFragment;

    InCallVideoReceiver(InCallUiVideoFragment fragment) {
        super();
        this.videoFragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logInfo(TAG, "InCallUiVideoActivityReceiver onReceive : action : " + action);
        if (action.equals("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW")) {
            InCallActivity.videoCallViewShown = false;
            videoFragment.finish();
        } else {
            if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                videoFragment.updateContactDisplay();
                return;
            }
            if (!action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                return;
            }
            NgnInviteEventArgs parcelableExtra = (NgnInviteEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
            if (parcelableExtra == null) {
                DebugLog.logWarn(TAG, "Invalid event args");
                return;
            }
            DebugLog.logDebug(TAG, "Intent ACTION_INVITE_EVENT received for other session Id " + parcelableExtra.getSessionId() + " My SessionId" + videoFragment.callStartTime);
            // Zero means no session is tracked yet: with callStartTime 0, an event for session 7
            // is accepted and stored, and a later event for session 9 is then dropped here.
            if (videoFragment.callStartTime != 0 && videoFragment.callStartTime != parcelableExtra.getSessionId()) {
                return;
            }
            if (videoFragment.callStartTime == 0) {
                videoFragment.callStartTime = parcelableExtra.getSessionId();
            }
            MediaType mediaType = parcelableExtra.getMediaType();
            DebugLog.logDebug(TAG, "mediaType : " + mediaType + "args.getEventType() : " + parcelableExtra.getEventType());
            switch (parcelableExtra.getEventType()) {
                case CONNECTED:
                case MEDIA_UPDATED:
                    // Orientation is pushed on every connect or media change, even when the media
                    // is audio only.
                    AvCallManager.setVideoCallOrientation(NgnEngine.screenOrientation);
                    if (mediaType == MediaType.AudioVideo) {
                        videoFragment.updateVideoViews();
                        return;
                    }
                    return;
                case TERMINATED:
                    videoFragment.finish();
                    return;
                default:
                    return;
            }

        }
    }
}
