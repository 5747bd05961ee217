/*
 * Checks that decodeSampledBitmapFromResource shrinks the 320 x 200 room0 drawable by a power of
 * two chosen from the ImageView's laid-out size.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.norrenor.cardboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageConvertHelperTest {

    @Test
    public void samplesByThePowerOfTwoThatStillCoversTheView() {
        // room0 is 320 x 200
        assertDecoded(80, 50, 80, 50);
        // the width allows only 2, though the height would allow 4
        assertDecoded(100, 40, 160, 100);
        // A view larger than the image gives factor 1, the full size.
        assertDecoded(400, 400, 320, 200);
    }

    private static void assertDecoded(int viewWidth, int viewHeight, int width, int height) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Layout alone sets the view's width and height, which the helper reads; no parent or
        // measure pass is needed.
        view.layout(0, 0, viewWidth, viewHeight);
        Bitmap b = ImageConvertHelper.decodeSampledBitmapFromResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.room0, view);
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
    }
}
