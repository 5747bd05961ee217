/*
 * Stand-in for the Cardboard SDK's MagnetSensor (a VR device library that no package registry
 * serves): only the members this project calls.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the magnetic field and reports a pull of the Cardboard magnet: a jump of the field
 * strength away from its running mean. After a trigger, jumps are ignored for a while, so the
 * magnet springing back does not count again.
 */
public class MagnetSensor implements SensorEventListener {

  public interface OnCardboardTriggerListener {
    void onCardboardTrigger();
  }

  /** Jump of the field strength that counts as a pull, in micro tesla. */
  private static final float JUMP_UT = 40f;
  /** Weight of a new sample in the running mean. */
  private static final float MEAN_WEIGHT = 0.1f;
  /** Time after a trigger in which jumps are ignored. */
  private static final long PAUSE_NS = 1000000000L;

  private final SensorManager sensorManager;
  private OnCardboardTriggerListener listener;
  private float mean = -1f;
  private long lastTrigger = Long.MIN_VALUE / 2;

  public MagnetSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  public void setOnCardboardTriggerListener(OnCardboardTriggerListener listener) {
    this.listener = listener;
  }

  public void start() {
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    if (sensor != null) {
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  public void stop() {
    sensorManager.unregisterListener(this);
    mean = -1f;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0], y = event.values[1], z = event.values[2];
    float strength = (float) Math.sqrt(x * x + y * y + z * z);
    if (mean < 0f) {
      mean = strength;
    }
    if (Math.abs(strength - mean) > JUMP_UT && event.timestamp - lastTrigger > PAUSE_NS) {
      lastTrigger = event.timestamp;
      mean = strength;
      if (listener != null) {
        listener.onCardboardTrigger();
      }
    }
    mean += MEAN_WEIGHT * (strength - mean);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
