/*
 * Stand-in for the Cardboard SDK's Viewport (a VR device library that no package registry
 * serves): only what this project and the stand-in CardboardView use.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.GLES20;

/**
 * A rectangle of the surface in pixels, from its lower left corner as GL counts.
 */
public class Viewport {
  public int x;
  public int y;
  public int width;
  public int height;

  public void setViewport(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void setGLViewport() {
    GLES20.glViewport(x, y, width, height);
  }

  public void setGLScissor() {
    GLES20.glScissor(x, y, width, height);
  }
}
