/*
 * Finds the ids of the front-facing and back-facing cameras once, at construction, through the
 * camera2 CameraManager, and carries an enabled flag that callers toggle independently.
 * findCameras walks every listed id and keeps the last id it sees for each facing. A null context,
 * a missing service or an unreadable id list ends the lookup with both ids still null.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class CameraIdResolver {
    /**
     * Stays null when no camera with this facing is found or the lookup stops early.
     */
    private String backCameraId = null;
    private String frontCameraId = null;
    /**
     * Starts true and changes only through setEnabled; it does not depend on the result of the
     * camera lookup.
     */
    private boolean enabled = true;

    public CameraIdResolver(Context context) {
        findCameras(context);
    }

    /**
     * Looks up the ids of the front and back cameras.
     */
    private void findCameras(Context context) {
        if (context == null) {
            return;
        }
        CameraManager cameraManager = null;
        String[] cameraIds = null;
        try {
            cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return;
            }
        } catch (Exception e) {
            // Any exception while getting the service is logged and ends the lookup with no ids
            // set.
            InCallLogger.getInstance().error("InCallUI:InCallCameraManager", "Could not get camera service.");
            return;
        }
        try {
            cameraIds = cameraManager.getCameraIdList();
        }
        catch (CameraAccessException e) {
            InCallLogger.getInstance().debug("InCallUI:InCallCameraManager", "Could not access camera: " + e);
            return;
        }

        for (int i = 0; i < cameraIds.length; ++i) {
            CameraCharacteristics characteristics = null;
            try {
                characteristics = cameraManager.getCameraCharacteristics(cameraIds[i]);
            }
            catch (IllegalArgumentException | CameraAccessException e) {
                // A camera whose characteristics cannot be read is skipped, and the remaining ids
                // are still examined.
                continue;
            }

            if (characteristics != null) {
                int cameraDirectionValue = characteristics.get(CameraCharacteristics.LENS_FACING);
                // When several cameras share a facing, later ids overwrite earlier ones, so the
                // last one in the list wins; other facings, such as external, are ignored.
                if (cameraDirectionValue == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraId = cameraIds[i];
                } else if (cameraDirectionValue == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraId = cameraIds[i];
                }
            }
        }
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
