package com.ixvolia.android.incallui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Passes accelerometer readings to AccelerometerListener.
 */
final class OrientationSensorListener implements SensorEventListener {
    final AccelerometerListener owner;

    OrientationSensorListener(AccelerometerListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        owner.onSensorEvent(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
