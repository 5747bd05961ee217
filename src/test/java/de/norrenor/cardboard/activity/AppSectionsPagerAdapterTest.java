/*
 * Checks that the adapter's switch listener, in either direction, swaps the fragment at pager
 * position 0 between the model list and the download fragment. getItemPosition must report
 * POSITION_NONE only for the replaced fragment, so the pager rebuilds just that page. The fragment
 * manager must drop the replaced fragment while keeping the current one and the video list.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.fragment.IPageFragmentSwitchListener;
import de.norrenor.cardboard.fragment.ModelDownloadFrag;
import de.norrenor.cardboard.fragment.ModelListFrag;
import de.norrenor.cardboard.fragment.VideoListFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSectionsPagerAdapterTest {

    @Test
    public void eachSwitchTogglesPageZeroAndThePagerDropsTheOldFragment() {
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        // Idling lets the pager's fragment transaction commit, so fm.getFragments already holds
        // the attached pages.
        shadowOf(Looper.getMainLooper()).idle();
        MainMsActivity.AppSectionsPagerAdapter adapter =
                (MainMsActivity.AppSectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        IPageFragmentSwitchListener listener = adapter.getListener();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment list = adapter.getItem(0);
        // The video page is taken from the fragment manager, so it is the very instance the pager
        // attached.
        Fragment videos = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof VideoListFrag) {
                videos = f;
            }
        }

        // "previous" from the list swaps as well
        listener.onSwitchToPrevFragment();
        // Idling runs the transaction that removes the old fragment before the position and
        // membership checks.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment download = adapter.getItem(0);
        assertTrue(download instanceof ModelDownloadFrag);
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(list));
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(download));
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(videos));
        assertFalse(fm.getFragments().contains(list));
        assertTrue(fm.getFragments().contains(download) && fm.getFragments().contains(videos));

        // The switch back mirrors the first one: the download fragment now becomes the one
        // reported as POSITION_NONE and removed.
        listener.onSwitchToNextFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.getItem(0) instanceof ModelListFrag);
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(download));
        assertFalse(fm.getFragments().contains(download));
    }
}
