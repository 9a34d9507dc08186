/*
 * Handles the camera option. If camera permission is already granted, it passes choice 0 to the
 * fragment's attachment handler and toggles the attachment layout; otherwise it either requests
 * the permission or reports that it was denied. A stored first-request flag separates the two
 * denied cases, because the rationale check is false both before any request and after a permanent
 * refusal.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppUtils;

final class GroupDetailCameraClickListener implements View.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailCameraClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {
        if (!AppUtils
                .isCameraPermissionGranted()) {
            boolean isFirstRequest;
            NgnSettings mSettings = Engine
                    .initMediaStack().getSettings();
            isFirstRequest = mSettings.getBoolean(
                    ConfigKeys.IS_CAMERA_PERMISSION_FIRST_REQUEST, true);
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                    "isCameraPerReqFirstTime: " + isFirstRequest);
            // Rationale false with the flag false means the user refused and asked not to be asked
            // again, so a request would show nothing. The pending action is cleared and the denied
            // message is shown instead.
            if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    && !isFirstRequest) {
                DebugLog.logDebug(
                        "SmartChat:GroupConversationDetailFragment",
                        "Never Ask Again selected for Manifest.permission.CAMERA");
                fragment.pendingAction = null;
                fragment.showCameraDeniedMessage();
            } else {
                fragment.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        125);
                // The flag is cleared once the first request is made, so later false rationale
                // checks are read as permanent refusals.
                mSettings.putBoolean(ConfigKeys.IS_CAMERA_PERMISSION_FIRST_REQUEST,
                        false);
                mSettings.isSaved();
            }

        } else {
            fragment.handleAttachmentChoice(0);
            fragment.toggleAttachmentLayout();
        }
    }

}
