/*
 * Draws its drawable through one Matrix that starts as a centred fit and is then changed by pinch
 * and drag gestures. Every touch goes to a ScaleGestureDetector and to a GestureDetector. Each
 * change is followed by applyMatrix, which maps the image bounds through the matrix and shifts
 * them so the image is centred along short sides and fills the view along long ones. A new
 * drawable or a new view size resets both the matrix and the zoom.
 */
package com.pelladex.client.view;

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
 * Image view that fits its image, zooms with a pinch and pans a zoomed image. A tap is passed to
 * the click listener. While the image can pan sideways, a parent pager does not take the drag.
 */
public class ScalableImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    /**
     * Maps drawable pixels to view pixels; every gesture adds to it with post operations.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * A scratch rectangle reused for the mapped image bounds, so no object is created per touch
     * event.
     */
    private final RectF mRect = new RectF();
    /**
     * Zoom relative to the fitted image.
     */
    private float mScale = 1f;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ScalableImageView(Context context) {
        this(context, null);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type the view would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps a pager parent from taking over the touch stream once a pinch starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The zoom stays between the fitted size and MAX_SCALE
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                // Example: at mScale 3, a detector factor of 2 is cut to 4/3, which brings mScale
                // to exactly 4; at mScale 1, a factor of 0.5 is raised to 1, so the image never
                // shrinks below the fitted size.
                mScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the old position minus the new one, so negating them
                // moves the image along with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!mapImageRect()) {
            return false;
        }
        // The 1 px tolerance absorbs float rounding, so a fitted image, whose mapped edges sit at
        // 0 and at the view width, reports no scroll and lets the pager take the swipe.
        return (direction > 0) ? mRect.right > getWidth() + 1 : mRect.left < -1;
    }

    /**
     * Fits the image into the view, centred. Also called by the super constructor, before the
     * fields are set.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The size check skips fitting before layout, while the width or height is still 0.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.setRectToRect(mRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Centres a side of the image that is smaller than the view, else keeps the view covered.
     */
    private void applyMatrix() {
        if (!mapImageRect()) {
            return;
        }
        mMatrix.postTranslate(getOffset(mRect.left, mRect.right, getWidth()),
                getOffset(mRect.top, mRect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private boolean mapImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        return true;
    }

    /**
     * Example with size 500: an image spanning 100 to 300 gets (500 - 200) / 2 - 100 = 50, which
     * moves it to 150..350; one spanning 50 to 1050 gets -50, pinning its left edge to 0; one
     * spanning -600 to 400 gets 100, pinning its right edge to 500.
     */
    private static float getOffset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

}
