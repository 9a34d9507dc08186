package com.selnevan.ello.ngn.media;

import android.hardware.Camera;

/**
 * Video call state shared by the engine and the in-call screens.
 */
public final class NgnCallState {

    /** Whether the video call uses the front camera. */
    public static boolean frontCamera = true;
    public static boolean videoCallActive;
    public static boolean videoCallStarted;

    private NgnCallState() {
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public static boolean useFrontFacingCamera() {
        return frontCamera;
    }
}
