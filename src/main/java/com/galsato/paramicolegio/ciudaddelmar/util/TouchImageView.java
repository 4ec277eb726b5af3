/*
 * Displays the drawable through an image matrix that is the fit-centre baseMatrix followed by the
 * user's zoomMatrix. Every touch event goes to a scale detector, where a pinch calls zoomBy, and
 * to a gesture detector, where a scroll pans and a double tap switches between fitted and zoomed.
 * Each change to zoomMatrix is followed by fixTranslation and then applyMatrix, so the drawn image
 * never leaves a gap it could fill. resetZoom rebuilds the base and clears the zoom whenever the
 * image or the view size changes.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom (from fit-to-view up to setMaxZoom) and panning of
 * the zoomed image. A new image starts again fitted to the view.
 */
public class TouchImageView extends ImageView {

    /**
     * Image matrix = fit-center (base) followed by the user's zoom and pan (zoom).
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only uniform scales and translations; the identity means fitted, at zoom 1.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch matrix reused by fixTranslation and applyMatrix, so no matrix is allocated per touch
     * event.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Buffer for getZoom to read the zoom matrix into.
     */
    private final float[] values = new float[9];

    /**
     * Upper limit used by zoomBy; the lower limit is always 1.
     */
    private float maxZoom = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX is needed so that ImageView draws with the matrix set in applyMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous event, so zoomBy multiplies it onto the
                // current zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report the scroll and double
                // tap of the same gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in: back to fit. Fitted: zoom in around the tap.
                if (getZoom() > 1f) {
                    zoomMatrix.reset();
                    applyMatrix();
                } else {
                    // From fitted zoom 1 this targets 2.5, or 2 when maxZoom is 2.
                    zoomBy(Math.min(DOUBLE_TAP_ZOOM, maxZoom), e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /**
     * The current zoom is not clamped; the new limit applies from the next zoomBy.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called after super so that getDrawable already returns the new image.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size; before layout the size is 0 and resetZoom returns
        // early.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    private void resetZoom() {
        // The super constructor may set an image before the fields exist.
        if (baseMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        // With no image, no size yet, or no intrinsic size there is nothing to fit, and both
        // matrices stay as they were.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        applyMatrix();
    }

    private float getZoom() {
        zoomMatrix.getValues(values);
        // Since zoomMatrix holds uniform scales only, MSCALE_X is the zoom; translations do not
        // affect it.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Scales around (focusX, focusY), keeping the zoom between 1 (fitted) and maxZoom.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        float target = Math.max(1f, Math.min(zoom * factor, maxZoom));
        // E.g. zoom 2.8, factor 1.2, maxZoom 3: the target is 3 and the step is 3/2.8, about 1.07.
        float scale = target / zoom;
        zoomMatrix.postScale(scale, scale, focusX, focusY);
        fixTranslation();
        applyMatrix();
    }

    /**
     * Keeps the image inside the view: centred on an axis where it is smaller than the view,
     * with no empty border where it is larger.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Yields the image's on-screen bounds under the full matrix.
        drawMatrix.mapRect(rect);

        zoomMatrix.postTranslate(getFix(rect.left, rect.right, getWidth()),
                getFix(rect.top, rect.bottom, getHeight()));
    }

    private float getFix(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // E.g. view 1000, image 600 wide with left edge at 100: (1000-600)/2-100 = 100, which
            // moves it to 200..800.
            return (viewSize - size) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            // E.g. view 1000, image end at 900: a shift of +100 closes the gap on the right.
            return viewSize - end;
        }
        return 0;
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Base first, then zoom, so zoom and pan act in view coordinates after the fit.
        setImageMatrix(drawMatrix);
    }
}
