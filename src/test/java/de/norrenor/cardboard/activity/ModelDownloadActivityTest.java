package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import de.norrenor.cardboard.ModelServer;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static long idOf(ModelDownload md) {
        for (java.util.Map.Entry<Long, ModelDownload> e : ActionSafe.mapDownloadID2Model.entrySet()) {
            if (e.getValue() == md) {
                return e.getKey();
            }
        }
        throw new AssertionError("not queued: " + md.getName());
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finish(long id, int status) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void listsTheServersModelsDownloadsAndUnpacksIntoTheCardboardFolder() throws Exception {
        ModelServer.start();
        ModelDownloadActivity activity = Robolectric.buildActivity(ModelDownloadActivity.class).setup().get();
        assertEquals(R.drawable.downloadinstr,
                shadowOf(activity).getNextStartedActivity().getIntExtra(context.getString(R.string.ms_set_instr), 0));
        ListView list = (ListView) activity.findViewById(R.id.listDownloadable);
        Waiting.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        ModelDownload md = (ModelDownload) list.getAdapter().getItem(0);
        assertTrue(md.getUrl().startsWith(context.getString(R.string.ms_url) + context.getString(R.string.ms_url_zip)));

        // an existing model asks to overwrite first
        new File(FileDirHelper.getDirSimulations(context), md.getFolderName()).mkdirs();
        shadowOf(list).performItemClick(0);
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_overwrite_title), shadowOf(overwrite).getTitle());
        confirm(overwrite);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        long id = idOf(md);

        // the system's download manager saves the zip into the temp folder, then reports
        File temp = FileDirHelper.getDirTemporary(context);
        Files.copy(new File("stubs/server/zip", md.getFilename()).toPath(), new File(temp, md.getFolderName() + ".zip").toPath());
        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        File cardboard = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.folder_cardboard));
        File model = new File(cardboard, md.getFolderName());
        Waiting.until(() -> new File(model, md.getFolderName() + ".json").isFile());
        Waiting.until(() -> !new File(temp, md.getFolderName() + ".zip").exists());
        assertFalse(ActionSafe.mapDownloadID2Model.containsKey(id));

        ModelDownload other = (ModelDownload) list.getAdapter().getItem(1);
        shadowOf(list).performItemClick(1);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        id = idOf(other);
        finish(id, DownloadManager.STATUS_FAILED);
        Waiting.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download FAILED: " + other.getName()));
    }
}
