/*
 * Click handler for the camera attachment option. With camera permission granted, it applies
 * attachment choice 0 and toggles the attachment layout; otherwise it requests the permission, or
 * shows a denial message when prompts are blocked.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class CameraPermissionClickListener implements View.OnClickListener {
  final ConversationDetailFragment fragment;

  CameraPermissionClickListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onClick(View paramView) {
    if (!AppUtils.isCameraPermissionGranted()) {
      NgnSettings settings = Engine.initMediaStack().getSettings();
      // Defaults to true until the first request is recorded, so a fresh install is not mistaken
      // for a blocked prompt.
      boolean isCameraPerReqFirstTime = settings.getBoolean(ConfigKeys.CAMERA_FIRST_REQUEST, true);
      DebugLog.logDebug("SmartChat:ConversationDetailFragment",
        "isCameraPerReqFirstTime: " + isCameraPerReqFirstTime);
      // No rationale after an earlier request means the system will not show the dialog again, so
      // the pending action is dropped.
      if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        && !isCameraPerReqFirstTime) {
        DebugLog.logDebug("SmartChat:ConversationDetailFragment",
          "Never Ask Again selected for Manifest.permission.CAMERA");
        fragment.pendingAction = null;
        fragment.showCameraDeniedMessage();
        return;
      }
      settings.putBoolean(ConfigKeys.CAMERA_FIRST_REQUEST, false);
      settings.isSaved();
      fragment.requestPermissions(new String[]{
        Manifest.permission.CAMERA
      }, 125);
      return;
    }
    fragment.handleAttachmentChoice(0);
    fragment.toggleAttachmentLayout();
  }
}
