/*
 * Lists downloadable simulation models, fetched as a JSON array from a configured server, and lets
 * the user download one by tapping it. onCreate builds the zip, image and JSON URLs from one base
 * string. ProgressTaskJson then loads the list in the background and, on success, fills modelList,
 * rebuilds the adapter and starts one DownloadImageTask per entry to cache thumbnails in
 * ActionSafe.mapImgUrl2Bitmap. A tap runs checkDownload, which may ask to overwrite an existing
 * model folder; downloadFile then asks for confirmation, and addDownload queues the request with
 * the system DownloadManager and records the download ID in ActionSafe.mapDownloadID2Model.
 * updateList takes a finished download's ID and refreshes the list.
 */
package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.ActivityDesigner;
import de.norrenor.cardboard.utils.FileDirHelper;
import de.norrenor.cardboard.utils.JSONparser;
import de.norrenor.cardboard.utils.MsBoadcastReceiver;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelDownloadActivity extends MsListActivity implements AdapterView.OnItemClickListener{    
	
	private ListView listview;
	private ModelDownloadAdapter adapter;
	
	private BroadcastReceiver rec;
	
	/**
	 * Backing list of the adapter; every adapter created in setAdapter is built on this same list
	 * object.
	 */
	private ArrayList<ModelDownload> modelList = new ArrayList<ModelDownload>();
	/**
	 * Full URLs built in onCreate by appending resource strings to urlMain; urlzip and urlimg are
	 * prefixed to each model's relative zip and image paths.
	 */
	private String urlzip;
	private String urlimg;
	private String urlJson;
	
	/**
	 * Preferences file and key that record whether the download instructions have already been
	 * shown.
	 */
	private final String SHOW_DOWNLOAD_INFO_NAME = "SHOW_DOWNLOAD_INFO_NAME";
	private final String SHOW_DOWNLOAD_INFO_KEY = "SHOW_DOWNLOAD_INFO_KEY";
	
	/**
	 * Set while this screen's fetch runs, so it is not started twice. It is cleared only in
	 * onPostExecute.
	 */
	private boolean runningJSON = false;
	private String urlMain;
	
	/**
	 * Android creates activities through a public no-argument constructor.
	 */
	public ModelDownloadActivity(){}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadlist);
        ActivityDesigner.hideStatusBar(this);        
        
        urlMain = getString(R.string.ms_url);
        urlzip = urlMain+getString(R.string.ms_url_zip);
        urlimg = urlMain+getString(R.string.ms_url_img);
        urlJson = urlMain+getString(R.string.ms_url_json);
        
        
	      ActionBar actionBar = getActionBar();
	      actionBar.setDisplayHomeAsUpEnabled(true);
	      actionBar.setTitle("  "+getString(R.string.download_title));
        
        listview = (ListView)findViewById(R.id.listDownloadable);	
        // Single choice mode lets the adapter mark the tapped row as the one selection.
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setItemsCanFocus(false);

        // Starts the background list load as soon as the list view exists, since setAdapter needs
        // listview.
        grabJSONdata();
        
        // show the instructions only on the first start
        SharedPreferences settings = getSharedPreferences(SHOW_DOWNLOAD_INFO_NAME, MODE_PRIVATE);
        boolean showInfo = settings.getBoolean(SHOW_DOWNLOAD_INFO_KEY, true);
        
        if(showInfo){
        	// The flag is written before the instructions open, so they appear only while the key
        	// is absent from the preferences.
        	settings.edit().putBoolean(SHOW_DOWNLOAD_INFO_KEY, false).commit();
        	startActivity(getInstuctionIntent()); 
        }
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_model_download, menu);
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Lets the user reopen the same instruction image on demand.
	        case R.id.action_instr:
	        	startActivity(getInstuctionIntent()); 
	        	
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so
        // download-complete broadcasts are only handled while this screen is in front.
        rec = new MsBoadcastReceiver(this);
        registerReceiver(rec, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));	
        // Rebuilds the adapter on the current modelList whenever the screen returns.
        setAdapter();
	}
	
    @Override
    public void onPause() {
    	super.onPause();
        unregisterReceiver(rec);
    }
    
    private Intent getInstuctionIntent(){
    	Bundle b = new Bundle();
    	// Stores the instruction drawable under the same key InstructionActivity reads back.
    	b.putInt(getString(R.string.ms_set_instr), R.drawable.downloadinstr);
    	
    	Intent intent = new Intent(this, InstructionActivity.class);
    	intent.putExtras(b);
    	return intent;
    }
    
    private void grabJSONdata(){
    	if (!runningJSON) {
    		runningJSON = true;
	    	// A fresh task is created per call because an AsyncTask instance can be executed only
	    	// once.
	    	ProgressTaskJson download = new ProgressTaskJson(this);
	    	download.execute();
    	}    	
    }
    
    /**
     * Return the live adapter and list, not copies, so outside changes show up in this screen.
     */
    public ArrayAdapter<ModelDownload> getListAdapter(){
    	return adapter;
    }
    public ArrayList<ModelDownload> getModelList(){
    	return modelList;
    }
    
    /**
     * Loads the model list off the UI thread while a progress dialog is shown; failure is reported
     * by a dialog that closes the activity.
     */
    private class ProgressTaskJson extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private boolean bCouldLoad = false;
        private Activity activity;
        /**
         * Filled on the background thread and moved into modelList only in onPostExecute.
         */
        private ArrayList<ModelDownload> loaded = new ArrayList<ModelDownload>();
     
        public ProgressTaskJson(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
        }
     
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.download_json));
            this.dialog.show();
            
            // Runs on the UI thread before the load, so repeated loads do not duplicate entries.
            modelList.clear();
            
            bCouldLoad = false;
        }

        @Override
        protected Boolean doInBackground(final String... args) {
        	// A null result leaves bCouldLoad false. So does a JSONException, which may leave
        	// loaded partly filled; the shown list takes it only on success, on the UI thread.
        	// Entries that getModelFromJSONObj turns into null are skipped. The return value is
        	// always null, so success is read from bCouldLoad.
        	JSONArray json = JSONparser.getJSONFromUrl(urlJson);
        	
        	if (json != null){
        		try {
	                for (int i = 0; i < json.length(); i++) {
	                    JSONObject c = json.getJSONObject(i);

	                    ModelDownload model = JSONparser.getModelFromJSONObj(c);
	                    
	                    if(model != null){
							// Turns the relative paths from the JSON into full URLs; each load
							// parses new objects, so the prefix is added once per object.
							model.setUrl(urlzip+model.getUrl());
							model.setImgUrl(urlimg+model.getImgUrl());
							loaded.add(model);
	                    }
	                }
	                // Reached only when every entry was read without a JSONException.
	                bCouldLoad = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}	
        	}
        	
			return null;
        }
     
        protected void onPostExecute(final Boolean success) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }         

            String message = getString(R.string.download_fail);
            
            if(!bCouldLoad){
	            // The failure dialog cannot be cancelled, and its OK button finishes the activity,
	            // so the user leaves instead of seeing an empty list.
	            new AlertDialog.Builder(activity)
	            	.setTitle(getString(R.string.download_connect))
		            .setCancelable(false)		
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		            		finish();
		            	}
		            })
		            .setMessage(message)
		            .show();		
            } else {
	    		// modelList was cleared in onPreExecute, so after this it holds exactly the models
	    		// of this load.
	    		modelList.addAll(loaded);
	    		setAdapter();
	    		
	    		// One image task per model; each one caches its bitmap and refreshes the adapter
	    		// on its own, so thumbnails appear as they arrive.
	    		for (ModelDownload md : modelList) {
	    			new DownloadImageTask(md).execute(md.getImgUrl());
	    		}
            }
            
            // Cleared after both branches, so a later grabJSONdata call can start a new load.
            runningJSON = false; 
         
        }
    }
    
    /**
     * Builds a request for the model's zip but only queues it if the user confirms; answering no
     * drops the request.
     */
    private void downloadFile(final ModelDownload model){
    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.getUrl()));
        request.setDescription("loading Acme simulation model");
        request.setTitle(model.getName());

        request.allowScanningByMediaScanner();

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Kept out of the system downloads list, while the notification still shows progress.
        request.setVisibleInDownloadsUi(false);
        File cardboardTempDir = FileDirHelper.getDirTemporary(this);
        // Makes sure the temp directory exists before it becomes the download destination.
        cardboardTempDir.mkdirs();
        String ending = ".zip";
        // The zip goes into the temp directory, where the download receiver unpacks it. Example:
        // folder name "gear" gives "gear.zip" in that folder.
        request.setDestinationUri(Uri.fromFile(new File(cardboardTempDir, model.getFolderName()+ending)));
        
        // Example: a model named Gear gives "Start downloading - Gear (" followed by its size
        // string and ") ? ".
        String message = "Start downloading - "+model.getName()+
        		" ("+model.getSizeMBString()+") ? ";
        
        // Anonymous listeners can only capture final locals, hence this final copy.
        final DownloadManager.Request requestFin = request;
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(ModelDownloadActivity.this);

		alert.setTitle(getString(R.string.download_title))
			    .setMessage(message)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            addDownload(requestFin, model);
			        }
			     })
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        }
			     })
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show(); 
    }
    
    /**
     * Null models are ignored. If a folder named after the model already exists in the simulations
     * directory, the user must agree to delete it first; otherwise downloadFile runs at once.
     */
    private void checkDownload(final ModelDownload model){
    	if (model != null){
	    	final File cardboardDir = FileDirHelper.getDirSimulations(this);
	    	final File checkExist = new File(cardboardDir.getAbsolutePath()+File.separator+model.getFolderName());
	    	
	    	if(checkExist.exists()){
		    	String message = getString(R.string.download_overwrite_message);
		    	
				AlertDialog.Builder alert = new AlertDialog.Builder(ModelDownloadActivity.this);

				alert.setTitle(getString(R.string.download_overwrite_title))
					    .setMessage(message)
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	// The old folder is deleted here, before the download itself is
					        	// confirmed, so saying no in the next dialog still leaves it
					        	// removed.
					        	FileDirHelper.deleteRecursive(checkExist);
					        	downloadFile(model);
					        }
					     })
					    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        }
					     })
					     .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();        
	    	} else {
	    		downloadFile(model);
	    	}
    	}
    }

    private void addDownload(DownloadManager.Request request, ModelDownload md){
	    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	    // enqueue returns the ID that the completion broadcast later carries.
	    long id = manager.enqueue(request);
	    
	    // The ID-to-model mapping is recorded only while an adapter exists; updateList needs it to
	    // find which model finished.
	    if (adapter != null){
	    	adapter.notifyDataSetChanged();
	    	ActionSafe.mapDownloadID2Model.put(id, md);
	    }
	}
    
	/**
	 * Marks the tapped row selected, then starts the overwrite check and confirmation dialogs for
	 * that row's model.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleSelection(position);
		checkDownload(adapter.getItem(position));
	}	
	
    /**
     * Fetches one thumbnail over the network; any exception leaves the result null, so nothing is
     * cached and the list is not refreshed.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	
    	ModelDownload md; 
    	
        public DownloadImageTask(ModelDownload md) {  
        	this.md = md;
        }  
    	
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap image = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                image = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                   
            }
            return image;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null){ 

            	// Keyed by the full image URL built during the JSON load.
            	ActionSafe.mapImgUrl2Bitmap.put(md.getImgUrl(), result);
            	
            	if (adapter != null){
            		adapter.notifyDataSetChanged();
            	}            	
            }
        }
    } 
    
	/**
	 * A known ID moves its model to the end of the list and refreshes it; the mapping is removed
	 * either way, so a repeated call with the same ID changes nothing.
	 */
	public void updateList(long downloadId) {
		ModelDownload md = ActionSafe.mapDownloadID2Model.get(downloadId);
		if (md != null) {
			updateModelList(md);
		}
		ActionSafe.mapDownloadID2Model.remove(downloadId);		
	}
	
	public void updateModelList(ModelDownload mdChanged){
		if (mdChanged != null){
			// Remove then add moves the model to the end; ArrayList.remove matches by equals, and
			// a model not yet in the list is simply appended.
			modelList.remove(mdChanged);
			modelList.add(mdChanged);
		}

		// refill the adapter from a copy of the list on the UI thread
        final Runnable r = new Runnable() {
            public void run() {
        		// The copy is needed because the adapter wraps modelList itself, so
        		// adapter.clear() also empties modelList; addAll then refills both from the copy.
        		ArrayList<ModelDownload> newList = new ArrayList<ModelDownload>(modelList);
            	adapter.clear();
            	adapter.addAll(newList);
        		adapter.notifyDataSetChanged();
            }
        };

    	// runOnUiThread runs the refill at once on the UI thread or posts it there, so this method
    	// may be called from any thread.
    	runOnUiThread(r);
		
	}
	/**
	 * Creates a new adapter on the live modelList each time and attaches it again along with the
	 * click listener; it is called from onResume and after a successful load.
	 */
	public void setAdapter(){
		adapter = new ModelDownloadAdapter(this,
                R.layout.downloaditem,
                modelList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}
}
