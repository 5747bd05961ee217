/*
 * Drives ModelDownloadActivity under Robolectric through listing the server's models, queuing
 * downloads and handling the download-complete broadcast. The helpers find the download id the
 * activity stored in ActionSafe.mapDownloadID2Model, press a dialog's positive button and drain
 * the main looper, and fake the system DownloadManager finishing a request with a chosen status.
 * The first test runs the success, cut-short and failed cases in order on one list, so each case
 * depends on the state the earlier ones left. The second test holds AsyncTask work back to check
 * that a recreated screen loads its list again and fills it only on the UI thread.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadActivityTest {

    /**
     * The application context, used for string resources, the download and sensor services, and
     * sending the completion broadcast.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compares by identity, not equals, so it finds the exact ModelDownload object the activity
     * queued. It throws AssertionError when md has no entry, so a test fails at the point where it
     * expected a queued download rather than later on a missing id.
     */
    private static long idOf(ModelDownload md) {
        for (java.util.Map.Entry<Long, ModelDownload> e : ActionSafe.mapDownloadID2Model.entrySet()) {
            if (e.getValue() == md) {
                return e.getKey();
            }
        }
        throw new AssertionError("not queued: " + md.getName());
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, such as the next
     * dialog or the queued download, before the test reads it.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the status on Robolectric's shadow request for id, then sends ACTION_DOWNLOAD_COMPLETE
     * carrying that id, the pair a real download manager delivers. The status is set first so that
     * anything reading the request while handling the broadcast already sees it.
     */
    private void finish(long id, int status) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void listsTheServersModelsDownloadsAndUnpacksIntoTheCardboardFolder() throws Exception {
        ModelServer.start();
        ModelDownloadActivity activity = Robolectric.buildActivity(ModelDownloadActivity.class).setup().get();
        // Setup first launches the instructions screen, passing the download instructions drawable
        // as its int extra; getNextStartedActivity pops that intent, and the default 0 would fail
        // the assert.
        assertEquals(R.drawable.downloadinstr,
                shadowOf(activity).getNextStartedActivity().getIntExtra(context.getString(R.string.ms_set_instr), 0));
        ListView list = (ListView) activity.findViewById(R.id.listDownloadable);
        // The list fills in the background, so the adapter may be null or empty right after setup;
        // at least two items are needed because the cut-short case picks a second model.
        Waiting.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        ModelDownload md = (ModelDownload) list.getAdapter().getItem(0);
        // Each model's url starts with ms_url followed by ms_url_zip.
        assertTrue(md.getUrl().startsWith(context.getString(R.string.ms_url) + context.getString(R.string.ms_url_zip)));

        // an existing model asks to overwrite first
        new File(FileDirHelper.getDirSimulations(context), md.getFolderName()).mkdirs();
        // The model's folder was just created under the simulations directory, so this tap opens
        // the overwrite dialog instead of going straight to the download.
        shadowOf(list).performItemClick(0);
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_overwrite_title), shadowOf(overwrite).getTitle());
        confirm(overwrite);
        // A second dialog follows the overwrite one and must also be confirmed before the download
        // is queued and md appears in the id map.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        long id = idOf(md);

        // the system's download manager saves the zip into the temp folder, then reports
        File temp = FileDirHelper.getDirTemporary(context);
        // Robolectric's DownloadManager writes no file, so the test puts the stub zip where the
        // activity reads it: the temporary folder, named after the model's folder plus ".zip".
        Files.copy(new File("stubs/server/zip", md.getFilename()).toPath(), new File(temp, md.getFolderName() + ".zip").toPath());
        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        // The unpacked model is expected in the cardboard folder under external storage, not in
        // the simulations directory.
        File cardboard = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.folder_cardboard));
        File model = new File(cardboard, md.getFolderName());
        // Unpacking counts as done once the folder's .json exists; the temporary zip is deleted
        // afterwards and the id leaves the map.
        Waiting.until(() -> new File(model, md.getFolderName() + ".json").isFile());
        Waiting.until(() -> !new File(temp, md.getFolderName() + ".zip").exists());
        assertFalse(ActionSafe.mapDownloadID2Model.containsKey(id));

        // a zip cut short: nothing moves into the cardboard folder, and its folder goes
        int pos = list.getAdapter().getItem(0) == md ? 1 : 0;
        ModelDownload cut = (ModelDownload) list.getAdapter().getItem(pos);
        shadowOf(list).performItemClick(pos);
        // This model has no local folder, so only one dialog appears before it is queued.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        long cutId = idOf(cut);
        byte[] zip = Files.readAllBytes(new File("stubs/server/zip", cut.getFilename()).toPath());
        // Keeps only the first 100 bytes of the stub archive, so the zip cannot be read to its
        // end.
        Files.write(new File(temp, cut.getFolderName() + ".zip").toPath(), Arrays.copyOf(zip, 100));
        finish(cutId, DownloadManager.STATUS_SUCCESSFUL);
        // Removal of the id from the map marks the broadcast as handled; neither the cardboard
        // folder nor a folder of that name in the temporary directory may be left behind.
        Waiting.until(() -> !ActionSafe.mapDownloadID2Model.containsKey(cutId));
        assertFalse(new File(cardboard, cut.getFolderName()).exists());
        assertFalse(new File(temp, cut.getFolderName()).exists());

        // Item 1 is used whatever it holds, since a failed download needs no file in the temporary
        // folder.
        ModelDownload other = (ModelDownload) list.getAdapter().getItem(1);
        shadowOf(list).performItemClick(1);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        id = idOf(other);
        finish(id, DownloadManager.STATUS_FAILED);
        Waiting.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure toast starts with "Download FAILED: " followed by the model's name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download FAILED: " + other.getName()));
    }

    @Test
    public void aRecreatedScreenLoadsTheListAgainAndFillsItOnTheUiThread() throws Exception {
        ModelServer.start();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is queued in held instead of run, so the test decides when background
        // loading happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ModelDownloadActivity> controller = Robolectric.buildActivity(ModelDownloadActivity.class).setup();
        controller.recreate();
        // Index 1 is the load queued by the recreated activity; index 0 belongs to the first
        // instance and is never run. Running it here does the background part on the test thread,
        // while its result is posted to the main looper.
        held.get(1).run();
        ListView list = (ListView) controller.get().findViewById(R.id.listDownloadable);
        // the list shown is not changed by the loading thread
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the posted result, and only then does the shown adapter hold the two
        // models.
        assertEquals(2, list.getAdapter().getCount());

        // a recycled row whose model's picture is not loaded yet shows no other model's picture
        Bitmap picture = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Clears the shared picture cache and stores a picture only for item 0's image url, so
        // item 1 has no picture loaded yet.
        ActionSafe.mapImgUrl2Bitmap.clear();
        ActionSafe.mapImgUrl2Bitmap.put(((ModelDownload) list.getAdapter().getItem(0)).getImgUrl(), picture);
        // Row 0 is built fresh, then handed back as convertView for position 1, as a ListView does
        // when it recycles a row.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        assertNotSame(picture, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.downloadImageview)).getDrawable()).getBitmap());
    }
}
