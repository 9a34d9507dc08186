/*
 * Orientation listener for the video fragment that turns device rotation into the angle the video
 * stream should use. Each reading is snapped to one of four quadrants, turned into a rotation and
 * combined with the mounting angle of the active camera, front or rear per
 * NgnCallState.frontCamera. The result is stored in NgnEngine.screenOrientation and sent to
 * AvCallManager only when it differs from the stored value.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.media.NgnCallState;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AvCallManager;

final class ScreenOrientationListener extends OrientationEventListener {
    private static final String TAG = "SmartChat:InCallUiVideoFragment";

    final InCallUiVideoFragment videoFragment;

    ScreenOrientationListener(InCallUiVideoFragment fragment, Context context) {
        super(context, 3);
        videoFragment = fragment;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        int rotation = 0;
        DebugLog.logDebug(TAG, "Orientation: " + orientation);
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Keeps the angle below 360.
        orientation %= 360;
        // Camera id 1 is read when the front camera is active and id 0 otherwise, so
        // info.orientation holds that camera's mounting angle.
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (NgnCallState.frontCamera) {
            Camera.getCameraInfo(1, info);
            DebugLog.logDebug(TAG, "CameraOrientation::frontcamera");
        } else {
            Camera.getCameraInfo(0, info);
            DebugLog.logDebug(TAG, "CameraOrientation::rearcamera");
        }

        DebugLog.logDebug(TAG, "Orientation changed to " + orientation);
        // Snap to the nearest quadrant; angles between quadrants are ignored
        int quadrant;
        if (orientation >= 60 && orientation <= 120) {
            quadrant = 1;
        } else if (orientation >= 150 && orientation <= 210) {
            quadrant = 2;
        } else if (orientation >= 240 && orientation <= 300) {
            quadrant = 3;
        } else {
            // Readings in the gaps, such as 45 or 130, end here and are dropped, leaving the
            // stored orientation at its last value; only angles within 30 of 0 reach quadrant 0.
            if (orientation < 330 && orientation > 30) {
                return;
            }

            quadrant = 0;
        }

        switch (quadrant) {
            case 0:
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 90;
                break;
            default:
                rotation = 270;
        }

        // Front camera adds the rotation and rear subtracts it; e.g. a reading of 90 gives
        // quadrant 1 and rotation 270, so a rear camera at 90 yields (90-270+360)%360=180 and a
        // front camera at 270 yields (270+270)%360=180.
        if (NgnCallState.frontCamera) {
            orientation = (info.orientation + rotation) % 360;
            DebugLog.logDebug(TAG, "[CAMERA]Front Facing with orientation : " + info.orientation);
        } else {
            orientation = (info.orientation - rotation + 360) % 360;
            DebugLog.logDebug(TAG, "[CAMERA]Back Facing with orientation :  " + info.orientation);
        }

        if (NgnEngine.screenOrientation != orientation) {
            NgnEngine.screenOrientation = orientation;
            DebugLog.logDebug(TAG, "screenOrientation: " + NgnEngine.screenOrientation);
            AvCallManager.setVideoCallOrientation(NgnEngine.screenOrientation);
        }

    }
}
