package de.norrenor.cardboard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its bitmap fitted to the view, zooms it with a pinch (1 to MAX_ZOOM times the fitted
 * size, around the fingers) and pans the zoomed image with a drag. Bounds: an image side no larger
 * than the view is centred, a larger one always covers the view, so no gap opens at an edge.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 3f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /** Zoom relative to the fitted size. */
    private float zoom = 1f;
    /** Position of the image's left and top edge in the view, and its shown width. */
    private float transX, transY, imageWidth;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                // The image point under the fingers stays under them.
                transX = detector.getFocusX() - (detector.getFocusX() - transX) * newZoom / zoom;
                transY = detector.getFocusY() - (detector.getFocusY() - transY) * newZoom / zoom;
                zoom = newZoom;
                updateMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            // A pinch belongs to the image, not to a pager around it.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!scaleDetector.isInProgress()) {
                transX += event.getX() - lastX;
                transY += event.getY() - lastY;
                updateMatrix();
            }
            break;
        }
        // Once the first finger lifts, the drag continues with the second one (index 0 from then).
        int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(i);
        lastY = event.getY(i);
        return true;
    }

    /**
     * Negative direction: hidden image on the left; positive: on the right.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? transX < 0 : transX > getWidth() - imageWidth;
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0) {
            // Applied again once both the image and the view's size are known.
            return;
        }
        float scale = zoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        imageWidth = d.getIntrinsicWidth() * scale;
        transX = bound(transX, imageWidth, getWidth());
        transY = bound(transY, d.getIntrinsicHeight() * scale, getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    private static float bound(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(trans, 0));
    }
}
