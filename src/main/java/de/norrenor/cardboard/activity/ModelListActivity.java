/*
 * Lists the models that can be viewed, namely folders found in the simulations directory plus two
 * built-in entries, and launches the viewer for them. The list is rebuilt on a ModelLoaderThread
 * on resume, on menu creation and in updateList, and the adapter is refilled on the UI thread.
 * Tapping a row opens a display-mode choice for it, while a shake or the Cardboard magnet trigger
 * opens the Cardboard view directly at the last chosen position. Long-pressing a deletable row
 * starts an action mode that collects rows and deletes their folders. The shake listener, magnet
 * sensor and download receiver are registered in onResume and released in onPause.
 */
package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.ActivityDesigner;
import de.norrenor.cardboard.utils.FileDirHelper;
import de.norrenor.cardboard.utils.JSONparser;
import de.norrenor.cardboard.utils.MsBoadcastReceiver;
import de.norrenor.cardboard.utils.ShakeDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *	Springboard to select a model to render in the Cardboard view<br>
 *  - Gets model from sdcard <br>
 *  - Features: DELETE models ActionBar, switch to model download dialog
 *  
 */
public class ModelListActivity extends MsListActivity implements AdapterView.OnItemClickListener, MagnetSensor.OnCardboardTriggerListener {

	/**
	 * Preferences file name and key for a flag that records whether the instructions have already
	 * been shown once.
	 */
	private final String SHOW_SELECT_INFO_NAME 				= "SHOW_SELECT_INFO_NAME";
	private final String SHOW_SELECT_INFO_KEY 				= "SHOW_SELECT_INFO_KEY";

