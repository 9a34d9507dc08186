/*
 * Handles a tap on the ad-hoc message camera control. With camera permission granted, it sets
 * attachment source 0 and starts the attachment flow. Otherwise it either requests the permission
 * or, when no request should be made, shows the fragment's settings dialog. A stored flag records
 * whether the permission was ever requested, so the first request is sent even though no rationale
 * is due yet.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppUtils;

final class AdHocCameraClickListener implements android.view.View.OnClickListener {
    final AdHocMessageFragment fragment;

    AdHocCameraClickListener(AdHocMessageFragment adhocmessagefragment)
    {
        fragment = adhocmessagefragment;
    }

    @Override
    public final void onClick(View view)
    {
        if(!AppUtils.isCameraPermissionGranted())
        {
            NgnSettings ngnSettings = Engine.initMediaStack().getSettings();
            boolean isCameraPerReqFirstTime = ngnSettings.getBoolean(ConfigKeys.CAMERA_PERMISSION_FIRST_REQUEST, true);
            DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("isCameraPerReqFirstTime: ")).append(isCameraPerReqFirstTime).toString());

            // The rationale check is false both before the first request and after further prompts
            // are blocked, so the stored first-request flag is what tells those two cases apart.
            if(fragment.shouldShowRequestPermissionRationale("android.permission.CAMERA") || isCameraPerReqFirstTime)
            {
                // Request code 125 comes back to the fragment's permission-result callback so it
                // can match this request.
                fragment.requestPermissions(new String[] {
                    "android.permission.CAMERA"
                }, 125);
                // Clearing the flag after the first request means a later false rationale is read
                // as a refusal, which leads to the settings dialog.
                ngnSettings.putBoolean(ConfigKeys.CAMERA_PERMISSION_FIRST_REQUEST, false);
                ngnSettings.isSaved();

            } else
            {
                DebugLog.logDebug("SmartChat:AdHocMessageFragment", "Never Ask Again selected for Manifest.permission.CAMERA");
                // No permission request is made on this path, so any pending action is dropped.
                fragment.pendingPermissionAction = null;
                fragment.showPermissionSettingsDialog();
            }
        } else
        {
            fragment.setAttachmentSource(0);
            fragment.startAttachment();
        }
    }
}
