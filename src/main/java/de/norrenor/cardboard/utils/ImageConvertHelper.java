package de.norrenor.cardboard.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ImageConvertHelper {

    /**
     * Decodes the resource sampled down by the largest power of two that keeps it at least as
     * large as the (laid out) image view in both directions.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= imageView.getWidth()
                && options.outHeight / (inSampleSize * 2) >= imageView.getHeight()) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