	private ModelListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.models);
		
		ActivityDesigner.hideStatusBar(this);
		
		// Must run before any list load, because getInAppModels reads these two bitmaps from the
		// cache and would otherwise pass null images.
		fillBitmapCache();
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("  "+getString(R.string.model_title));
		
		listview = (ListView)findViewById(R.id.listview);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setItemsCanFocus(false);
		listview.setOnItemClickListener(this);
		
		listview.setLongClickable(true);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			  @Override
			  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			    onListItemSelect(position);
			    return true;
			  }
		});
		
		adapter = new ModelListAdapter(this, R.layout.modelitem, new ArrayList<ModelInfo>());
		
		listview.setAdapter(adapter);
		
		// UI Sensors init
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    mShakeDetector = new ShakeDetector();
	    
	    mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
		
			@Override
			public void onShake(int count) {
				
				// Passing false skips the selection check and opens the Cardboard view at
				// lastSelectedPos.
				startMsViewSelection(false);
			}
		});

	    // Cardboard sensors init
	    mMagnetSensor = new MagnetSensor(this);
	    mMagnetSensor.setOnCardboardTriggerListener(this);
		
	    // Select info dialog; Only first time. 
	    SharedPreferences settings = getSharedPreferences(SHOW_SELECT_INFO_NAME, MODE_PRIVATE);

	    // The default of true makes the very first launch show the instructions. The flag is
	    // written as false before starting that activity, so they appear only once.
	    if (settings.getBoolean(SHOW_SELECT_INFO_KEY, true)) {

	    	// set "run" to false for next time
	        settings.edit().putBoolean(SHOW_SELECT_INFO_KEY, false).commit();
			
			startActivity(getInstuctionIntent());
	    }
	    
	}

	private void fillBitmapCache() {
		
		// Each bitmap is decoded only when missing. The cache lives in ActionSafe, so it outlives
		// this activity instance.
		if ( ActionSafe.bitmapCache.get(R.drawable.elefants_simulation)==null ) {
			
			ActionSafe.bitmapCache.put(R.drawable.elefants_simulation, BitmapFactory.decodeResource(getResources(), R.drawable.elefants_simulation));
		}
		if ( ActionSafe.bitmapCache.get(R.drawable.logo_simulation)==null ) {
			
			ActionSafe.bitmapCache.put(R.drawable.logo_simulation, BitmapFactory.decodeResource(getResources(), R.drawable.logo_simulation));
			
		}
		
	}

	@Override
	public void onCardboardTrigger() {

		// A 50 ms vibration confirms the magnet trigger before the viewer opens.
		mVibrator.vibrate(50);
		
		startMsViewSelection(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	    // A new receiver is made on each resume and unregistered in onPause, so every registration
	    // has a matching removal.
	    rec = new MsBoadcastReceiver(this);
	    registerReceiver(rec, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    
	    mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	    mMagnetSensor.start();

		// The list is reloaded on every resume, so model folders added or deleted while away are
		// picked up.
		initModelList();

	}
	
	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(rec);
		
	    mSensorManager.unregisterListener(mShakeDetector);
		mMagnetSensor.stop();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_model_select, menu);

		// Also loads the list, so on first start it is loaded both here and in onResume.
		initModelList();
		
		return super.onCreateOptionsMenu(menu);

	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
		
		case R.id.action_model_select_get:
			
			Intent intent = new Intent(this, ModelDownloadActivity.class);
			startActivity(intent);
			
			return true;
			
		case R.id.action_instr:
			
			intent = getInstuctionIntent();
			startActivity(intent);

			return true;
			
		}
        
		return super.onOptionsItemSelected(item);

    }

	private Intent getInstuctionIntent() {
		
		Bundle bundle = new Bundle();
		
		// The key comes from a string resource and the value is the drawable id of the instruction
		// image to show.
		bundle.putInt(getString(R.string.ms_set_instr), R.drawable.selectinstr);
		
		Intent intent = new Intent(this, InstructionActivity.class);
		intent.putExtras(bundle);
		
		return intent;
	}
	
	private void startMsViewSelection(boolean askForDisplayMode) {

		// A tap passes true and continues only if a row is selected for view. Shake and magnet
		// pass false and always continue.
		if (!askForDisplayMode || adapter.getSelectedCountForView() != 0) { // if a model is selected or triggered without a selection

			// Any nonzero SAVE_GL_ERROR shows the error dialog instead of launching a viewer.
			if (ActionSafe.SAVE_GL_ERROR == 0) {

				// Paths are taken from every row in list order, so the index in this array matches
				// the adapter position passed along with it.
				String[] paths = new String[adapter.getCount()];
				for (int i = 0; i < adapter.getCount(); i++) { // gather all model paths
					
					paths[i] = adapter.getItem(i).getFolderName();
				}

				SparseBooleanArray ids = adapter.getSelectedIdsForView();
				
				// set new position if at least one selection has been done
				if (ids.size() > 0) {
					
					// keyAt(0) is the lowest selected position. Because lastSelectedPos is static,
					// later shake or magnet triggers reopen this model; e.g. tapping row 3 sets it
					// to 3, and a later shake opens the viewer at position 3.
					lastSelectedPos = ids.keyAt(0);
				}
				
				Bundle bundle = new Bundle();
				
				if (!askForDisplayMode) {
					
					Intent intent = new Intent(this, MsCardboardActivity.class);

					bundle.putStringArray(getString(R.string.ms_selected_paths), paths);
					bundle.putInt(getString(R.string.ms_selected_position), lastSelectedPos);
					// VR mode is requested only when the last display mode was VRcardboard.
					bundle.putBoolean(getString(R.string.ms_bool_isvrmode), ActionSafe.lastDisplayMode == ActionSafe.DisplayMode.VRcardboard);
					
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					// The selection activity receives the paths under a different key than the
					// Cardboard activity.
					bundle.putStringArray(getString(R.string.ms_selected_paths_2), paths);
					bundle.putInt(getString(R.string.ms_selected_position), lastSelectedPos);
					
					Intent intent = new Intent(this, MsViewSelectionActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			} else {
				
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error_message_1))
				.setMessage(getString(R.string.error_message_2))
				.setPositiveButton(getString(R.string.ok), null)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}	

		}
		
	}
	
	private void initModelList() {
		
		new ModelLoaderThread(adapter).start();
		
	}

	@Override
	public void updateList(long downloadId) {

		initModelList();
	}
	
	private List<ModelInfo> getInAppModels() {
		
		List<ModelInfo> list = new ArrayList<>();
		
		String[] inApp = new String[]{ getString(R.string.model_elefants), getString(R.string.model_magmalogo) };
		String[] inAppSub = new String[]{ getString(R.string.model_elefants_sub1), getString(R.string.model_magmalogo_sub1) };
		int[] bitKey = new int[]{ R.drawable.elefants_simulation, R.drawable.logo_simulation };
		
		
		for (int i=0; i<inApp.length; i++) {
			
			// Built-in entries are created as not deletable, which makes onListItemSelect ignore
			// them.
			ModelInfo info = new ModelInfo( inApp[i], inAppSub[i], "", ActionSafe.bitmapCache.get(bitKey[i]), false, 1, "");
			
			list.add(info);
		}
		
		return list;
	}

	public List<ModelInfo> getAllModels() {
		
		// SD-card models come first and the built-in ones are appended, so built-in entries are
		// always at the end of the list.
		List<ModelInfo> all = getSDcardModels();
		
		all.addAll(getInAppModels());
		
		return all;
	
	}
	
	public List<ModelInfo> getSDcardModels() {
		
	    List<ModelInfo> elements = new ArrayList<ModelInfo>();
	    
	    File mypath = FileDirHelper.getDirSimulations(this);
	    
	    // A missing, non-directory or unreadable simulations directory yields an empty list rather
	    // than an error.
	    if ( !(mypath.exists() && mypath.isDirectory() && mypath.canRead()) ) {
	    	
	    	return elements;
	    }
	    
	    File[] files = mypath.listFiles();
	    
	    for (File file : files){
	    	
	    	if (file.isDirectory()) {
	    		    		
	    		String[] sFiles = file.list();	
	    		
	    		Bitmap bitImage = null;
	    		ModelDownload model = null;
	    		
	    		for (int i=0;i<sFiles.length;i++) {

	    			// The first file that listFiles returns from the "img" subfolder becomes the
	    			// thumbnail; listFiles guarantees no order. Once a JSON file parses, later
	    			// JSON names are skipped, and a file that fails to parse lets the next one be
	    			// tried.
	    			if (sFiles[i].equals("img")) {
		
	    				File[] imforder = (new File(file.getAbsolutePath()+File.separator+sFiles[i])).listFiles();
	    				
	    				if( imforder.length > 0 )
	    				{    					
	    					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    			        
	    			        bitImage = BitmapFactory.decodeFile(imforder[0].getAbsolutePath(), bmOptions);
	    				}
	    			
	    			} else if (model == null && sFiles[i].contains(".json")) {

	    				model = JSONparser.getSingleModelFromFile(file.getAbsolutePath()+File.separator+sFiles[i]);
	    			}
	    			
	    		}
	    		
	    		// a model from the first JSON that parses, with any image of its "img" folder
	    		if (model != null) {
	    			
		      	    // SD-card models are marked deletable and carry their folder's absolute path.
		      	    ModelInfo modelInfo = new ModelInfo( model.getName(), model.getSubname1(), model.getSubname2(), bitImage, true, model.getSizemodel(), file.getAbsolutePath() );
	    			elements.add(modelInfo);	
	    		}
	    	}
	    }
	  
    	return elements;
     
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	// Outside action mode a tap marks the row for view, opens the selection and clears the
    	// mark right away so it does not linger. In action mode a tap changes the delete selection
    	// instead.
    	if(mActionMode == null) {
     	// start the view dialog
	    	adapter.selectForView(position);
			startMsViewSelection(true);
			adapter.clearSelectionForView();
    	} else {
    		onListItemSelect(position);
    	}
    	
	}
	
	private void onListItemSelect(int position) {
	// select the model to delete
		
		if( adapter.getItem(position).isDeleteable() ) {
			adapter.selectForDelete(position);
		} else {
			return;
		}
		
        boolean hasCheckedItems = adapter.getSelectedCountForDelete() > 0 ? true : false;
        
        // When the action mode is first started, other delete marks are cleared and only this row
        // is marked, so the mode opens with exactly one row selected.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
        	adapter.clearSelectionForDelete();
        	adapter.selectForDelete(position);
            mActionMode = startActionMode(new ActionModeCallback());
        }
        else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
        	// The title is refreshed after every change, e.g. "2 selected to delete".
        	mActionMode.setTitle(String.valueOf(adapter.getSelectedCountForDelete()) + " selected to delete");
        }

	}

	private void deleteModel(ModelInfo modelinfo) {
		
		// delete the model's folder
		
	    File mypath = FileDirHelper.getDirSimulations(this);
	    
	    if ( !(mypath.exists() && mypath.isDirectory() && mypath.canRead()) ) {
	    	
	    	return;
	    }
	    
	    File[] files = mypath.listFiles();
	    
        
	    // Only entries whose name equals the model's folder name are deleted, each recursively.
	    for (File file : files){

	    	if ( file.getName().equals( modelinfo.getFolderName() ) ) {
	    		
	    		FileDirHelper.deleteRecursive(file);
	    	}
	    }
		
	}
	
	private class ActionModeCallback implements ActionMode.Callback {

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // inflate contextual menu
	        mode.getMenuInflater().inflate(R.menu.context_menu_model, menu);
	        return true;
	    }


	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // Returning false tells the framework the menu was not changed.
	        return false;
	    }


	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	        case R.id.context_menu_delete:
	            // get selected items and delete it
	            // note: as you delete items the position of items changes so you delete first the items at the end
	            SparseBooleanArray selected = adapter.getSelectedIdsForDelete();
	            // SparseBooleanArray keeps its keys in ascending order, so walking from the last
	            // index removes the highest positions first and keeps the lower positions pointing
	            // at the same rows. Each row is removed from the adapter before its folder is
	            // deleted.
	            for (int i = (selected.size() - 1); i >= 0; i--) {
	                if (selected.valueAt(i)) {
	                    ModelInfo selectedItem = adapter.getItem(selected.keyAt(i));
	                    adapter.remove(selectedItem);
						deleteModel(selectedItem);                   
	                }
	            }
	            // close action mode
	            mode.finish();
	            return true;
	        default:
	            return false;
	        }
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	        // Both selections are cleared and mActionMode is reset to null, which onItemClick and
	        // onListItemSelect rely on to know that no action mode is running.
	        adapter.clearSelectionForDelete();
	        adapter.clearSelectionForView();
	        mActionMode = null;
	    }
	}
	
	private class ModelLoaderThread extends Thread {
		private ModelListAdapter adapter;
		
		public ModelLoaderThread(ModelListAdapter adapter) {
			
			this.adapter = adapter;
		}

        @Override
        public void run() {

            // Listing folders and decoding bitmaps run on this background thread. The adapter is
            // touched only inside runOnUiThread.
            final List<ModelInfo> models = getAllModels();		

            // update list in ui thread
            runOnUiThread(new Runnable() {
            	  @Override
            	  public void run() {
      	            // Clear followed by addAll replaces the whole contents with the fresh scan.
      	            adapter.clear();
      	            
      	            adapter.addAll(models);
            	  }
            });
        }
     }
	
	private Vibrator mVibrator;
	
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private ShakeDetector mShakeDetector;
	/**
	 * Static, so the last chosen position is shared across instances of this activity for the life
	 * of the process.
	 */
	private static int lastSelectedPos = 0;	

	private ActionMode mActionMode;
	
	private ActionBar actionBar;
	
	private BroadcastReceiver rec;
	private MagnetSensor mMagnetSensor;
	private ListView listview;

}
