/*
 * Launches the start page through the launcher entry and checks its full-screen window, its
 * download-complete receiver, and a ViewPager of zoomable room images. It swipes through every
 * page, then zooms the last one and drags right to show that a zoomed image pans to its left edge
 * before the pager turns back a page. The helpers settle a page after a drag and find the child
 * view laid out at the pager's current item.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.utils.TouchImageView;
import de.norrenor.cardboard.utils.TouchImageViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    /**
     * Expected drawable for each page index, in the order the pager shows them, not in numeric
     * order.
     */
    private static final int[] ROOMS = { R.drawable.room0, R.drawable.room2, R.drawable.room6, R.drawable.room1,
            R.drawable.room4, R.drawable.room5, R.drawable.room3 };

    @Test
    public void swipesThroughTheRoomsZoomsPansAndOpensTheModelList() throws Exception {
        // the launcher's second entry, beside the splash screen
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("de.norrenor.cardboard");
        // Index 1 of the launcher activities resolved for the package; the activity class is
        // loaded from that name and must be a StartPageActivity.
        String entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(1).activityInfo.name;
        ActivityController<? extends StartPageActivity> controller = Robolectric.buildActivity(
                Class.forName(entry).asSubclass(StartPageActivity.class), main).setup();
        StartPageActivity activity = controller.get();
        assertFalse(activity.getActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver for ACTION_DOWNLOAD_COMPLETE is registered while the page is resumed and is
        // gone after pause.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(done));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < ROOMS.length; i++) {
            assertEquals(i, pager.getCurrentItem());
            BitmapDrawable image = (BitmapDrawable) currentPage(pager).getDrawable();
            // Each page's bitmap must come from the matching resource id in ROOMS.
            assertEquals(ROOMS[i], shadowOf(image.getBitmap()).getCreatedFromResId());
            // A drag with a negative horizontal step turns to the next page; on the last page it
            // turns nothing.
            TouchImageViewTest.drag(pager, 250, 200, -200, 0);
            idle(pager);
        }
        // Seven rooms give seven drags but only six turns, so the pager stays on index 6.
        assertEquals(ROOMS.length - 1, pager.getCurrentItem());

        // zoomed, a drag to the right pans the image until its left edge shows, then turns the page
        TouchImageView page = currentPage(pager);
        // The pinch zooms the current image, so it can now scroll left.
        TouchImageViewTest.pinch(pager, 160, 200, 200, 250, 600);
        assertTrue(page.canScrollHorizontally(-1));
        // The first drag only pans the zoomed image, so the page stays the same.
        TouchImageViewTest.drag(pager, 50, 200, 150, 0);
        idle(pager);
        assertEquals(ROOMS.length - 1, pager.getCurrentItem());
        TouchImageViewTest.drag(pager, 50, 200, 150, 0);
        idle(pager);
        // The second drag brings the image's left edge into view; it still does not turn the page.
        assertFalse(page.canScrollHorizontally(-1));
        assertEquals(ROOMS.length - 1, pager.getCurrentItem());
        TouchImageViewTest.drag(pager, 50, 200, 150, 0);
        idle(pager);
        // With the edge already shown, the third drag turns back one page, from index 6 to index
        // 5.
        assertEquals(ROOMS.length - 2, pager.getCurrentItem());

        activity.findViewById(R.id.buttonCardboard).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModelListActivity.class.getName(), next.getComponent().getClassName());
        controller.pause();
        // Pausing the activity removes the download-complete receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(done));
    }

    /** Lets the page settle: Robolectric draws no frames, whose draw would run computeScroll. */
    private static void idle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page laid out where the pager shows its current item. */
    private static TouchImageView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Pages sit side by side, each one pager width wide, so item i's page starts at i
            // times the width: with item 6 and a 480 px pager the page's left is 2880.
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (TouchImageView) child;
            }
        }
        throw new AssertionError("no page at item " + pager.getCurrentItem());
    }
}
