/*
 * Unpacks a model's zip from the temporary folder in the background while a cancelable progress
 * dialog is shown, then on the UI thread moves the resulting folder into the simulations folder or
 * deletes it if unpacking failed. The dialog is built and shown in the constructor, so the task
 * has to be created while the fragment is attached. Afterwards temp entries matching the model's
 * file name are deleted, the fragment list is refreshed and the dialog dismissed.
 */
package de.norrenor.cardboard.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.fragment.MsListFragment;

import java.io.File;

public class UnpackTask extends AsyncTask<String, Void, Boolean> {
    
    private MsListFragment listFrag;
    private ModelDownload md;
    private ProgressDialog pDialog;
    
    public UnpackTask(ModelDownload md, MsListFragment listFrag) {
        this.md = md;
        this.listFrag = listFrag;
        // The dialog appears as soon as the task is constructed, before execute is called.
        init();
    }

    private void init() {
        pDialog = new ProgressDialog(listFrag.getActivity());
        pDialog.setTitle("MAGMA Download");
        pDialog.setMessage("Preparing data ...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.setCanceledOnTouchOutside(false);
        // Cancel does not cancel the AsyncTask; it sets ZipManager's static stop flag, which ends
        // the entry loops and makes unpackZip return false, so onPostExecute deletes the partly
        // unpacked folder.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ZipManager.stop();
                dialog.dismiss();
            }
        });
        pDialog.show();
    }
    
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Boolean success) {
        File cardboardTempDir = FileDirHelper.getDirTemporary(listFrag.getActivity());
        File cardboardDir = FileDirHelper.getDirSimulations(listFrag.getActivity());
        // move the unpacked folder to the simulations, or delete it on failure
        File[] allF = cardboardTempDir.listFiles();
        for(File f: allF) {
            // only the folder unpacked from this file
            if(f == null || !f.isDirectory() || !md.getFilename().contains(f.getName())) {
                continue;
            }
            if(!success) {
                // delete if file is not okay
                File[] list = f.listFiles();
                for (File file : list) {
                    FileDirHelper.deleteRecursive(file);
                }
                f.delete();
                continue;
            }
            // The target name comes from the model's folder name, which can differ from the zip's
            // base name.
            f.renameTo(new File(cardboardDir, md.getFolderName()));
        }
        if(listFrag.getActivity() != null) {
            // delete all tmp files
            if(md != null) {
                allF = cardboardTempDir.listFiles();
                for(File f: allF) {
                    if(f == null) {
                        continue;
                    }
                    // Compared against the full file name, so "model.zip" is removed, while the
                    // unpacked folder was already moved or deleted above.
                    if(f.getName().contains(md.getFilename())) {
                        f.delete();
                    }
                }
            }
            if(listFrag != null) {
                listFrag.updateList(md);
            }
            // The dialog is dismissed only while the fragment is still attached to an activity.
            pDialog.dismiss();
        }
    }

    @Override
    protected Boolean doInBackground(String... args) {
        File cardboardTempDir = FileDirHelper.getDirTemporary(listFrag.getActivity());
        return ZipManager.unpackZip(cardboardTempDir.getAbsolutePath(), md.getFilename());  
    }

}
