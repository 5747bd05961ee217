/*
 * Shows a series of simulation models in a stereo or mono Cardboard view and plays each one as a
 * frame animation. The user switches models with the trigger, a double shake or a horizontal
 * fling. onCreate reads the VR mode from the intent extras and builds the renderer, gesture and
 * sensor helpers, and onResume rebuilds the model list through selectModels. The render thread
 * calls onNewFrame and then onDrawEye for each eye, and both are synchronized on the activity, as
 * is the loader's onPostExecute, so curMR and modelCur change only between frames. The first eye
 * drawn with no reader starts a background load, and after that incrementFrame moves to the next
 * animation step every fifth loaded frame.
 */
package de.norrenor.cardboard.gl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;
import de.norrenor.cardboard.utils.JSONparser;
import de.norrenor.cardboard.utils.ShakeDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Activity that shows the simulation models in a Cardboard view and handles touch, fling and shake input.
 */
public class MsCardboardActivity extends CardboardActivity implements
    CardboardView.StereoRenderer, View.OnTouchListener
{
  /**
   * Near and far clip distances passed to eye.getPerspective for each eye's projection in
   * onDrawEye.
   */
  private static float       Z_NEAR            = 0.1f;
  private static float       Z_FAR             = 100.0f;

  /**
   * Toast text shown by setNewModelCounter while a new model reader is loading.
   */
  private static final String INFO_LOADING_MODEL = "Loading MAGMA simulation ...";

  /**
   * Listens to the accelerometer between onResume and onPause; a shake count of exactly 2 acts
   * like the Cardboard trigger.
   */
  private ShakeDetector     mShakeDetector;

  /**
   * Holds the GL drawing state: created in onCreate, GL-initialized in onSurfaceCreated on the
   * render thread, and disposed in onDestroy.
   */
  private MsRenderer        msR;

  /**
   * 4x4 matrices for android.opengl.Matrix, allocated once in onCreate and reused every frame:
   * mCamera is the inverted head view plus the object offset, mView is the eye view times mCamera,
   * and the Xray pair repeats this with the xray body offset added.
   */
  private float[]            mCamera;
  private float[]            mView;
  private float[]            mHeadView;
  private float[]            mCamXray;
  private float[]            mViewXray;

  private Vibrator           mVibrator;

  private CardboardOverlayView mOverlayView;

  /**
   * When true, each animation tick takes the reader's next model; when false, the current step is
   * only reapplied.
   */
  private boolean            playback         = true;

  /**
   * True from the moment a model switch is requested until onPostExecute finishes it; while set,
   * any further switch requests are dropped.
   */
  private boolean            incModel         = false;
  /**
   * Counts frames only while the current reader is loaded, and is reset to 0 when it reaches 5.
   */
  private int                frameCounter     = 0;

  /**
   * Index into msModels of the shown model; -1 means none yet, and the first switch replaces it
   * with modelInputPos.
   */
  private int                modelCounter     = -1;
  /**
   * Position from the intent extras of the model to open first.
   */
  private int                modelInputPos    = 0;
  private boolean            bFirstModelLoad  = true;

  private Context            context;

  /**
   * Static, so it spans activity instances; it keeps a second error dialog from opening and is
   * cleared only by the dialog's Ok button.
   */
  private static boolean     isDialogShown    = false;

  /**
   * Base camera translation that places the model 1.25 units in front; z is divided by the zoom
   * scale, so at scale 2.5 it becomes -0.5.
   */
  private float[]            vObjectDistance  = { 0f, 0f, -1.25f };
  /**
   * Taken from the reader in useModel and applied only to the xray body camera.
   */
  private float[]            vXrayBodyOffset  = { 0f, 0f, 0f };

  /**
   * Static cache from model path to model, shared by every instance; selectModels reuses an entry
   * found under a folder key, and onDestroy empties it.
   */
  private static HashMap<String, MsModel> mapNameToModel = new HashMap<String, MsModel>();

  private float               density          = 1;

  /**
   * The active reader, replaced only in onPostExecute under the activity lock.
   */
  private ModelReader        curMR;

  private ScaleGestureDetector mScaleDetector;
  private PanningListener    panningListener;
  private RotationListener  rotationListener;
  private ScaleListener     scaleListener;

  /**
   * The animation step drawn now; faceless models draw it directly.
   */
  private TDModel             modelCur             = null;

  /**
   * Its order is the cycling order of modelCounter and the order of the flings and triggers.
   */
  private ArrayList<MsModel> msModels         = new ArrayList<MsModel>();

  /**
   * Defaults for VR mode; switchMode overwrites all three from the intent extras before the layout
   * is inflated.
   */
  protected boolean          bVRModeEnabled   = true;
  protected boolean          bCheckOrientation = true;
  protected int              uiID             = R.layout.cardboard_ui;

  /**
   * Set to !bVRModeEnabled in onCreate, so touch rotation works only in mono mode.
   */
  private boolean enableRotation = true;
  private boolean enableZoom = true;
  private boolean enablePan = true;

  /**
   * Whether the previous touch event drove rotation, so a resumed rotation can force a new start
   * position.
   */
  private boolean lastRotation = false;

  /**
   * Its detection calls fit(false), which resets zoom and pan but keeps rotation.
   */
  private MultiTabListener fitListener;

  private GestureDetectorCompat mDetectorNextModel;

  private SensorManager  mSensorManager;
  private Sensor         mAccelerometer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // reqGlEsVersion packs the major version in its upper 16 bits, so 0x20000 is OpenGL ES 2.0.
    // Without it the dialog is only queued; setup goes on, and the activity finishes when Ok is
    // pressed.
    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
    ConfigurationInfo info = am.getDeviceConfigurationInfo();
    boolean support2 = info.reqGlEsVersion >= 0x20000;
    context = this;
    if (!support2) {
      if (!isDialogShown) {
        runOnUiThread(new Runnable()
        {
          public void run() {
            isDialogShown = true;
            // build the alert window
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
            alertbox.setTitle(MsCardboardActivity.this.getString(R.string.opengl_version));
            alertbox.setMessage(MsCardboardActivity.this.getString(R.string.error_message_3));

            // set a positive button and create an OnClickListener
            alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
              // Close App...
              public void onClick(DialogInterface dialog, int which) {
                isDialogShown = false;
                MsCardboardActivity.this.finish();
              }
            });

            alertbox.setIcon(android.R.drawable.ic_dialog_alert);
            final AlertDialog ad = alertbox.create();
            ad.show();
          }
        });
      }
    }

    // Must run before setContentView, because switchMode picks uiID. Without extras the Cardboard
    // layout with VR on stays in place.
    Bundle b = this.getIntent().getExtras();
    if (b != null) {
      switchMode(b.getBoolean(this.getString(R.string.ms_bool_isvrmode)));
    }

    setContentView(uiID);
    
    CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);
    cardboardView.setVRModeEnabled(bVRModeEnabled);
    cardboardView.setRenderer(this);
    setCardboardView(cardboardView);

    // Taps are not turned into triggers, so touches reach onTouch as motion events.
    this.setConvertTapIntoTrigger(false);
    
    final DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    density = dm.density;

    // Zoom is bounded to 0.25 to 2.5, and pan to -1 to 1, with the screen size in pixels given to
    // the pan and rotation listeners.
    enableRotation = !bVRModeEnabled;

    scaleListener = new ScaleListener(0.25f, 2.5f);
    mScaleDetector = new ScaleGestureDetector(this, scaleListener);
    panningListener = new PanningListener(mScaleDetector, -1f, 1f, dm.widthPixels, dm.heightPixels);
    rotationListener = new RotationListener(dm.widthPixels, dm.heightPixels);

    fitListener = new MultiTabListener(2);

    // The device's maximum fling speed lets the fling listener express a swipe as a fraction of
    // it.
    final float maxFlingVelocity = ViewConfiguration.get(this).getScaledMaximumFlingVelocity();
    mDetectorNextModel = new GestureDetectorCompat(this, new NextModelGestureListener(maxFlingVelocity));


    // Get an instance of the SensorManager
    mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mShakeDetector = new ShakeDetector();
    mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
      @Override
      public void onShake(int count) {
        // Only an exact count of 2 fires; other counts are ignored.
        if(count == 2) {
          onCardboardTrigger();
        }
      }
    });

    mCamera = new float[16];
    mView = new float[16];
    mHeadView = new float[16];
    mCamXray = new float[16];
    mViewXray = new float[16];

    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    mOverlayView = (CardboardOverlayView) findViewById(R.id.overlay);

    // MODELSTUFF INIT
    msR = new MsRenderer(this);
    // The renderer gets the same rotation flag that onTouch uses.
    msR.setEnableRotation(enableRotation);

    cardboardView.setOnTouchListener(this);
  }


  @Override
  public void onResume() {
    super.onResume();

    // Rebuilds msModels on every resume; the shake listener registered here is removed again in
    // onPause.
    selectModels();

    mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);

  }

  @Override
  public void onPause() {
    super.onPause();

    mSensorManager.unregisterListener(mShakeDetector);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Frees the renderer, and clearing the static cache makes the next instance scan the folders
    // again.
    msR.dispose();

    mapNameToModel.clear();

  }

  /**
   * VR mode also turns on the portrait check in onFinishFrame; mono mode uses the other layout and
   * turns it off.
   */
  private void switchMode(boolean isCardboard) {
    if (isCardboard) {
      uiID = R.layout.cardboard_ui;
    } else {
      uiID = R.layout.msview_ui;
    }
    bVRModeEnabled = isCardboard;
    bCheckOrientation = isCardboard;
  }

  /**
   * Builds msModels from the selected paths in the extras. An empty or missing list means the two
   * built-in models, and with no extras at all both built-ins are used. Paths that contain a
   * built-in name only set a flag, and the others are resolved as folders under the simulation
   * directory and turned into models from their file names. Built-in models are appended after all
   * folder models.
   */
  @SuppressLint("DefaultLocale")
  private void selectModels() {
    // each resume selects the models anew
    msModels.clear();
    boolean b_Elefants = false;
    boolean b_MagmaLogo = false;
    Bundle b = this.getIntent().getExtras();
    if (b != null) {
      String[] paths = b.getStringArray(this.getString(R.string.ms_selected_paths));
      // Each built-in name joins two string resources with the spaces removed, and a path matches
      // by containing it.
      String elefants = this.getString(R.string.model_elefants) + this.getString(R.string.model_elefants_sub1);
      elefants = elefants.replaceAll(" ", "").trim();
      String magmalogo = this.getString(R.string.model_magmalogo) + this.getString(R.string.model_magmalogo_sub1);
      magmalogo = magmalogo.replaceAll(" ", "").trim();
      if (paths == null || paths.length == 0) {
        paths = new String[] { elefants, magmalogo };
      }
      modelInputPos = b.getInt(this.getString(R.string.ms_selected_position));
      File allFiles = FileDirHelper.getDirSimulations(this);
      // Same length as paths; slots for empty or built-in paths stay null and are skipped below.
      File[] msDirs = new File[paths.length];
      for (int i = 0; i < paths.length; i++) {
        if (!paths[i].isEmpty()) {
          if (paths[i].contains(elefants)) {
            b_Elefants = true;
          } else if (paths[i].contains(magmalogo)) {
            b_MagmaLogo = true;
          } else {
            msDirs[i] = new File(allFiles, paths[i]);
          }
        }
      }

      for (File fil : msDirs) {
        if (fil != null && fil.isDirectory()) {
          String[] sFiles = fil.list();
          File tracerOnly = null, bodyOnly = null;
          String folder = fil.getAbsolutePath();
          String folderBody = "";
          boolean hasFaces = true;
          float[] offset = {0f, 0f, 0f};
          boolean b_isTracer = false;
          // The first .json file that parses decides whether this folder holds a tracer
          // simulation; later ones are ignored.
          for (String s : sFiles) {
            if(s.contains(".json")) {
              ModelDownload md = JSONparser.getSingleModelFromFile(fil.getAbsolutePath() + File.separator + s);
              if(md != null) {
                b_isTracer = md.isTacer();
                break;
              }
            }
          }

          // A tracer with both body and tracer subfolders becomes a faceless model: its files come
          // from the tracer folder, and folderBody is the body folder plus the first body file's
          // name up to its last underscore, so "shell_7" gives ".../body/shell".
          if(b_isTracer) {
            for (String s : sFiles) {
              if(s.equals("body")) {
                bodyOnly = new File(fil, "body");
              } else if(s.equals("tracer")) {
                tracerOnly = new File(fil, "tracer");
              }
            }
            if(bodyOnly != null && tracerOnly != null  && bodyOnly.isDirectory() && tracerOnly.isDirectory()) {
              hasFaces = false;
              sFiles = tracerOnly.list();
              folderBody = bodyOnly.getAbsolutePath();
              folder += File.separator + tracerOnly.getName();
              String[] tbFils = bodyOnly.list();
              if(tbFils.length > 0) {
                folderBody += File.separator + tbFils[0].substring(0, tbFils[0].lastIndexOf("_"));
              }
              // One specific folder name gets a small downward y offset.
              if(fil.getName().toLowerCase().contains("gifa2015car")) {
                //offsets are done in array order: x,y,z
                offset[1] = -0.025f;
              }
            }
          }

          // A model cached under this folder is added again as it is, without rescanning its
          // files.
          if (mapNameToModel.get(folder) != null) {
            createModel(mapNameToModel.get(folder));
          } else {
            String fileBegin = "";
            int stepCurr = 0;
            int stepMax = 0;
            int stepUsed = 1;
            ArrayList<String> colorList = new ArrayList<>();
            // Needs at least two files; sorting lets the first and last names define the shared
            // prefix. stepMax counts vColor files, and stepUsed grows with it, so 30 files give 2
            // and 50 give 4.
            if (sFiles.length > 1) {
              Arrays.sort(sFiles);
              for(String col:sFiles){
                if(col.contains("vColor")){
                  colorList.add(col);
                  stepMax++;
                }
              }
              if(stepMax>20){stepUsed=2;}
              if(stepMax>40){stepUsed=4;}

              String fileOne = sFiles[0];
              String fileTwo = sFiles[sFiles.length - 1];
              int cnt = 1;
              // Steps back from the end past names containing "img" or ".json", so the prefix is
              // taken from data files only.
              while (cnt < sFiles.length && (fileTwo.contains("img")||fileTwo.contains(".json"))) {
                fileTwo = sFiles[sFiles.length - (++cnt)];
              }

              // Common leading characters of the two names: "run_3" and "run_7" give "run_",
              // trimmed to "run" below, and a prefix under 3 characters falls back to the folder
              // name.
              for (int i = 0; i < fileOne.length() && fileOne.charAt(i) == fileTwo.charAt(i); i++) {
                fileBegin += fileOne.charAt(i);
              }
              if (fileBegin.endsWith("_")) {
                fileBegin = fileBegin.substring(0, fileBegin.length() - 1);
              }
              if (fileBegin.length() < 3) {
                fileBegin = fil.getName();
              }

              // For tracers with a body, the step range comes from the first and last vColor
              // names. "run_5_vColor" loses "run_" to a space, is cut at its last underscore and
              // trimmed to "5", so stepCurr is 5 and the last name likewise sets stepMax.
              if (!folderBody.isEmpty() && colorList.size() > 1) {
                String one = colorList.get(0);
                String two = colorList.get(colorList.size() - 1);
                one = one.replaceFirst(fileBegin + "_", " ");
                one = one.substring(0, one.lastIndexOf("_")).trim();
                two = two.replaceFirst(fileBegin + "_", " ");
                two = two.substring(0, two.lastIndexOf("_")).trim();
                stepCurr = Integer.parseInt(one);
                stepMax  = Integer.parseInt(two);
              }

              // A model is created only if at least one step was found; the last flag is false
              // when the folder path contains "solid".
              if (stepMax > 0) {
                MsModel msmodel = new MsModel(folder, folder + File.separator + fileBegin, folderBody, true, stepCurr, stepMax, stepUsed, hasFaces, offset, !folder.toLowerCase().contains("solid"));
                createModel(msmodel);
              }
            }
          }
        }
      }
    } else {
      b_Elefants = true;
      b_MagmaLogo = true;
    }
    if (b_Elefants) {
      createModel(MsModelsGifa.ModelName.ElefantsPalm);
    }

    if (b_MagmaLogo) {
      createModel(MsModelsGifa.ModelName.MagmaLogoTracer);
    }
  }

  /**
   * Checks if we've had an error inside of OpenGL ES, and if so what that error is.
   * 
   * @param label Label to report in case of error.
   */
  private static void checkGLError(String label) {
    int error;
    // Reports and stores every pending error without stopping the render thread. The stored code
    // is what onNewFrame later turns into an error dialog.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      ActionSafe.SAVE_GL_ERROR = error;
      Log.e("MsCardboardActivity", label + ": glError " + error);
    }
  }

  /**
   * Builds a built-in model by name and adds it like a folder model.
   */
  private void createModel(final MsModelsGifa.ModelName mName) {
    MsModel msm = new MsModelsGifa().getModel(mName);
    createModel(msm);
  }

  private void createModel(final MsModel m) {

    // Duplicates are allowed in the list, while the map keeps only the latest model for each path.
    msModels.add(m);
    mapNameToModel.put(m.path, m);

  }

  /**
   * With a single model the existing reader is reused so that switching to it again does not
   * reload; otherwise each switch gets a fresh reader.
   */
  private ModelReader getModelReader(MsModel m) {
    if (msModels.size() == 1 && curMR != null) {
      return curMR;
    }
    return new ModelReader(this, m);
  }

  @Override
  public void onRendererShutdown() {
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
  }

  @Override
  public void onSurfaceCreated(EGLConfig config) {
    // Set the background clear color to black.
    GLES20.glClearColor(0.5f, 0.5f, 0.9f, 1.0f);
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

    // GL resources can only be created here, on the render thread with a live context.
    msR.initGL();

    checkGLError("onSurfaceCreated");
  }

  /**
   * Reads a raw resource line by line and adds a newline after each line; returns null if reading
   * fails.
   */
  public String readRawTextFile(int id) {
    InputStream inputStream = getResources().openRawResource(id);
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder buf = new StringBuilder();
      String line;
      while ((line = in.readLine()) != null) {
          buf.append(line).append("\n");
      }
      in.close();
      return buf.toString();
    } catch (IOException e) {
        e.printStackTrace();
    }

    return null;
  }

  @Override
  public synchronized void onNewFrame(HeadTransform headTransform) {
    // A GL error stored by checkGLError on any frame raises one error dialog that closes the
    // activity.
    if (ActionSafe.SAVE_GL_ERROR != 0 && !isDialogShown) {
      // set here, so the frames before the UI thread runs this post no second dialog
      isDialogShown = true;
      runOnUiThread(new Runnable()
      {
        public void run() {
          // build the alert window
          AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
          alertbox.setTitle(MsCardboardActivity.this.getString(R.string.error_message_1));
          alertbox.setMessage(MsCardboardActivity.this.getString(R.string.error_message_4));

          // set a positive button and create an OnClickListener
          alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener()
          {
            // Close App...
            public void onClick(DialogInterface dialog, int which) {
              isDialogShown = false;
              MsCardboardActivity.this.finish();
            }
          });

          alertbox.setIcon(android.R.drawable.ic_dialog_alert);
          final AlertDialog ad = alertbox.create();
          ad.show();
        }
      });
    }

    // Frames count only once the reader has loaded, so the first step appears 5 loaded frames
    // after loading.
    if (curMR != null && curMR.isLoaded()) {
      frameCounter++;
    }

    // Get the head view transform
    headTransform.getHeadView(mHeadView, 0);
    msR.setHeadTransform(headTransform);

    // Build the camera matrix and apply it to the ModelView
    Matrix.invertM(mCamera, 0, mHeadView, 0);
    Matrix.translateM(mCamera, 0, vObjectDistance[0] + panningListener.getPosX(), vObjectDistance[1] - panningListener.getPosY(), vObjectDistance[2]/scaleListener.getScale());

    // Runs under the activity lock, so the reader cannot be swapped in the middle of a step.
    incrementFrame();
    checkGLError("onReadyToDraw");

  }

  /**
   * Points the renderer at the current step, or at the reader's main model for models with faces,
   * together with the reader's global scale and center. It reads curMR unconditionally, and both
   * callers call it only once curMR is set.
   */
  private void useModel() {
    if (modelCur != null) {
        // models without faces are drawn directly, others use the reader's main model
        if(!curMR.hasFaces()){
          msR.setMainSimModel(modelCur);
        } else{
          msR.setMainSimModel(curMR.getMainModel());
        }
        msR.setSimModelMaxScale(curMR.getScaleGlobal());
        msR.setSimModelCenter(curMR.getCenterGlobal());
    }
    msR.setXrayBodyModel(curMR.getXrayBodyModel());
    vXrayBodyOffset = curMR.getXrayBodyOffset();
  }

  /**
   * On the fifth loaded frame the step advances if playback is on or no step exists yet. A reader
   * that is neither loaded nor reading is told to start reading here.
   */
  private void incrementFrame() {
    if (curMR != null) {
      if (curMR.isLoaded()) {
        // switch to the next animation step every 5 frames
        if (frameCounter == 5) {
          if (modelCur == null || playback) {
            modelCur = curMR.getNextModel();
          }
          useModel();
          frameCounter = 0;
        }
      } else if (!curMR.isReading()) {
        curMR.startReadingAnimation();
      }
    }
  }

  private void incrementModel() {
    setNewModelCounter(true);
  }

  private void decrementModel() {
    setNewModelCounter(false);
  }

  /**
   * Dropped while the current reader is still reading or a switch is in progress (&& binds before
   * ||). With 3 models, 2 goes forward to 0 and 0 goes back to 2; the very first switch ignores
   * this and uses modelInputPos.
   */
  private void setNewModelCounter(boolean add) {
    if (curMR != null && curMR.isReading() || incModel) {
      return;
    }
    frameCounter=0;
    if (add) {
      modelCounter++;
      if (modelCounter > msModels.size() - 1) {
        modelCounter = 0;
      }
    } else {
      modelCounter--;
      if (modelCounter < 0) {
        modelCounter = msModels.size() - 1;
      }
    }
    if (bFirstModelLoad) {
      modelCounter = modelInputPos;
      bFirstModelLoad = false;
    }
    // Set before the toast and task are posted, so triggers in between are ignored.
    incModel = true;

    this.runOnUiThread(new Runnable()
    {
      public void run() {
        mOverlayView.setDuration(5);
        mOverlayView.show3DToast(MsCardboardActivity.INFO_LOADING_MODEL);
      }
    });

    // The task captures the index now, so later counter changes do not affect this load.
    IncrementModelAsyncTask task = new IncrementModelAsyncTask(modelCounter);
    task.execute();
  }

  /**
   * Reads the chosen model's reader off the UI thread, then swaps it in on the UI thread.
   */
  private class IncrementModelAsyncTask extends AsyncTask<String, Void, Boolean> {

    private ModelReader mr = null;
    private int         mc;

    public IncrementModelAsyncTask(int modelCount) {
      super();
      mc = modelCount;
    }

    @Override
    protected void onPreExecute() {
      incModel = true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Runs on the UI thread, locked against the render thread's frame and eye drawing. The old
      // reader is reset before it is replaced, and zoom, pan and rotation are reset for the new
      // model. A reused reader (the only model) is kept as it is.
      synchronized (MsCardboardActivity.this) {
        // A false result, or a reader that is still the current one, changes nothing apart from
        // clearing incModel.
        if (result && mr != curMR) {
          if (curMR != null) {
            curMR.reset();
          }
          curMR = mr;
          // reset the previous model
          if (modelCur != null) {
            modelCur.reset();
          }
          modelCur = curMR.getNextModel();
          useModel();
          fit(true);
        }
        incModel = false;
      }
    }

    @Override
    protected Boolean doInBackground(String... params) {
      boolean bMr = false;
      // An index past the list, as with an empty list, returns false, so no reader is touched.
      if (mc < msModels.size()) {
        mr = getModelReader(msModels.get(mc));
        // A reused reader is already read, so reading is not started again.
        if (mr != curMR) {
          mr.startReadingAnimation();
        }
        bMr = true;
      }
      return bMr;
    }
  }


  @Override
  public synchronized void onDrawEye(Eye eye) {
    // Each eye clears color and depth, then builds its view from its own eye transform and the
    // shared camera.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    checkGLError("mColorParam");
    // Apply the eye transformation to the camera.
    Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);

    // Apply GL_PROJECTION
    float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);
    // Until a reader exists, every eye asks for a switch; incModel drops the repeats while the
    // first load runs.
    if(curMR == null){
      incrementModel();
    }
    try {
      if(curMR != null && curMR.isHasXrayBody()){
        // Works on a copy so the xray offset never moves the main model's camera.
        System.arraycopy(mCamera, 0, mCamXray, 0, mCamXray.length);
        Matrix.translateM(mCamXray, 0, vXrayBodyOffset[0], vXrayBodyOffset[1], vXrayBodyOffset[2]);
        Matrix.multiplyMM(mViewXray, 0, eye.getEyeView(), 0, mCamXray, 0);
        msR.drawXrayBody(perspective, mViewXray);
      }
      // Depth test and face culling are enabled only when the current step asks for them.
      if(modelCur != null && modelCur.enableDepthTest) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      }
      if(modelCur != null && modelCur.enableCullFace) {
        GLES20.glEnable(GLES20.GL_CULL_FACE);
      }
      if(curMR != null) {
        msR.drawModel(modelCur, perspective, mView, curMR.hasFaces());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  @Override
  public void onFinishFrame(Viewport viewport) {
    // In VR mode, turning the device to portrait closes the activity; mono mode skips the check.
    if(bCheckOrientation && msR.isOrientationPortrait()){
      this.finish();
    }
  }

  /**
   * Also reached from a double shake; it moves forward one model and vibrates.
   */
  @Override
  public void onCardboardTrigger() {
    incrementModel();
    doVibration();
  }

  private void doVibration() {
    // Vibrate for 50 milliseconds.
    mVibrator.vibrate(50);
  }

  /**
   * With openSD the name is a file path and the stream is returned only if the file exists, is
   * readable and opens; otherwise it is an asset name. Failures give null, and the caller owns and
   * closes the stream.
   */
  public InputStream getInputStream(String filename, boolean openSD) {
    InputStream input = null;
    if (openSD) {
      File f = new File(filename);
      if (f.exists() && f.canRead()) {
        try {
          input = new FileInputStream(f);
          return input;
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }
    } else {
      try {
        input = getResources().getAssets().open(filename);
        return input;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public float[] getRotationMatrix() {
    return rotationListener.getRotationMatrix();
  }

  /**
   * Every event goes to the fling and multi-tap detectors. A zoom in progress or a pan in progress
   * turns rotation off for that event. When panning is enabled, rotation uses the pan listener's
   * last touch point instead of the raw event. Returns true so the view gets the whole gesture.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean rotation = enableRotation;

    float tx = event.getX();
    float ty = event.getY();

    mDetectorNextModel.onTouchEvent(event);

    fitListener.onTouch(v, event);

    if(enableZoom) {
      mScaleDetector.onTouchEvent(event);
      //only one listening to touch-events...
      //if one scale is used, disable everything else
      if(rotation && !mScaleDetector.isInProgress()) {
        rotation = true;
      } else {
        rotation = false;
      }
    }

    if(enablePan) {
      panningListener.onTouch(v, event);
      tx = panningListener.getLastTouchX();
      ty = panningListener.getLastTouchY();
      if(rotation && !panningListener.isPanning()) {
        rotation = true;
      } else {
        rotation = false;
      }
    }

    if(rotation) {
      // When rotation resumes after zoom or pan, the listener is told to take a new start
      // position.
      if(!lastRotation) {
        rotationListener.forceNewPos();
      }
      rotationListener.setLastTouchX(tx);
      rotationListener.setLastTouchY(ty);
      rotationListener.onTouch(v, event);
    }

    lastRotation = rotation;

    if(fitListener.isDetected()) {
      fit(false);
    }
    return true;
  }

  /**
   * Resets zoom and pan; rotation is reset only for a model switch, not for a multi-tap fit.
   */
  public void fit(boolean fitRotation) {
    scaleListener.fit();
    panningListener.reset();
    if(fitRotation) {
      rotationListener.reset();
    }
  }

  public float getScreenDensity() {
    return density;
  }

  /**
   * Treats a fast horizontal fling as a model switch and ignores vertical speed.
   */
  class NextModelGestureListener extends GestureDetector.SimpleOnGestureListener {

    private float maxDeviceFlingVelocity = 100f;

    public NextModelGestureListener(float maxFlingVelocity) {
      this.maxDeviceFlingVelocity = maxFlingVelocity;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {
      // Speed is a fraction of the device maximum: with a maximum of 8000, 6000 gives 0.75 and
      // goes back one model, and -6000 goes forward one.
      float percentX = velocityX / maxDeviceFlingVelocity;
      if(percentX > 0.65) {
        decrementModel();
        doVibration();
      } else if(percentX < -0.65) {
        incrementModel();
        doVibration();
      }

      return true;
    }
  }
}
