/*
 * Robolectric tests of the videos tab of the main activity. openVideos turns the selection info
 * flag off in shared preferences, builds the activity, picks navigation item 1 and runs the main
 * looper so the tab's fragment has a view, then returns that fragment's list. One test starts
 * ModelServer and checks the listed names, the view intent that a tap fires, and the toast shown
 * when no activity can take that intent. The other test stops the server and checks the failure
 * dialog and the empty list.
 */
package de.norrenor.cardboard.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.norrenor.cardboard.ModelServer;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.activity.MainMsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainMsActivity activity;

    /** The videos tab's list. */
    private ListView openVideos() {
        // Stored before the activity is built so setup already reads false; commit writes
        // synchronously, so the value is in place before the next line runs.
        context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).edit().putBoolean("SHOW_SELECT_INFO_KEY", false).commit();
        activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        // Runs the posted work so the fragment for the chosen tab is attached and has its view
        // before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoListFrag) {
                return (ListView) f.getView().findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no videos tab");
    }

    @Test
    public void listsTheMovieNamesAndATapHandsTheVideoToThePlayer() throws Exception {
        ModelServer.start();
        ListView list = openVideos();
        // The list fills asynchronously from the server, so the test polls until both rows are
        // present.
        Waiting.until(() -> list.getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Solidification", ((TextView) row.findViewById(R.id.text)).getText().toString());

        list.performItemClick(row, 1, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The expected URI is the server URL, the movie directory and the file name joined with no
        // separator added between them.
        assertEquals(Uri.parse(context.getString(R.string.ms_url) + context.getString(R.string.ms_movie_dir) + "solidification.mp4"), play.getData());
        assertEquals("video/*", play.getType());

        // no video player on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(row, 1, 1);
        assertEquals(context.getString(R.string.error_player), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadSaysSo() {
        ModelServer.stop();
        ListView list = openVideos();
        // The failed load reports in its own time, so the test polls until a dialog exists.
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_connect), shadowOf(failed).getTitle());
        assertEquals(context.getString(R.string.download_fail), shadowOf(failed).getMessage());
        assertEquals(0, list.getCount());
    }
}
