/*
 * Lists the server's movies and opens a tapped one in an external video player. onCreateView gives
 * the list an empty adapter and starts ProgressTaskJson with the movie list URL. The task parses
 * the JSON into VideoEntry objects off the UI thread, then adds them to the adapter or shows an
 * error dialog. A tap builds the video's address from the server URL, the movie directory and the
 * entry's videoID, and sends it in an ACTION_VIEW intent.
 */
package de.norrenor.cardboard.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.VideoEntry;
import de.norrenor.cardboard.utils.JSONparser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment for the videos tab: lists the server's movies and plays a tapped one in the system's
 * video player.
 */
public class VideoListFrag extends Fragment implements AdapterView.OnItemClickListener {

   /**
    * Filled only in ProgressTaskJson.onPostExecute, so a tap can reach only entries that have
    * already loaded.
    */
   private ArrayAdapter<VideoEntry> adapter;

   /**
    * The system uses this constructor to re-create the fragment.
    */
   public VideoListFrag() {

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.video_list, container, false);
      ListView listview = (ListView) v.findViewById(R.id.listview);
      // A row shows the video's name next to the default thumbnail.
      adapter = new ArrayAdapter<VideoEntry>(getActivity(), R.layout.video_list_item, R.id.text, new ArrayList<VideoEntry>()) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes the item's toString() into
            // R.id.text; the next line replaces that text with the name.
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.text)).setText(getItem(position).getName());
            return row;
         }
      };
      listview.setAdapter(adapter);
      listview.setOnItemClickListener(this);
      // The full URL is the task's only argument and is read back as urls[0] in doInBackground.
      new ProgressTaskJson().execute(getString(R.string.ms_url) + getString(R.string.ms_url_movie_json));
      return v;
   }

   /**
    * Listener for list item click: hands the video's address to the video player
    */
   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The address is the server URL, then the movie directory, then the entry's videoID.
      String url = getString(R.string.ms_url) + getString(R.string.ms_movie_dir) + adapter.getItem(position).getVideoID();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // setDataAndType is needed because setData and setType each clear the other.
      intent.setDataAndType(Uri.parse(url), "video/*");
      try {
         startActivity(intent);
      }
      catch(ActivityNotFoundException e) {
         // With no app that can play video, startActivity throws, and the user sees this message
         // instead of a crash.
         Toast.makeText(getActivity(), getString(R.string.error_player), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Loads the server's movie list
    */
   private class ProgressTaskJson extends AsyncTask<String, Void, Boolean> {
      private ProgressDialog dialog;
      /**
       * Filled on the background thread and given to the adapter only on the UI thread.
       */
      private ArrayList<VideoEntry> loaded = new ArrayList<>();

      @Override
      protected void onPreExecute() {
         dialog = new ProgressDialog(getActivity());
         dialog.setMessage(getString(R.string.download_json_movie));
         dialog.show();
      }

      @Override
      protected Boolean doInBackground(String... urls) {
         // A null array counts as a failed load.
         JSONArray json = JSONparser.getJSONFromUrl(urls[0]);
         if(json == null) {
            return false;
         }
         try {
            for(int i = 0; i < json.length(); i++) {
               // Null entries are skipped, but a JSONException discards every entry loaded so far.
               VideoEntry video = JSONparser.getVideoFromJSONObj(json.getJSONObject(i));
               if(video != null) {
                  loaded.add(video);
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
         dialog.dismiss();
         // the tab was dropped while loading
         if(!isAdded()) {
            return;
         }
         if(!success) {
            // Unlike the model download page, OK only closes the dialog and leaves the list empty.
            new AlertDialog.Builder(getActivity())
                  .setTitle(getString(R.string.download_connect))
                  .setMessage(getString(R.string.download_fail))
                  .setPositiveButton(getString(R.string.ok), null)
                  .show();
            return;
         }
         // No clear is needed, because each created view gets a new, empty adapter.
         adapter.addAll(loaded);
      }
   }
}
