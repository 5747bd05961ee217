/*
 * Shows the simulation models found on the device as a list and starts a viewer for the one
 * picked. Each start builds the list view, shake and magnet detectors, and progress dialog; unless
 * the instruction screen was just opened, a background task then moves any model folders from the
 * external cardboard folder into the private simulation directory. Each resume registers the
 * detectors and starts ModelLoaderThread, which scans the private directory plus one built-in
 * model off the UI thread and refills the adapter on it. A tap opens the view-selection screen, a
 * double shake or the magnet trigger starts the viewer directly, and a long press on a deletable
 * entry opens an action mode that deletes model folders.
 */
package de.norrenor.cardboard.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.activity.InstructionActivity;
import de.norrenor.cardboard.activity.MainMsActivity;
import de.norrenor.cardboard.activity.ModelListAdapter;
import de.norrenor.cardboard.activity.MsViewSelectionActivity;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;
import de.norrenor.cardboard.utils.JSONparser;
import de.norrenor.cardboard.utils.ShakeDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for model chooser
 * 
 */
public class ModelListFrag extends MsListFragment
      implements
        AdapterView.OnItemClickListener,
        MagnetSensor.OnCardboardTriggerListener {

   /* IPageFragmentSwitchListener */
   static IPageFragmentSwitchListener firstPageListener;
   /**
    * Non-null only while the delete action mode is open; onItemClick reads it to choose between
    * opening a model and toggling its delete mark, and onDestroyActionMode sets it back to null.
    */
   private ActionMode mActionMode;
   private ModelListAdapter adapter;
   private ListView listview;
   /**
    * Static, so it outlives this instance; it holds the first selected position from the last
    * start and is reused when a shake or magnet trigger starts the viewer with nothing selected.
    */
   private static int lastSelectedPos = 0;
   /**
    * Built in initControls and shown, updated and dismissed by CopySimulationTask through
    * runOnUiThread.
    */
   private ProgressDialog pDialog;
   private Vibrator mVibrator;
   private MagnetSensor mMagnetSensor;
   private SensorManager mSensorManager;
   private Sensor mAccelerometer;
   private ShakeDetector mShakeDetector;
   /**
    * Preference file name and key for the first-run flag; the key reads as true until initControls
    * stores false.
    */
   private final String SHOW_SELECT_INFO_NAME = "SHOW_SELECT_INFO_NAME";
   private final String SHOW_SELECT_INFO_KEY = "SHOW_SELECT_INFO_KEY";
   /**
    * Set by initControls; when true, onStart skips the copy task, so the copy runs on a later
    * start instead.
    */
   private boolean showInstr=false;

   public ModelListFrag() {

   }

   /**
    * The listener goes into a static field shared by all instances, and the no-argument
    * constructor leaves it as it is; the model-get menu item calls it.
    */
   public ModelListFrag(IPageFragmentSwitchListener listener) {
      firstPageListener = listener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.models, container, false);
      return v;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Must run before the copy check because the task uses pDialog and its completion calls
      // initModelList, which needs the adapter.
      initControls();
      // check if there is models to convert and convert
      if(!showInstr && hasSDcardModels(getString(R.string.folder_cardboard), false)) {
         // Runs only when some subfolder of the external cardboard folder holds a file whose name
         // contains ".json".
         new CopySimulationTask().execute();
      }
   }

   /**
    * Runs on every start and replaces the adapter, detectors and dialog, so the list stays empty
    * until initModelList in onResume fills it.
    */
   private void initControls() {
      fillBitmapCache();
      listview = (ListView) getView().findViewById(R.id.listview);
      listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      listview.setItemsCanFocus(false);
      listview.setOnItemClickListener(this);
      listview.setLongClickable(true);
      listview.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
               @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                  // Returning true consumes the long press, so onItemClick is not also called for
                  // the same touch.
                  onListItemSelect(position);
                  return true;
               }
            }
      );
      adapter = new ModelListAdapter(getActivity(), R.layout.modelitem, new ArrayList<ModelInfo>());
      listview.setAdapter(adapter);
      // shake and touch detector
      mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
      mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
      mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      mShakeDetector = new ShakeDetector();
      mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
         @Override
         public void onShake(int count) {
            // Starts only from the second reported shake, and only while MainMsActivity shows this
            // fragment, because the listener stays registered while other pages are shown.
            if(count >= 2) {
               FragmentActivity activity = getActivity();
               if(activity != null && activity instanceof MainMsActivity) {
                  MainMsActivity mmsActivity = (MainMsActivity) activity;
                  Fragment frag = mmsActivity.getCurrentFragment();
                  if(frag instanceof ModelListFrag) {
                     // false means no display-mode dialog: the viewer starts in the last used
                     // mode.
                     startMsViewSelection(false);
                  }
               }
            }
         }
      });
      mMagnetSensor = new MagnetSensor(getActivity());
      mMagnetSensor.setOnCardboardTriggerListener(this);
      // Conversion progress dialog
      pDialog = new ProgressDialog(getActivity());
      pDialog.setTitle("MAGMA simulation data");
      pDialog.setMessage("Converting data ...");
      pDialog.setIndeterminate(false);
      pDialog.setCancelable(false);
      pDialog.setCanceledOnTouchOutside(false);
      
      // show instructions fist start
      SharedPreferences settings = getActivity().getSharedPreferences(SHOW_SELECT_INFO_NAME, Context.MODE_PRIVATE);
      // Defaults to true, so only the very first run shows the instructions; false is committed
      // before the activity starts, so they show once.
      boolean showSSI = settings.getBoolean(SHOW_SELECT_INFO_KEY, true);
      if (showSSI) {
         showInstr=true;
         settings.edit().putBoolean(SHOW_SELECT_INFO_KEY, false).commit();
         startActivity(getInstuctionIntent());
      }
      else {
         showInstr=false;
      }
   }

   /**
    * Decodes each drawable only when the shared cache, keyed by resource id, lacks it;
    * getInAppModels takes the logo bitmap from this cache.
    */
   private void fillBitmapCache() {
      if(ActionSafe.bitmapCache.get(R.drawable.elefants_simulation) == null) {
         ActionSafe.bitmapCache.put(R.drawable.elefants_simulation, BitmapFactory.decodeResource(getResources(), R.drawable.elefants_simulation));
      }
      if(ActionSafe.bitmapCache.get(R.drawable.logo_simulation) == null) {
         ActionSafe.bitmapCache.put(R.drawable.logo_simulation, BitmapFactory.decodeResource(getResources(), R.drawable.logo_simulation));
      }
   }

   /**
    * Listener for pressing the Cardboard magnet trigger
    * @see MagnetSensor.OnCardboardTriggerListener
    */
   @Override
   public void onCardboardTrigger() {
      // A 50 ms vibration confirms the trigger before the viewer starts.
      mVibrator.vibrate(50);
      startMsViewSelection(false);
   }

   /**
    * Start listeners
    */
   @Override
   public void onResume() {
      super.onResume();
      getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
      // start listeners
      mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
      mMagnetSensor.start();
      // Rescans on every resume, so folders added or removed while another screen was open show
      // up.
      initModelList();
   }

   /**
    * Pause listeners for performance and battery savings
    */
   @Override
   public void onPause() {
      super.onPause();
      // stop listeners
      mSensorManager.unregisterListener(mShakeDetector);
      mMagnetSensor.stop();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal = true;
      switch(item.getItemId()) {
         // respond to the action bar's Up/Home button
         case android.R.id.home:
            getActivity().onBackPressed();
            break;
         case R.id.action_instr:
            startActivity(getInstuctionIntent());
            break;
         case R.id.action_model_select_get:
            // Relies on the static listener set through the listener constructor.
            firstPageListener.onSwitchToNextFragment();
            break;
         default:
            retVal = super.onOptionsItemSelected(item);
      }
      return retVal;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_model_select, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   private Intent getInstuctionIntent() {
      Bundle bundle = new Bundle();
      // The instruction activity receives the drawable to show under the ms_set_instr key.
      bundle.putInt(getString(R.string.ms_set_instr), R.drawable.selectinstr);
      Intent intent = new Intent(getActivity(), InstructionActivity.class);
      intent.putExtras(bundle);
      return intent;
   }

   /**
    * Start model view selection and display (VR or mobile)
    * @param dlg true to ask for the display mode, false to start directly with the last selected display mode
    */
   private void startMsViewSelection(boolean dlg) {
      // The tap path needs a selected item; the direct path (dlg false) goes on without one and
      // uses lastSelectedPos.
      if(dlg && adapter.getSelectedCountForView() == 0) {
         return;
      }
      // A nonzero saved GL error shows an alert instead of starting any viewer.
      if(ActionSafe.SAVE_GL_ERROR != 0) {
         AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
         alertDialog.setTitle(getString(R.string.error_message_1)).setMessage(getString(R.string.error_message_2))
                    .setPositiveButton(getString(R.string.ok), null).setIcon(android.R.drawable.ic_dialog_alert).create().show();
      }
      else {
         // Every folder name in the list is passed, not just the selected one; the position tells
         // the next screen which to open. Example: three items and a tap on the third give three
         // names and position 2.
         String[] selPaths = new String[adapter.getCount()];
         for(int i=0; i<adapter.getCount(); i++) {
            ModelInfo mi = adapter.getItem(i);
            selPaths[i] = mi.getFolderName();
         }
         SparseBooleanArray selectedItemsPos = adapter.getSelectedIdsForView();
         // SparseBooleanArray keeps keys in ascending order, so keyAt(0) is the lowest selected
         // position; with no selection the previous value is kept.
         if(selectedItemsPos.size()>0) {
            lastSelectedPos = selectedItemsPos.keyAt(0);
         }
         Bundle bundle = new Bundle();
         Intent intent = null;
         if(dlg) {
            bundle.putStringArray(getString(R.string.ms_selected_paths_2), selPaths);
            bundle.putInt(getString(R.string.ms_selected_position), lastSelectedPos);
            intent = new Intent(getActivity(), MsViewSelectionActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
         }
         else {
            // start VR directly
            intent = new Intent(getActivity(), MsCardboardActivity.class);
            bundle.putStringArray(getString(R.string.ms_selected_paths), selPaths);
            bundle.putInt(getString(R.string.ms_selected_position), lastSelectedPos);
            // The VR flag is true only when the last display mode was VRcardboard; any other mode
            // starts the mobile view.
            bundle.putBoolean(getString(R.string.ms_bool_isvrmode), (ActionSafe.lastDisplayMode == ActionSafe.DisplayMode.VRcardboard) ? true : false);
            intent.putExtras(bundle);
            startActivity(intent);
         }
      }
   }

   /**
    * Initial model list loading from model folder
    */
   private void initModelList() {
      // The scan runs on a separate thread because it lists folders, parses JSON and decodes
      // images.
      File privateDir = FileDirHelper.getDirSimulations(getActivity());
      ModelLoaderThread mlt = new ModelLoaderThread(adapter, privateDir.getAbsolutePath());
      mlt.start();
   }

   /**
    * Listener after download model thread finished
    * @see de.norrenor.cardboard.fragment.MsListFragment#updateList(de.norrenor.cardboard.data.ModelDownload)
    */
   public void updateList(ModelDownload md) {
      // The downloaded model is ignored; the whole private folder is rescanned instead.
      initModelList();
   }

   /**
    * Create default models from resources
    * 
    * @return list of default models
    */
   private List<ModelInfo> getInAppModels() {
      // Builds one entry per string in the arrays: not deletable, size 1, empty dir path, with the
      // cached logo bitmap.
      List<ModelInfo> list = new ArrayList<>();
      // the adapter's context: the scan thread may get here after the page is left
      String[] inApp = {adapter.getContext().getString(R.string.model_magmalogo)};
      String[] inAppSub = {adapter.getContext().getString(R.string.model_magmalogo_sub1)};
      int[] bitKey = {R.drawable.logo_simulation};
      for(int i=0; i<inApp.length; i++) {
         list.add(new ModelInfo(inApp[i], inAppSub[i], "", ActionSafe.bitmapCache.get(bitKey[i]), false, 1, ""));
      }
      return list;
   }

   /**
    * Get all available models from model folder and model resources
    * @param modelFolder
    * @param privateFolder
    * @return list of available models on device
    */
   public List<ModelInfo> getAllModels(String modelFolder, boolean privateFolder) {
      // Folder models come first and the built-in model is appended, so it is always the last row.
      List<ModelInfo> models = getSDcardModels(modelFolder, privateFolder);
      models.addAll(getInAppModels());
      return models;
   }
   
   /**
    * With privateFolder true, modelFolder is an absolute path; otherwise it is taken relative to
    * external storage. Returns true at the first name containing ".json" in any direct subfolder,
    * so "a.json.bak" also counts.
    */
   public boolean hasSDcardModels(String modelFolder, boolean privateFolder){
	   boolean hasAnyFiles = false;
	      File sdcard = Environment.getExternalStorageDirectory();
	      if(privateFolder) {
	         sdcard = new File(modelFolder);
	      }
	      if(sdcard.canRead()) {
	         File cardboardDir = new File(sdcard, modelFolder);
	         if(privateFolder) {
	            cardboardDir = sdcard;
	         }
	         if(cardboardDir.exists() && cardboardDir.isDirectory() && cardboardDir.canRead()) {
	            // get all models on sdcard
	            File[] files = cardboardDir.listFiles();
	            for(File file : files) {
	               if(file.isDirectory()) {
                     String[] sFiles = file.list();
                     for(int i=0; i<sFiles.length; i++) {
                        if(sFiles[i].contains(".json")) {
                           return true;
                        }
                     }
	               }
	            }
	         }
	      }
	      // Reached only when no subfolder yields a match.
	      return hasAnyFiles;
	   
   }

   /**
    * Find all models in model folder
    * @param modelFolder
    * @param privateFolder
    * @return all available models
    */
   public static List<ModelInfo> getSDcardModels(String modelFolder, boolean privateFolder) {
      // Resolves the folder the same way as hasSDcardModels: absolute when privateFolder is true,
      // under external storage otherwise.
      File sdcard = Environment.getExternalStorageDirectory();
      if(privateFolder) {
         sdcard = new File(modelFolder);
      }
      List<ModelInfo> elements = new ArrayList<>();
      if(sdcard.canRead()) {
         File cardboardDir = new File(sdcard, modelFolder);
         if(privateFolder) {
            cardboardDir = sdcard;
         }
         if(cardboardDir.exists() && cardboardDir.isDirectory() && cardboardDir.canRead()) {
            // get all models on sdcard
            File[] files = cardboardDir.listFiles();
            // Each subdirectory yields at most one model, from the first JSON file that parses.
            for(File file : files) {
               if(file.isDirectory()) {
                  Bitmap bitImage = null;
                  ModelDownload modelD = null;
                  String[] sFiles = file.list();
                  for(int i=0; i<sFiles.length; i++) {
                     // An "img" subfolder supplies the icon: its first listed file is decoded, and
                     // bitImage stays null when the folder is empty or the file cannot be decoded.
                     if(sFiles[i].equals("img")) {
                        File mdir = new File(file.getAbsolutePath()+File.separator+sFiles[i]);
                        File[] images = mdir.listFiles();
                        // find any image in folder it can be used for icon
                        if(images.length > 0) {
                           BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                           bitImage = BitmapFactory.decodeFile(images[0].getAbsolutePath(), bmOptions);
                        }
                     }
                     else if(modelD == null && sFiles[i].contains(".json")) {
                        // get model element from json-file
                        modelD = JSONparser.getSingleModelFromFile(file.getAbsolutePath()+File.separator+sFiles[i]);
                     }
                  }
                  // finished found sdcard model. Add info to list
                  if(modelD != null) {
                     // Folder models are deletable, and their dir path is the subfolder's absolute
                     // path, which deleteModel and CopySimulationTask rely on.
                     ModelInfo mi = new ModelInfo(modelD.getName(), modelD.getSubname1(), modelD.getSubname2(),
                                                  bitImage, true, modelD.getSizemodel(), file.getAbsolutePath());
                     elements.add(mi);
                  }
               }
            }
         }
      }
      return elements;
   }

   /**
    * Listener for list item click
    * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
    */
   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // Outside action mode the view selection exists only for this call: set, used to start, then
      // cleared. Inside action mode a tap toggles the delete mark.
      if(mActionMode == null) {
         adapter.selectForView(position);
         startMsViewSelection(true);
         adapter.clearSelectionForView();
      }
      else {
         onListItemSelect(position);
      }
   }

   private void onListItemSelect(int position) {
      // Built-in models are not deletable, so long presses and action-mode taps on them do
      // nothing.
      if(adapter.getItem(position).isDeleteable()) {
         adapter.selectForDelete(position);
         boolean hasCheckedItems = adapter.getSelectedCountForDelete() > 0;
         // if hasCheckedItems=true -> mActionMode = null, start action menu
         if(hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode, but deselect first element, because it was already selected one line up
            adapter.clearSelectionForDelete();
            adapter.selectForDelete(position);
            // The callback's onDestroyActionMode resets mActionMode to null when the mode closes.
            mActionMode = getActivity().startActionMode(new ActionModeCallback());
         }
         // if hasCheckedItems=false
         else if(!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
         }
         if(mActionMode != null) {
            // Shows the current count, e.g. "2 selected to delete".
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCountForDelete()) + " selected to delete");
         }

      }
   }

   /**
    * Matches by folder name within the private simulation directory and deletes every entry with
    * that name recursively.
    */
   private void deleteModel(ModelInfo modelinfo) {
      File cardboardDir = FileDirHelper.getDirSimulations(getActivity());
      if(cardboardDir.exists() && cardboardDir.isDirectory() && cardboardDir.canRead()) {
         // get all models
         File[] files = cardboardDir.listFiles();
         for(File file : files) {
            if(file.getName().equals(modelinfo.getFolderName())) {
               FileDirHelper.deleteRecursive(file);
            }
         }
      }
   }

   /**
    * Context menu listener for delete action
    */
   private class ActionModeCallback implements ActionMode.Callback {

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         // inflate contextual menu
         mode.getMenuInflater().inflate(R.menu.context_menu_model, menu);
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         // false tells the framework the menu was not changed.
         return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         boolean retVal = true;
         // find which menu item has been selected
         switch(item.getItemId()) {
            // if delete, then delete all ModelInfo elements
            case R.id.context_menu_delete:
               // get deleteable elements
               SparseBooleanArray selected = adapter.getSelectedIdsForDelete();
               // iterate backwards
               for(int i = (selected.size() - 1); i >= 0; i--) {
                  // Removing an item shifts the positions after it, so going from the highest key
                  // down keeps lower keys valid; with keys 1 and 3, item 3 goes first. Entries
                  // stored as false are skipped.
                  if(selected.valueAt(i)) {
                     ModelInfo selectedItem = adapter.getItem(selected.keyAt(i));
                     // Remove selected items following the ids
                     adapter.remove(selectedItem);
                     deleteModel(selectedItem);
                  }
               }
               // Finishing the mode calls onDestroyActionMode, which clears both selections and
               // mActionMode.
               mode.finish();
               break;
            default:
               retVal = false;
               break;
         }
         return retVal;
      }

      // delete actions to original view
      @Override
      public void onDestroyActionMode(ActionMode mode) {
         adapter.clearSelectionForDelete();
         // The view selection is cleared too, so no mark from the action mode carries over to the
         // next tap.
         adapter.clearSelectionForView();
         mActionMode = null;
      }
   }

   /**
    * Simulations from jet folder copy to internal private app folder
    *
    */
   private class CopySimulationTask extends AsyncTask <String, Void, Boolean> {
      // taken on the UI thread: the copy may go on after the page is left
      private FragmentActivity activity = getActivity();

      @Override
      protected void onPostExecute(Boolean exists) {
         // the page was left while copying
         if(!isAdded()) {
            return;
         }
         // onPostExecute already runs on the UI thread, so runOnUiThread runs the block at once.
         getActivity().runOnUiThread(new Runnable() {
            public void run() {
               // initial model list gets updated after copied data exists
               initModelList();
               // Reached also when no models were copied and the dialog was never shown.
               pDialog.dismiss();
            }
         });
      }

      @Override
      protected Boolean doInBackground(String... params) {
         // Uses the activity captured at construction, since getActivity may return null once the
         // fragment is detached.
         File privateDir = FileDirHelper.getDirSimulations(activity);
         // get all models from jet folder
         List<ModelInfo> models = ModelListFrag.getSDcardModels(activity.getString(R.string.folder_cardboard), false);
         if(!models.isEmpty()) {
            activity.runOnUiThread(new Runnable() {
               public void run() {
                  pDialog.show();
               }
            });
            int total = models.size();
            for(int i=0; i<total; i++) {
               // Percent after each model: with 4 models the steps are 25, 50, 75 and 100; it is
               // final so the runnable can read it.
               final int percent = (int) ((100.0 * (i+1)) / total);
               activity.runOnUiThread(new Runnable() {
                  public void run() {
                     pDialog.setMessage("Converting data ... " + percent + "%");
                  }
               });
               // The dir path is the model folder's absolute path; its name is reused as the
               // target folder name.
               File checkExist = new File(models.get(i).getDirPath());
               String simName = checkExist.getName();
               // if simulation exists in jet folder then move it to private folder
               if(checkExist.exists()) {
                  try {
                     // copy jet folder to private app folder
                     FileDirHelper.copyDir(checkExist, new File(privateDir, simName));
                     // delete old folder from jet
                     FileDirHelper.deleteRecursive(checkExist);
                  }
                  catch(IOException e) {
                     e.printStackTrace();
                     // no partial model: the folder stays in jet for the next start
                     FileDirHelper.deleteRecursive(new File(privateDir, simName));
                  }
               }
            }
         }
         // onPostExecute does not read the result.
         return null;
      }
   }

   /**
    * Thread for load all models
    *
    */
   private class ModelLoaderThread extends Thread {
      /**
       * This field holds the adapter given at start and hides the fragment's adapter field, so the
       * refill goes to the adapter that was current when the scan began.
       */
      private ModelListAdapter adapter;
      private String folder;
      // taken on the UI thread: the scan may end after the page is left
      private FragmentActivity activity = getActivity();

      public ModelLoaderThread(ModelListAdapter adapter, String folder) {
         super();
         this.adapter = adapter;
         this.folder = folder;
      }

      @Override
      public void run() {
         // privateFolder true means folder is taken as an absolute path.
         final List<ModelInfo> models = getAllModels(folder, true);
         activity.runOnUiThread(new Runnable() {
            public void run() {
               // The adapter backs the list view, so its contents are replaced on the UI thread,
               // all at once.
               adapter.clear();
               adapter.addAll(models);
            }
         });
      }
   }
}
