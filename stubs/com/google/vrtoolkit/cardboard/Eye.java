/*
 * Stand-in for the Cardboard SDK's Eye (a VR device library that no package registry serves):
 * only the members this project calls.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/**
 * One eye (or the single mono view): its view transform from the head and its projection.
 */
public class Eye {
  /** Vertical field of view of each view, in degrees. */
  private static final float FOV_Y = 60f;

  final Viewport viewport = new Viewport();
  private final float[] eyeOffset = new float[16];
  private final float[] eyeView = new float[16];
  private final float[] perspective = new float[16];

  /**
   * @param offsetX how far the eye sits right of the head centre, in world units
   */
  Eye(float offsetX) {
    // the world moves opposite to the eye
    Matrix.setIdentityM(eyeOffset, 0);
    Matrix.translateM(eyeOffset, 0, -offsetX, 0f, 0f);
  }

  /** The eye's view of this frame: the eye offset times the head view. */
  void setHeadView(float[] headView) {
    Matrix.multiplyMM(eyeView, 0, eyeOffset, 0, headView, 0);
  }

  public float[] getEyeView() {
    return eyeView;
  }

  public float[] getPerspective(float zNear, float zFar) {
    Matrix.perspectiveM(perspective, 0, FOV_Y, (float) viewport.width / viewport.height, zNear, zFar);
    return perspective;
  }
}
