/*
 * Exercises the download page as a fragment inside MainMsActivity's pager, where it takes the
 * model list's place in slot 0 when the menu's get-models item is chosen. start() turns off the
 * first-start instructions and builds the activity; openDownloadPage swaps the fragment in and
 * returns its list. One test lists, downloads and overwrites a model from the test server, then
 * goes back and finds it in the model list; the other stops the server and checks the failure
 * dialog and the Up item, which both return to the model list.
 */
package de.norrenor.cardboard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.norrenor.cardboard.ModelServer;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.activity.InstructionActivity;
import de.norrenor.cardboard.activity.MainMsActivity;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadFragTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainMsActivity activity;

    private MainMsActivity.AppSectionsPagerAdapter adapter() {
        return (MainMsActivity.AppSectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    private void start() {
        // False skips the select instructions that a first start would launch, so they do not
        // interfere with the dialogs and intents checked here.
        context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).edit().putBoolean("SHOW_SELECT_INFO_KEY", false).commit();
        activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The model list's menu "get models". */
    private ListView openDownloadPage() {
        shadowOf(activity).clickMenuItem(R.id.action_model_select_get);
        shadowOf(Looper.getMainLooper()).idle();
        // mFragmentAtPos0 is the adapter slot that switches between the model list and the
        // download page.
        assertTrue(adapter().mFragmentAtPos0 instanceof ModelDownloadFrag);
        return (ListView) adapter().mFragmentAtPos0.getView().findViewById(R.id.listDownloadable);
    }

    private void waitForDialogsToClose() {
        // Uses the latest dialog of any kind, so it needs a dialog to have been shown before it is
        // called.
        Waiting.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsTheServersModelsDownloadsOneAndTheModelListShowsIt() throws Exception {
        ModelServer.start();
        // Empties the picture cache so the wait below counts only the two pictures this page
        // loads.
        ActionSafe.mapImgUrl2Bitmap.clear();
        start();
        // the download page caches its own weight icons
        ActionSafe.bitmapCache.clear();
        ListView list = openDownloadPage();
        // Waits for both models and both of their pictures, so the row built below already has its
        // image.
        Waiting.until(() -> list.getCount() == 2 && ActionSafe.mapImgUrl2Bitmap.size() == 2);
        ModelDownload md = (ModelDownload) list.getItemAtPosition(0);
        String url = context.getString(R.string.ms_url);
        // Both expected urls are joined into one string, so a single assertEquals compares url and
        // image url.
        assertEquals(url + "zip/cube.zip " + url + "img/cube.png", md.getUrl() + " " + md.getImgUrl());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cube casting", ((TextView) row.findViewById(R.id.downloadName)).getText().toString());
        // The row shows the very bitmap cached under the model's image url.
        assertSame(ActionSafe.mapImgUrl2Bitmap.get(md.getImgUrl()),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.downloadImageview)).getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewModelWeight)).getDrawable()).getBitmap());

        shadowOf(activity).clickMenuItem(R.id.action_instr);
        Intent instr = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), instr.getComponent().getClassName());
        // The download page's instructions pass the download drawable.
        assertEquals(R.drawable.downloadinstr, instr.getIntExtra(context.getString(R.string.ms_set_instr), 0));

        // The model has no local folder yet, so the tap downloads straight into the simulations
        // directory, with no overwrite dialog.
        list.performItemClick(row, 0, 0);
        File model = new File(FileDirHelper.getDirSimulations(context), "cube");
        Waiting.until(() -> new File(model, "cube.json").isFile());
        waitForDialogsToClose();
        // the page marks the model as there
        Waiting.until(() -> list.getChildAt(0).findViewById(R.id.downloadImageviewAvailable).getVisibility() == View.VISIBLE);

        // a second tap asks, then replaces the whole folder
        File stale = new File(model, "img/stale.png");
        // A file the server's zip does not hold; if it survives, the folder was merged rather than
        // replaced.
        stale.createNewFile();
        list.performItemClick(row, 0, 0);
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_overwrite_title), shadowOf(overwrite).getTitle());
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new file from the archive must appear and the stale file must be gone.
        Waiting.until(() -> new File(model, "cube_0_v").isFile() && !stale.exists());
        waitForDialogsToClose();

        // Back returns from the download page to the model list in the same slot.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView models = (ListView) adapter().mFragmentAtPos0.getView().findViewById(R.id.listview);
        // The downloaded model comes first, then the built-in logo, for two items.
        Waiting.until(() -> models.getCount() == 2);
        assertEquals("Cube casting", ((ModelInfo) models.getItemAtPosition(0)).getName());
    }

    @Test
    public void aFailedLoadSaysSoAndUpGoesBackToTheList() {
        // With the server stopped, every load fails and shows the connection dialog.
        ModelServer.stop();
        start();
        // the videos tab fails first
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog videos = ShadowAlertDialog.getLatestAlertDialog();
        openDownloadPage();
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != videos);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_connect), shadowOf(failed).getTitle());
        assertEquals(context.getString(R.string.download_fail), shadowOf(failed).getMessage());
        // Confirming the failure dialog swaps the model list back into slot 0.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter().mFragmentAtPos0 instanceof ModelListFrag);

        // Up on the download page goes back too
        openDownloadPage();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter().mFragmentAtPos0 instanceof ModelListFrag);
        // Up goes back to the list without finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
