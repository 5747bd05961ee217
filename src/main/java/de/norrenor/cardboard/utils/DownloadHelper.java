/*
 * Downloads one URL in the background into the temporary directory as filename plus ".temp", while
 * a progress dialog shows the percent and megabytes done. On success the file is renamed to
 * filename: in the temporary directory for zip files, in the simulations directory otherwise. A
 * zip is then passed, with its model, to an UnpackTask. Cancelling the dialog sets
 * stopDownloading, which the read loop checks between chunks, and the partial file is deleted.
 */
package de.norrenor.cardboard.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.fragment.MsListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper extends AsyncTask<String, Void, Boolean>
{
	private ProgressDialog pDialog;
    private MsListFragment listFrag;
    private String urlPath;
    private String filename;
    private ModelDownload model = null;
	private int downloadedSize;
	private int totalSize;

	/**
	 * Written on the UI thread by the dialog callbacks and read by the background loop, hence
	 * volatile. onPostExecute resets it.
	 */
	private volatile boolean stopDownloading = false;
	private boolean isZipFile = false;
	
	public DownloadHelper(ModelDownload model, MsListFragment listFrag)
	{
		this(model.getUrl(),listFrag);
		// Only this constructor sets model; the others leave it null for the UnpackTask.
		this.model=model;
	}
	
	public DownloadHelper(String urlPath, MsListFragment listFrag)
    {
		this.urlPath=urlPath;
		// The name is the text after the last separator, so "files/m/model.zip" gives "model.zip".
		// Zip handling is chosen by that suffix.
		this.filename=urlPath.substring(urlPath.lastIndexOf(File.separator)+1);
		this.listFrag=listFrag;
		this.isZipFile = urlPath.endsWith(".zip");
        init();
    }
	
	public DownloadHelper(String urlPath, String filename, MsListFragment listFrag)
    {
		this.urlPath=urlPath;
		this.isZipFile = filename.endsWith(".zip");
		this.filename=filename;
		this.listFrag=listFrag;
        init();
    }
	
	private void init()
	{
		// The dialog is created and shown at once, so construction must happen on the UI thread,
		// with the fragment attached to an activity.
		pDialog = new ProgressDialog(listFrag.getActivity());
		pDialog.setTitle("Vexa Download");
		pDialog.setMessage("Downloading ...");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
		// Back cancels the dialog, and so the download, as the Cancel button does.
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			    @Override
			    public void onCancel(DialogInterface dialog)
			    {
			        stopDownloading = true;
			    }
		});
		
		pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
		{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			        dialog.dismiss();
			        
			        stopDownloading = true;
			    }
		});
		
		// show progress bar
		pDialog.show();
	}

    @Override
    protected Boolean doInBackground(String... params)
    {
    	// params are ignored; the URL comes from the constructor.
    	return downloadFile(urlPath);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
    	if(result==true)
    	{
    		File cardboardTempDir  = FileDirHelper.getDirTemporary(listFrag.getActivity());
    		File cardboardDir  = FileDirHelper.getDirSimulations(listFrag.getActivity());
        	
			File mIn = new File(cardboardTempDir, filename+".temp");
			
			// downloadFile also returns true after a cancel, so a stopped download is caught here
			// and its partial temp file is removed.
			if(stopDownloading==true)
			{
				mIn.delete();
			}
			else if(isZipFile )
			{
				mIn.renameTo(new File(cardboardTempDir,filename));
			}
			else
			{
				mIn.renameTo(new File(cardboardDir,filename));
			}
    	}
    	else
    	{
    		if(result==false)
    			Toast.makeText(listFrag.getActivity(), "Download of " + filename + " faild!", Toast.LENGTH_LONG).show();
    	}
    	
    	if(result == true)
    	{
    		if(stopDownloading==false)
    		{
    			if(isZipFile)
    			{
    				UnpackTask uTask = new UnpackTask(model,listFrag);
    				uTask.execute();
    			}
    		}
    	}

    	stopDownloading =false;
    	pDialog.dismiss();
    }

    public boolean downloadFile(String urlPath)
    {
    	try {
			URL url = new URL(urlPath);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			
			urlConnection.connect();
			
			File cardboardTempDir  = FileDirHelper.getDirTemporary(listFrag.getActivity());
        	
			File mIn = new File(cardboardTempDir, filename+".temp");
			FileOutputStream fileOutput = new FileOutputStream(mIn);

			InputStream inputStream = urlConnection.getInputStream();

			totalSize = urlConnection.getContentLength();
			downloadedSize = 0;

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ( !stopDownloading )
			{
				// read returns -1 at the end of the stream, which ends the loop.
				bufferLength = inputStream.read(buffer);
				if(bufferLength <= 0)
					break;
				
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				listFrag.getActivity().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// The runnable reads the fields when it runs, not when it was posted. The
						// 100.0 forces floating-point division, so 512000 of 1024000 bytes gives
						// 50, and 1572864 bytes shows as 1 MB.
						int perc=(int) ((100.0*downloadedSize)/ totalSize);
						int downloadedMB=downloadedSize/1024/1024;
						pDialog.setMessage("Downloading ... " + perc + "% ("+downloadedMB + " MB)");
					}
					
				});
			}
			final String msg = stopDownloading ? "stopped" : "done";
			listFrag.getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					pDialog.setMessage("Downloading ... " + msg);
				}
				
			});

			fileOutput.close();
			inputStream.close();
			urlConnection.disconnect();

			return true;
		}
		catch (Exception e)
    	{
			// Any failure, including a bad URL or an unwritable temp file, returns false, and
			// onPostExecute then shows a toast.
			e.printStackTrace();
			
			return false;
		}
    }
}
