/*
 * Shows its drawable fitted and centred, and lets the user pinch-zoom up to five times that fit,
 * drag to pan while zoomed, and double-tap back to the fit. Every placement change goes through
 * one Matrix. reset builds the fit from the view and drawable sizes, the pinch listener scales
 * about the fingers, and onTouchEvent translates on drags. After each scale or drag, constrain
 * keeps the image over the view. The fields base and scale hold the fitted scale and the current
 * scale, and a confirmed single tap is passed on as a click.
 */
package cn.com.miretia.hothair;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomPhoto extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    /**
     * Fit scale from reset and the lower bound for zooming out.
     */
    private float base = 1f;
    /**
     * Current absolute scale. Pinch steps post only the ratio to this, so it stays equal to the
     * matrix scale.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;

    ZoomPhoto(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        pinch = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Clamped to between base and 5 * base. For example, with base 0.5, scale 2.4
                    // and factor 1.1, 2.64 becomes 2.5.
                    float next = Math.max(base, Math.min(base * 5f,
                        scale * detector.getScaleFactor()));
                    // The matrix already carries the old scale, so only the ratio is applied,
                    // about the pinch focus.
                    matrix.postScale(next / scale, next / scale,
                        detector.getFocusX(), detector.getFocusY());
                    scale = next;
                    // Zooming out about an off-centre focus can leave a gap at an edge, and
                    // constrain moves the image to close it.
                    constrain();
                    setImageMatrix(matrix);
                    return true;
                }
            });
        gestures = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the detector keep following the sequence so that
                // taps and double taps are recognised.
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onDoubleTap(MotionEvent event) {
                    reset();
                    return true;
                }
                @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                    performClick();
                    return true;
                }
            });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Any size change re-fits the image and drops the current zoom.
        reset();
    }

    void reset() {
        Drawable drawable = getDrawable();
        // Before layout or without an image, nothing changes and base keeps its earlier value.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
        // Fits the whole image. For example, a 1000x800 view and a 2000x1000 image give min(0.5,
        // 0.8) = 0.5. The image is drawn at 1000x500 and shifted down (800 - 500) / 2 = 150.
        scale = base = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(),
            getHeight() / (float) drawable.getIntrinsicHeight());
        matrix.reset();
        matrix.postScale(base, base);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * base) / 2f,
            (getHeight() - drawable.getIntrinsicHeight() * base) / 2f);
        setImageMatrix(matrix);
    }

    void constrain() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        float[] values = new float[9];
        matrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        // A scaled image narrower than the view is centred. A wider one keeps x between viewWidth
        // - width and 0, so neither edge shows a gap. For example, with view 1000 and width 2000,
        // x = 100 becomes 0 and x = -1200 becomes -1000.
        float dx = width <= getWidth() ? (getWidth() - width) / 2f
            : Math.min(0f, Math.max(getWidth() - width, x));
        float dy = height <= getHeight() ? (getHeight() - height) / 2f
            : Math.min(0f, Math.max(getHeight() - height, y));
        // Posts only the difference, so the scale part of the matrix is untouched.
        matrix.postTranslate(dx - x, dy - y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A parent may intercept only while the image is at fit scale and one finger is down.
        getParent().requestDisallowInterceptTouchEvent(scale > base || event.getPointerCount() > 1);
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Single-finger drag pans only while zoomed in
                if (!pinch.isInProgress() && event.getPointerCount() == 1) {
                    if (scale > base) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        constrain();
                        setImageMatrix(matrix);
                    }
                    break;
                }
                // Multi-finger or pinch moves return early and leave lastX and lastY unchanged.
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left down pans from here on, from where it is now.
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(rest);
                lastY = event.getY(rest);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
        // Reached only from down and single-finger moves, so the next drag step is measured from
        // here.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
