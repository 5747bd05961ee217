/*
 * Tests MainMsActivity's navigation. The action bar tabs and the pager stay in step both ways.
 * Back warns with a toast on the second press and closes on the third. The press count starts over
 * after a pause. Back on the download page swaps position 0 back to the list without closing the
 * activity.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.fragment.ModelDownloadFrag;
import de.norrenor.cardboard.fragment.ModelListFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMsActivityTest {

    @Test
    public void tabsAndPagerFollowEachOther() {
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = activity.getResources().getStringArray(R.array.tab_titles_array);
        assertEquals(3, bar.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
        }
        // Each direction is asserted on its own: selecting a tab moves the pager, and moving the
        // pager selects the matching tab.
        bar.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void secondBackWarnsThirdCloses() {
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        activity.onBackPressed();
        // ShadowToast keeps the latest toast shown in the test, so null proves the first press
        // showed none.
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCountResetsAfterThreeSeconds() {
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        activity.onBackPressed();
        activity.onBackPressed();
        // Four seconds of main looper time pass, running delayed posts due by then. Past three
        // seconds the count starts over, so this third press does not close the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheDownloadPageReturnsToTheList() {
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        MainMsActivity.AppSectionsPagerAdapter adapter =
                (MainMsActivity.AppSectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        // Choosing the download menu item on the list fragment replaces position 0 with the
        // download fragment; RoboMenuItem carries only the item id.
        adapter.mFragmentAtPos0.onOptionsItemSelected(new RoboMenuItem(R.id.action_model_select_get));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.mFragmentAtPos0 instanceof ModelDownloadFrag);

        // Back on the download page returns to the list instead of counting toward closing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.mFragmentAtPos0 instanceof ModelListFrag);
        assertFalse(activity.isFinishing());
    }
}
