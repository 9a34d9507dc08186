/*
 * Turns accelerometer readings into a coarse vertical or horizontal orientation and passes it on
 * only after it has held for a short debounce time. onSensorEvent classifies each reading, records
 * it in pendingOrientation, and posts a delayed message on handler after cancelling any earlier
 * one, so a brief wobble does not reach the listener. stableOrientation holds the last settled
 * value. Both fields are package-visible and are read and written under this object's lock.
 * setListening(true) resets both to unknown before registering for sensor events, and
 * setListening(false) unregisters and drops any queued update.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

public final class AccelerometerListener {
    /**
     * Orientation codes compared by the debounce logic; unknown (0) means no candidate is pending,
     * or nothing has settled yet.
     */
    private static final int ORIENTATION_UNKNOWN = 0;
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ORIENTATION_HORIZONTAL = 2;
    /**
     * Shared message code for the delayed updates, so that removeMessages can find and cancel the
     * one that is queued.
     */
    private static final int MESSAGE_UPDATE_ORIENTATION = 1234;
    /**
     * Debounce delays in milliseconds, as passed to sendMessageDelayed: a change to vertical is
     * confirmed after 100 ms, and a change to horizontal only after 500 ms.
     */
    private static final int VERTICAL_DEBOUNCE = 100;
    private static final int HORIZONTAL_DEBOUNCE = 500;
    /**
     * Tilt threshold in degrees: more than 50 degrees between the device z axis and gravity counts
     * as vertical.
     */
    private static final double VERTICAL_ANGLE = 50.0;

    SensorEventListener sensorListener;
    Handler handler;
    private SensorManager sensorManager;
    private Sensor sensor;
    int pendingOrientation;
    int stableOrientation;

    OrientationListener listener;

    public AccelerometerListener(Context context, OrientationListener listener) {
        sensorListener = new OrientationSensorListener(this);
        handler = new OrientationDelayHandler(this);
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Classifies the accelerometer reading and schedules a debounced orientation update.
     */
    void onSensorEvent(double x, double y, double z) {
        // A reading with any axis exactly zero is ignored entirely, so it neither schedules nor
        // cancels an update.
        if (x != 0.0 && y != 0.0 && z != 0.0) {
            int orientation;
            // angle between the device's z axis and the gravity vector, in degrees
            if (Math.atan2(Math.sqrt(x * x + y * y), z) * 180.0 / Math.PI > VERTICAL_ANGLE) {
                // Example: x=0.5, y=9.7, z=0.5 gives atan2(about 9.71, 0.5), about 87 degrees, so
                // vertical; x=0.3, y=0.3, z=9.8 gives about 2.5 degrees, so horizontal.
                orientation = ORIENTATION_VERTICAL;
            } else {
                orientation = ORIENTATION_HORIZONTAL;
            }
            // Takes the same lock as setListening while comparing and updating the two orientation
            // fields together with the queued message.
            synchronized (this) {
                // A reading that matches the candidate already pending leaves its timer running,
                // so repeated samples do not restart the debounce.
                if (pendingOrientation != orientation) {
                    // Any other reading first cancels the queued update, so the earlier candidate
                    // is never delivered.
                    handler.removeMessages(MESSAGE_UPDATE_ORIENTATION);
                    if (stableOrientation != orientation) {
                        pendingOrientation = orientation;
                        Message message = handler.obtainMessage(MESSAGE_UPDATE_ORIENTATION);
                        // Example: a move from horizontal to vertical waits 100 ms, and a move
                        // back waits 500 ms.
                        int delay = orientation == ORIENTATION_VERTICAL ? VERTICAL_DEBOUNCE : HORIZONTAL_DEBOUNCE;
                        handler.sendMessageDelayed(message, delay);
                    } else {
                        // Returning to the settled orientation before the delay ends just clears
                        // the candidate, and nothing is reported.
                        pendingOrientation = ORIENTATION_UNKNOWN;
                    }
                }
            }
        }
    }

    /**
     * Starts or stops sampling at SENSOR_DELAY_NORMAL; each call logs the requested state.
     */
    public final void setListening(boolean start) {
        InCallLogger.getInstance().debug("InCallUI:AccelerometerListener", "enable(" + start + ")");
        synchronized (this) {
            if (start) {
                // Resetting both fields to unknown means the first classified reading after a
                // start always schedules an update, whatever had settled before stopping.
                stableOrientation = ORIENTATION_UNKNOWN;
                pendingOrientation = ORIENTATION_UNKNOWN;
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorManager.unregisterListener(sensorListener);
                // Unregistering alone would still let an update that is already queued fire after
                // stopping.
                handler.removeMessages(MESSAGE_UPDATE_ORIENTATION);
            }
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }
}
