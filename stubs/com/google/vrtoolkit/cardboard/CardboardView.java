/*
 * Stand-in for the Cardboard SDK's CardboardView (a VR device library that no package registry
 * serves): only the members this project calls, drawing plain side-by-side stereo without lens
 * distortion.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that is its own renderer: each frame it tells the StereoRenderer the head pose
 * (from the game rotation vector sensor, the phone held in landscape), then has it draw each eye,
 * the left and right half of the surface in VR mode or the whole surface in mono mode.
 */
public class CardboardView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {

  public interface StereoRenderer {
    void onNewFrame(HeadTransform headTransform);

    void onDrawEye(Eye eye);

    void onFinishFrame(Viewport viewport);

    void onSurfaceChanged(int width, int height);

    void onSurfaceCreated(EGLConfig config);

    void onRendererShutdown();
  }

  /** Half the distance between the eyes, in world units. */
  private static final float HALF_IPD = 0.032f;

  /** GL world (y up, z south) to the sensor's world (x east, y north, z up), column major. */
  private static final float[] GL_TO_SENSOR_WORLD = { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 };
  /** Device axes to head axes for a phone in landscape with its top to the left, column major. */
  private static final float[] DEVICE_TO_HEAD = { 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

  private StereoRenderer renderer;
  private boolean vrMode = true;
  private int width;
  private int height;

  private final Eye leftEye = new Eye(-HALF_IPD);
  private final Eye rightEye = new Eye(HALF_IPD);
  private final Eye monoEye = new Eye(0f);
  private final Viewport viewport = new Viewport();
  private final HeadTransform headTransform = new HeadTransform();

  private final SensorManager sensorManager;
  private final float[] sensorRotation = new float[16];
  private final float[] headView = new float[16];
  private final float[] temp = new float[16];

  public CardboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setEGLContextClientVersion(2);
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Matrix.setIdentityM(headView, 0);
  }

  public void setVRModeEnabled(boolean enabled) {
    vrMode = enabled;
  }

  public void setRenderer(StereoRenderer renderer) {
    this.renderer = renderer;
    super.setRenderer(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    if (sensor != null) {
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  @Override
  public void onPause() {
    sensorManager.unregisterListener(this);
    super.onPause();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (renderer != null) {
      renderer.onRendererShutdown();
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // as column major this is the transpose of the sensor's device-to-world rotation: world to device
    SensorManager.getRotationMatrixFromVector(sensorRotation, event.values);
    Matrix.multiplyMM(temp, 0, sensorRotation, 0, GL_TO_SENSOR_WORLD, 0);
    synchronized (headView) {
      Matrix.multiplyMM(headView, 0, DEVICE_TO_HEAD, 0, temp, 0);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    renderer.onSurfaceCreated(config);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    this.width = width;
    this.height = height;
    renderer.onSurfaceChanged(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    synchronized (headView) {
      System.arraycopy(headView, 0, headTransform.headView, 0, 16);
    }
    renderer.onNewFrame(headTransform);
    // each eye clears and draws only its own part of the surface
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    if (vrMode) {
      drawEye(leftEye, 0, width / 2);
      drawEye(rightEye, width / 2, width - width / 2);
    } else {
      drawEye(monoEye, 0, width);
    }
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    viewport.setViewport(0, 0, width, height);
    viewport.setGLViewport();
    renderer.onFinishFrame(viewport);
  }

  private void drawEye(Eye eye, int x, int eyeWidth) {
    eye.viewport.setViewport(x, 0, eyeWidth, height);
    eye.viewport.setGLViewport();
    eye.viewport.setGLScissor();
    eye.setHeadView(headTransform.headView);
    renderer.onDrawEye(eye);
  }
}
