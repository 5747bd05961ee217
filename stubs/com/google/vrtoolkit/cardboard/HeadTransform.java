/*
 * Stand-in for the Cardboard SDK's HeadTransform (a VR device library that no package registry
 * serves): only the members this project calls.
 */
package com.google.vrtoolkit.cardboard;

/**
 * The head pose of a frame as a view matrix (world to head, column major as android.opengl.Matrix
 * uses it).
 */
public class HeadTransform {
  final float[] headView = new float[16];

  public void getHeadView(float[] headView, int offset) {
    System.arraycopy(this.headView, 0, headView, offset, 16);
  }

  /**
   * The head's right axis (x) in world coordinates, world y pointing up.
   */
  public void getRightVector(float[] rightVector, int offset) {
    rightVector[offset] = headView[0];
    rightVector[offset + 1] = headView[4];
    rightVector[offset + 2] = headView[8];
  }
}
