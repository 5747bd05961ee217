package de.norrenor.cardboard.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vrtoolkit.cardboard.HeadTransform;

import de.norrenor.cardboard.R;

import java.nio.Buffer;

/**
 * OpenGL ES 2.0 drawing of the simulation: a model with faces lit from the eye, a tracer model as
 * coloured points, and the x-ray body see-through. The setters only keep their values; GL is
 * called in initGL, the draw methods and dispose.
 *
 * Colours are RGBA, 4 floats per vertex in [0,1]. Face indices are drawn as unsigned ints (the
 * OES_element_index_uint extension).
 */
public class MsRenderer {
  /** A phone held upright has its head right axis pointing up or down at least this much. */
  private static final float PORTRAIT_MIN = 0.7f;
  /** Size of a tracer point, in density independent pixels. */
  private static final float POINT_SIZE_DP = 3.0f;

  private final MsCardboardActivity activity;

  private int faceProgram;
  private int tracerProgram;
  private int xrayProgram;

  private TDModel mainModel;
  private TDModel xrayBody;
  private float maxScale = 1.0f;
  private float[] center = { 0f, 0f, 0f };
  private HeadTransform headTransform;
  private boolean enableRotation = true;

  private final float[] model = new float[16];
  private final float[] modelView = new float[16];
  private final float[] modelViewProjection = new float[16];
  private final float[] headRight = new float[3];

  public MsRenderer(MsCardboardActivity activity) {
    this.activity = activity;
  }

  /**
   * Builds the shader programs; needs the GL context, as in onSurfaceCreated.
   */
  public void initGL() {
    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, R.raw.passthrough_fragment);
    faceProgram = createProgram(loadShader(GLES20.GL_VERTEX_SHADER, R.raw.model_face_vertex), fragmentShader);
    tracerProgram = createProgram(loadShader(GLES20.GL_VERTEX_SHADER, R.raw.model_tracer_vertex), fragmentShader);
    xrayProgram = createProgram(loadShader(GLES20.GL_VERTEX_SHADER, R.raw.xray_vertex), fragmentShader);
  }

  private int loadShader(int type, int resId) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, activity.readRawTextFile(resId));
    GLES20.glCompileShader(shader);
    return shader;
  }

  private int createProgram(int vertexShader, int fragmentShader) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);
    return program;
  }

  /**
   * The model whose vertices, normals and faces are drawn with the colours of each frame; for a
   * tracer model the current frame itself.
   */
  public void setMainSimModel(TDModel model) {
    mainModel = model;
  }

  public void setSimModelMaxScale(float scale) {
    maxScale = scale;
  }

  public void setSimModelCenter(float[] center) {
    this.center = center;
  }

  public void setXrayBodyModel(TDModel model) {
    xrayBody = model;
  }

  public void setHeadTransform(HeadTransform headTransform) {
    this.headTransform = headTransform;
  }

  public void setEnableRotation(boolean enableRotation) {
    this.enableRotation = enableRotation;
  }

  /**
   * A faced model draws the main model's geometry with the frame's colours, a tracer model the
   * frame's own points. Nothing is drawn without a frame.
   */
  public void drawModel(TDModel frame, float[] perspective, float[] view, boolean hasFaces) {
    if (frame == null) {
      return;
    }
    if (hasFaces) {
      drawFaces(faceProgram, mainModel, frame.colorBuffer, perspective, view);
    } else {
      GLES20.glUseProgram(tracerProgram);
      setMatrices(tracerProgram, perspective, view);
      GLES20.glUniform1f(GLES20.glGetUniformLocation(tracerProgram, "u_PointSize"),
          POINT_SIZE_DP * activity.getScreenDensity());
      int position = setAttribute(tracerProgram, "a_Position", 3, frame.vertexBuffer);
      int color = setAttribute(tracerProgram, "a_Color", 4, frame.colorBuffer);
      GLES20.glDrawArrays(GLES20.GL_POINTS, 0, frame.vertexCount);
      GLES20.glDisableVertexAttribArray(position);
      GLES20.glDisableVertexAttribArray(color);
    }
  }

  /**
   * Draws the x-ray body blended over what is drawn after it, faces turned to the eye clearer than
   * those seen edge-on, without hiding anything behind it.
   */
  public void drawXrayBody(float[] perspective, float[] view) {
    if (xrayBody == null) {
      return;
    }
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDepthMask(false);
    drawFaces(xrayProgram, xrayBody, xrayBody.colorBuffer, perspective, view);
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  private void drawFaces(int program, TDModel geometry, Buffer colors, float[] perspective, float[] view) {
    GLES20.glUseProgram(program);
    setMatrices(program, perspective, view);
    int position = setAttribute(program, "a_Position", 3, geometry.vertexBuffer);
    int normal = setAttribute(program, "a_Normal", 3, geometry.normalBuffer);
    int color = setAttribute(program, "a_Color", 4, colors);
    for (TDModelPart part : geometry.parts) {
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, part.getFacesCount(), GLES20.GL_UNSIGNED_INT, part.getFaceBuffer());
    }
    GLES20.glDisableVertexAttribArray(position);
    GLES20.glDisableVertexAttribArray(normal);
    GLES20.glDisableVertexAttribArray(color);
  }

  /**
   * The model is moved to its centre, scaled, turned by the touch rotation (if enabled), then seen
   * through view and perspective.
   */
  private void setMatrices(int program, float[] perspective, float[] view) {
    if (enableRotation) {
      System.arraycopy(activity.getRotationMatrix(), 0, model, 0, 16);
    } else {
      Matrix.setIdentityM(model, 0);
    }
    Matrix.scaleM(model, 0, maxScale, maxScale, maxScale);
    Matrix.translateM(model, 0, -center[0], -center[1], -center[2]);
    Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
    Matrix.multiplyMM(modelViewProjection, 0, perspective, 0, modelView, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MV"), 1, false, modelView, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MVP"), 1, false, modelViewProjection, 0);
  }

  private int setAttribute(int program, String name, int size, Buffer values) {
    int location = GLES20.glGetAttribLocation(program, name);
    GLES20.glEnableVertexAttribArray(location);
    GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, values);
    return location;
  }

  /**
   * True when the phone is held upright rather than in landscape, seen from the last head
   * transform.
   */
  public boolean isOrientationPortrait() {
    headTransform.getRightVector(headRight, 0);
    return Math.abs(headRight[1]) > PORTRAIT_MIN;
  }

  /**
   * Deletes the shader programs (with their shaders) and lets go of the models. Where no GL
   * context is current, as in onDestroy, the deletes do nothing and the programs end with the
   * context.
   */
  public void dispose() {
    GLES20.glDeleteProgram(faceProgram);
    GLES20.glDeleteProgram(tracerProgram);
    GLES20.glDeleteProgram(xrayProgram);
    mainModel = null;
    xrayBody = null;
  }
}
