/*
 * Checks, under Robolectric, that DownloadHelper fetches a model zip from the local ModelServer
 * and unpacks it. A good run must end with the files in the simulations folder, an empty temporary
 * folder, a closed progress dialog and the list page told of the model. The cancel and failure
 * paths must leave no model behind. setUp starts the server and attaches a recording list page to
 * a live activity before each test. Tests then wait either for page.updated to hold the model or
 * for the task to reach FINISHED.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import de.norrenor.cardboard.ModelServer;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.fragment.MsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    /** A list page that records what it is told. */
    public static class ListPage extends MsListFragment {
        /**
         * Set only by updateList. It stays null unless the code under test calls that method, so
         * the tests read null as "the list was never told".
         */
        ModelDownload updated;

        @Override
        public void updateList(ModelDownload md) {
            updated = md;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ListPage page;
    private File simulations;
    private File temp;

    @Before
    public void setUp() throws Exception {
        ModelServer.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new ListPage();
        // commitNow attaches the fragment at once, so the page already belongs to a running
        // activity when a test hands it to DownloadHelper.
        activity.getSupportFragmentManager().beginTransaction().add(page, "list").commitNow();
        simulations = FileDirHelper.getDirSimulations(context);
        temp = FileDirHelper.getDirTemporary(context);
    }

    private ModelDownload model(String zip) {
        // The download URL is the ms_url string plus "zip/" plus the given name. For example,
        // "cube.zip" gives <ms_url>zip/cube.zip, and "missing.zip" gives a path the server has no
        // file for.
        return new ModelDownload("1", "Cube", "", "", context.getString(R.string.ms_url) + "zip/" + zip, "", 1, "faces", 1);
    }

    @Test
    public void downloadsAndUnpacksIntoTheSimulationsFolder() {
        ModelDownload md = model("cube.zip");
        new DownloadHelper(md, page).execute();
        // Compares by identity, so only this very instance passing through updateList ends the
        // wait.
        Waiting.until(() -> page.updated == md);
        assertTrue(new File(simulations, "cube/cube_0_v").isFile());
        assertTrue(new File(simulations, "cube/img/cube.png").isFile());
        // Both the downloaded zip and any scratch output must be gone from the temporary folder
        // after a good unpack.
        assertEquals(0, temp.list().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelDropsTheDownload() {
        DownloadHelper helper = new DownloadHelper(model("cube.zip"), page);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click handler queued on the main looper, so the cancel has taken effect before
        // the task starts.
        shadowOf(Looper.getMainLooper()).idle();
        helper.execute();
        // Waits on the task status, because after a cancel the page is never told and page.updated
        // would stay null.
        Waiting.until(() -> helper.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, temp.list().length);
        assertFalse(new File(simulations, "cube").exists());
        assertNull(page.updated);
    }

    @Test
    public void failedDownloadOrUnpackLeavesNoModel() throws Exception {
        DownloadHelper helper = new DownloadHelper(model("missing.zip"), page);
        helper.execute();
        Waiting.until(() -> helper.getStatus() == AsyncTask.Status.FINISHED);
        // The toast text is matched exactly, character for character.
        assertEquals("Download of missing.zip faild!", ShadowToast.getTextOfLatestToast());
        assertNull(page.updated);

        // a zip cut short: its folder is removed, and the list is told all the same
        byte[] zip = Files.readAllBytes(new File("stubs/server/zip/cube.zip").toPath());
        // Keeps only the first 100 bytes of the server's cube.zip and places them where a download
        // would leave them. UnpackTask is then run on its own, without any download.
        Files.write(new File(temp, "cube.zip").toPath(), Arrays.copyOf(zip, 100));
        ModelDownload md = model("cube.zip");
        new UnpackTask(md, page).execute();
        Waiting.until(() -> page.updated == md);
        // The half-unpacked model folder, the scratch folder and the zip itself must all be
        // removed.
        assertFalse(new File(simulations, "cube").exists());
        assertFalse(new File(temp, "cube").exists());
        assertFalse(new File(temp, "cube.zip").exists());
    }
}
