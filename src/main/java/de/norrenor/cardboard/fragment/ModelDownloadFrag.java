/*
 * Lists the models offered by the server and downloads a tapped one. onCreateView builds the base
 * URLs, caches the weight icons and starts ProgressTaskJson. That task fetches and parses the JSON
 * list in the background, turns each model's relative zip and image paths into full URLs, fills
 * the adapter and then starts one DownloadImageTask per model. Each image task stores its bitmap
 * in ActionSafe.mapImgUrl2Bitmap under the full image URL and redraws the list. A tap checks the
 * simulations folder for the model's folder, asks before deleting an existing one, and passes the
 * model and this fragment to DownloadHelper.
 */
package de.norrenor.cardboard.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.activity.InstructionActivity;
import de.norrenor.cardboard.activity.ModelDownloadAdapter;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.DownloadHelper;
import de.norrenor.cardboard.utils.FileDirHelper;
import de.norrenor.cardboard.utils.JSONparser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the model download page: lists the server's models and downloads a tapped one
 * into the simulations folder.
 */
public class ModelDownloadFrag extends MsListFragment implements AdapterView.OnItemClickListener {

   /* IPageFragmentSwitchListener, shared like ModelListFrag's */
   static IPageFragmentSwitchListener firstPageListener;
   private ListView listview;
   private ModelDownloadAdapter adapter;
   /**
    * The adapter's backing list; ProgressTaskJson changes it only through adapter.clear and addAll
    * on the UI thread.
    */
   private ArrayList<ModelDownload> modelList = new ArrayList<>();
   /**
    * Set in onCreateView before ProgressTaskJson starts, because its background thread reads
    * urlzip, urlimg and urlJson.
    */
   private String urlzip;
   private String urlimg;
   private String urlJson;

   /**
    * The system uses this constructor to re-create the fragment; the static firstPageListener then
    * keeps whatever listener was stored last.
    */
   public ModelDownloadFrag() {

   }

