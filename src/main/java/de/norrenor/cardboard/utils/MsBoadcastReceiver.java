/*
 * Reacts to a finished download by asking DownloadManager for the status of the download id
 * carried in the intent, showing a toast with the reason when it failed, and then always starting
 * a background task that unpacks the zip only if the status was successful. On the UI thread the
 * task then moves unpacked folders from the temp folder into the cardboard folder, deletes temp
 * entries matching the model's folder name and asks a MsListActivity to refresh. Download ids are
 * turned into models through the static map ActionSafe.mapDownloadID2Model, so an id has to be
 * registered there before its broadcast arrives.
 */
package de.norrenor.cardboard.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.activity.MsListActivity;
import de.norrenor.cardboard.data.ModelDownload;

import java.io.File;

public class MsBoadcastReceiver extends BroadcastReceiver {
    
    /**
     * Supplies the DownloadManager service and, when it is a MsListActivity, receives the list
     * refresh after unpacking.
     */
    private Activity activity;
    
    public MsBoadcastReceiver(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean bDownloadOK = checkDownloadStatus(intent);
        // The task is started even for a failed download, so temp cleanup and the list refresh
        // still run; only the unzip is skipped.
        new UnpackTask(context, intent, bDownloadOK).execute();
    }

    // ----------------------------------------------------------------------
    
    private boolean checkDownloadStatus(Intent intent){
        DownloadManager.Query query = new DownloadManager.Query();
        
        // A missing extra gives 0, so the query then filters on id 0.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        int columnIndex;
        boolean bOk = false;
        // With no matching row, bOk stays false and no toast is shown.
        if(cursor.moveToFirst()){
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnIndex);
            // A reason outside the listed constants, such as an HTTP status code, leaves this
            // empty, so the toast ends with ", ".
            String reasonText = "";
 
            // Only FAILED and SUCCESSFUL are handled, so a pending, running or paused download
            // returns false without a toast.
            switch(status){
            case DownloadManager.STATUS_FAILED:
                switch(reason){
                case DownloadManager.ERROR_CANNOT_RESUME:
                    reasonText = "CANNOT_RESUME";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    reasonText = "DEVICE_NOT_FOUND";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    reasonText = "FILE_ALREADY_EXISTS";
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    reasonText = "FILE_ERROR";
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    reasonText = "HTTP_DATA_ERROR";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    reasonText = "INSUFFICIENT_SPACE";
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    reasonText = "TOO_MANY_REDIRECTS";
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    reasonText = "UNHANDLED_HTTP_CODE";
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                    reasonText = "UNKNOWN";
                    break;
                }
                Toast
                    .makeText(activity, 
                        "Download FAILED: " + ActionSafe.mapDownloadID2Model.get(downloadId).getName() + ", " + reasonText,
                        Toast.LENGTH_LONG)
                    .show();
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                bOk = true;
                break;
            }
        }
        cursor.close();
        return bOk;
    }
    
    // ----------------------------------------------------------------------

    private class UnpackTask extends AsyncTask<String, Void, Boolean> {
        
        private Context context;
        /**
         * False makes doInBackground return null, which skips the move in onPostExecute but not
         * the cleanup or refresh.
         */
        private boolean doUnzip;
        private Intent intent;
        
        public UnpackTask(Context context, Intent intent, boolean doUnzip) {
            this.context = context;
            this.intent = intent;
            this.doUnzip = doUnzip;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Simulation Ordner erstellen
            File sdcard = Environment.getExternalStorageDirectory();
            // Same temp location that doInBackground builds from the download_temp string
            // resource.
            File cardboardTempDir = new File(sdcard, context.getString(R.string.download_temp));
            File cardboardDir;
            // After an unpack that worked, every directory in the temp folder is moved, not only
            // the one from this download.
            if(Boolean.TRUE.equals(success)) {
                cardboardDir = new File(sdcard, context.getString(R.string.folder_cardboard));
                cardboardDir.mkdirs();
                // move unpacked folders into the cardboard folder
                File[] allF = cardboardTempDir.listFiles();
                for(File f: allF) {
                    if(f == null || !f.isDirectory()) {
                        continue;
                    }
                    // The target is the same path as cardboardDir, built from the path string.
                    f.renameTo(new File(sdcard + File.separator + context.getString(R.string.folder_cardboard), f.getName()));
                }
            }
            if(intent != null) {
                // Same id and default 0 as in checkDownloadStatus, used for the map lookup and the
                // refresh.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(activity != null) {
                    // delete all tmp files
                    ModelDownload md = ActionSafe.mapDownloadID2Model.get(downloadId);
                    if(md != null) {
                        File[] allF = cardboardTempDir.listFiles();              
                        for(File f: allF) {
                            if(f == null) {
                                continue;
                            }
                            // This is a substring match, so any temp entry containing the folder
                            // name is removed, such as "<folder>.zip" or a folder left by a failed
                            // unpack.
                            if(f.getName().contains(md.getFolderName())) {
                                FileDirHelper.deleteRecursive(f);
                            }
                        }
                    }
                    // The download id lets the activity find which list entry changed.
                    if(activity instanceof MsListActivity) {
                        ((MsListActivity)activity).updateList(downloadId);
                    }
                }
                
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The zip is expected as "<folderName>.zip" in the temp folder. It unpacks into a
            // folder of the same base name. onPostExecute moves it only when this returns true;
            // null means nothing was unpacked.
            if(doUnzip && intent != null) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                ModelDownload md = ActionSafe.mapDownloadID2Model.get(downloadId);
                File sdcard = Environment.getExternalStorageDirectory();
                File cardboardTempDir = new File(sdcard.getAbsolutePath() + File.separator + context.getString(R.string.download_temp));
                // ZipManager.unpackZip resets its stop flag at start and returns false on an
                // IOException or when stop() was called during unpacking, e.g. temp/model.zip
                // unpacks into temp/model.
                return ZipManager.unpackZip(cardboardTempDir.getAbsolutePath(), md.getFolderName() + ".zip");  
            }
            return null;
        }

    }
}
