/*
 * Base activity whose updateList drops a download's ID from the shared download-to-model map.
 */
package de.norrenor.cardboard.activity;

import android.app.Activity;

import de.norrenor.cardboard.utils.ActionSafe;

public class MsListActivity extends Activity {

    public void updateList(long downloadID) {
        ActionSafe.mapDownloadID2Model.remove(downloadID);
    }
}
