/*
 * Drives the image through a single Matrix. fitImage resets it to a centred fit whenever the
 * drawable or the view size changes, pinch gestures scale it around the focus point, and
 * one-finger moves translate it. zoom tracks the scale relative to that fit, so pinching stays
 * between 1 and maxZoom and dragging works only once zoomed in.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and lets the user pinch-zoom it, from the
 * fitted size up to the maximum zoom, and drag it while zoomed.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float maxZoom = 3f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the running product stays in range: at zoom 2.5 with maxZoom
                // 3, a factor of 1.5 is cut to 1.2, giving exactly 3.
                float factor = Math.max(1f / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole image centred in the view, at zoom 1. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Waits until both a drawable and a laid-out size exist; onSizeChanged calls it again once
        // the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // lastX and lastY are updated on every event, so the first move after a finger goes down
        // translates from that down point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