   /**
    * The listener is static, so this replaces the listener for every instance, not only this one.
    */
   public ModelDownloadFrag(IPageFragmentSwitchListener listener) {
      firstPageListener = listener;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this call the system never calls onCreateOptionsMenu and onOptionsItemSelected for
      // this fragment.
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.downloadlist, container, false);
      String urlMain = getString(R.string.ms_url);
      // The JSON gives relative paths, prefixed with these base URLs.
      urlzip = urlMain + getString(R.string.ms_url_zip);
      urlimg = urlMain + getString(R.string.ms_url_img);
      urlJson = urlMain + getString(R.string.ms_url_json);
      fillBitmapCache();
      listview = (ListView) v.findViewById(R.id.listDownloadable);
      listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listview.setItemsCanFocus(false);
      listview.setOnItemClickListener(this);
      adapter = new ModelDownloadAdapter(getActivity(), R.layout.downloaditem, modelList);
      listview.setAdapter(adapter);
      // The list starts empty and rows appear only when the task finishes; each new view starts a
      // fresh load.
      new ProgressTaskJson().execute();
      return v;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
      getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
   }

   /**
    * The weight icons ModelDownloadAdapter shows must be cached before rows bind.
    */
   private void fillBitmapCache() {
      // The green, yellow and red icons are decoded once and kept in the shared cache, keyed by
      // resource id, so later views reuse them.
      int[] drawIDs = {R.drawable.ic_action_data_usage_green, R.drawable.ic_action_data_usage_yellow, R.drawable.ic_action_data_usage_red};
      for(int id : drawIDs) {
         if(ActionSafe.bitmapCache.get(id) == null) {
            ActionSafe.bitmapCache.put(id, BitmapFactory.decodeResource(getResources(), id));
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // True marks the item as handled; any other id goes to the superclass, which decides.
      boolean retVal = true;
      switch(item.getItemId()) {
         // Up goes back to the model list
         case android.R.id.home:
            firstPageListener.onSwitchToPrevFragment();
            break;
         case R.id.action_instr:
            startActivity(getInstuctionIntent());
            break;
         default:
            retVal = super.onOptionsItemSelected(item);
      }
      return retVal;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_model_download, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   private Intent getInstuctionIntent() {
      // The extra's key is the ms_set_instr string and its value is the drawable id of the
      // download instructions.
      Bundle bundle = new Bundle();
      bundle.putInt(getString(R.string.ms_set_instr), R.drawable.downloadinstr);
      Intent intent = new Intent(getActivity(), InstructionActivity.class);
      intent.putExtras(bundle);
      return intent;
   }

   /**
    * Listener for list item click: asks before overwriting an existing model folder
    */
   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The folder is the zip name without .zip, so a url ending in gear.zip checks
      // simulations/gear.
      final ModelDownload model = adapter.getItem(position);
      final File checkExist = new File(FileDirHelper.getDirSimulations(getActivity()), model.getFolderName());
      if(checkExist.exists()) {
         new AlertDialog.Builder(getActivity())
               .setTitle(getString(R.string.download_overwrite_title))
               .setMessage(getString(R.string.download_overwrite_message))
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // UnpackTask can only move the new folder to a free name
                     FileDirHelper.deleteRecursive(checkExist);
                     // Inside the listener, this is the anonymous class, so the fragment is named
                     // explicitly.
                     new DownloadHelper(model, ModelDownloadFrag.this).execute();
                  }
               })
               .setNegativeButton(android.R.string.no, null)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .show();
      }
      else {
         // No folder of that name exists, so the download starts without asking.
         new DownloadHelper(model, this).execute();
      }
   }

   /**
    * Listener after the downloaded model is unpacked: the rows check again which models exist
    * @see de.norrenor.cardboard.fragment.MsListFragment#updateList(de.norrenor.cardboard.data.ModelDownload)
    */
   @Override
   public void updateList(ModelDownload md) {
      adapter.notifyDataSetChanged();
   }

   /**
    * Loads the server's model list, then the preview images
    */
   private class ProgressTaskJson extends AsyncTask<String, Void, Boolean> {
      private ProgressDialog dialog;
      /**
       * Models are gathered here off the UI thread and handed to the adapter only in
       * onPostExecute, because the adapter must be changed on the UI thread.
       */
      private ArrayList<ModelDownload> loaded = new ArrayList<>();

      @Override
      protected void onPreExecute() {
         // Created on the UI thread before doInBackground and dismissed in onPostExecute whatever
         // the result.
         dialog = new ProgressDialog(getActivity());
         dialog.setMessage(getString(R.string.download_json));
         dialog.show();
      }

      @Override
      protected Boolean doInBackground(String... args) {
         // A null result is treated as a failed load, and onPostExecute then shows the connection
         // dialog.
         JSONArray json = JSONparser.getJSONFromUrl(urlJson);
         if(json == null) {
            return false;
         }
         try {
            for(int i = 0; i < json.length(); i++) {
               JSONObject c = json.getJSONObject(i);
               // Entries the parser returns as null are skipped, but a JSONException from any
               // entry discards the whole list.
               ModelDownload model = JSONparser.getModelFromJSONObj(c);
               if(model != null) {
                  // The zip path gear.zip becomes urlMain + ms_url_zip + gear.zip, and getFilename
                  // later takes the part after the last slash.
                  model.setUrl(urlzip + model.getUrl());
                  model.setImgUrl(urlimg + model.getImgUrl());
                  loaded.add(model);
               }
            }
         }
         catch(JSONException e) {
            e.printStackTrace();
            return false;
         }
         return true;
      }

      @Override
      protected void onPostExecute(Boolean success) {
         // The dialog is dismissed first so it closes even when the page was left.
         dialog.dismiss();
         // the page was left while loading
         if(!isAdded()) {
            return;
         }
         if(!success) {
            // This dialog cannot be cancelled, so OK, which returns to the model list, is the only
            // way out.
            new AlertDialog.Builder(getActivity())
                  .setTitle(getString(R.string.download_connect))
                  .setMessage(getString(R.string.download_fail))
                  .setCancelable(false)
                  .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        firstPageListener.onSwitchToPrevFragment();
                     }
                  })
                  .show();
            return;
         }
         // Clearing first keeps a repeated load from duplicating rows.
         adapter.clear();
         adapter.addAll(loaded);
         for(ModelDownload md : loaded) {
            // Each task finishes on its own and redraws the list when its image arrives, so rows
            // fill in one by one.
            new DownloadImageTask(md).execute(md.getImgUrl());
         }
      }
   }

   /**
    * Fetches one preview image and stores it in ActionSafe.mapImgUrl2Bitmap under the model's full
    * image URL.
    */
   private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
      private ModelDownload md;

      public DownloadImageTask(ModelDownload md) {
         this.md = md;
      }

      /**
       * Any failure yields null, and the row keeps its placeholder.
       */
      @Override
      protected Bitmap doInBackground(String... urls) {
         Bitmap bitmap = null;
         try {
            InputStream in = new URL(urls[0]).openStream();
            // decodeStream returns null for data it cannot decode, and onPostExecute ignores that
            // just as it ignores a failed connection.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
         }
         catch(Exception e) {
            e.printStackTrace();
         }
         return bitmap;
      }

      @Override
      protected void onPostExecute(Bitmap result) {
         if(result != null) {
            // Runs on the UI thread, so the map and the adapter are changed from a single thread.
            ActionSafe.mapImgUrl2Bitmap.put(md.getImgUrl(), result);
            adapter.notifyDataSetChanged();
         }
      }
   }
}
