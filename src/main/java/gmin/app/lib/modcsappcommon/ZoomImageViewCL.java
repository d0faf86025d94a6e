/*
 * Shows a drawable that the user can pinch-zoom and drag, with the image kept within set bounds.
 * On each size change while the zoom is 1, onMeasure fits the drawable inside the view, centered
 * with its aspect ratio kept, and records that fitted size as contentWidth/contentHeight. The
 * touch listener sends every event to the ScaleGestureDetector first, so ScaleListener can scale
 * imageMatrix and set touchMode to 2, which stops ACTION_MOVE from dragging. Panning, pinching and
 * measuring all finish with fixTranslation, which clamps the matrix translation using the shared
 * zoom, content and view sizes.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageViewCL extends ImageView {

    /**
     * Size of the fitted drawable at zoom 1, set in onMeasure; it is multiplied by currentZoom to
     * get the on-screen size.
     */
    protected float contentWidth, contentHeight;
    /**
     * currentZoom tracks the scale applied to imageMatrix on top of the fit-to-view scale, and
     * stays within [minZoom, maxZoom].
     */
    float minZoom=1f, maxZoom=3f, currentZoom=1f;
    int viewWidth, viewHeight, prevWidth, prevHeight;
    Matrix imageMatrix;

    public ZoomImageViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 0 means idle, 1 means dragging (set on ACTION_DOWN) and 2 means pinching (set in
     * onScaleBegin).
     */
    int touchMode = 0;
    Context context;
    float [] matrixValues;
    PointF downPoint = new PointF(), lastTouch = new PointF();
    ScaleGestureDetector scaleDetector;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float originalScale = currentZoom;
                currentZoom *= scaleFactor;
                if (currentZoom > maxZoom) {
                    currentZoom = maxZoom;
                    // The factor is recomputed so the matrix lands exactly on the limit: at zoom
                    // 2.5, a factor of 1.6 would give 4.0, so currentZoom becomes 3 and the factor
                    // becomes 3 / 2.5 = 1.2.
                    scaleFactor = maxZoom / originalScale;
                } else if (currentZoom < minZoom) {
                    currentZoom = minZoom;
                    scaleFactor = minZoom / originalScale;
                }
                // While either scaled dimension still fits inside the view, scaling is centered on
                // the view; otherwise it is centered on the fingers' focus point.
                if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
                    imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                else
                    imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
            return true;
        }
    }

    private void init(Context context) {
        // Makes the view clickable so the performClick call on a tap has an effect.
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        // ScaleType MATRIX is needed so the ImageView draws through imageMatrix.
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event before the switch, so onScaleBegin can change
                // touchMode before ACTION_MOVE checks it.
                scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(curr);
                        downPoint.set(lastTouch);
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            final float deltaX = curr.x - lastTouch.x;
                            final float deltaY = curr.y - lastTouch.y;
                            // Uses the current on-screen size of the content to decide, per axis,
                            // whether dragging is allowed at all.
                            float scaleWidth = contentWidth * currentZoom;
                            float scaleHeight = contentHeight * currentZoom;
                            float fixTransX = dragDelta(deltaX, viewWidth, scaleWidth);
                            float fixTransY = dragDelta(deltaY, viewHeight, scaleHeight);
                            imageMatrix.postTranslate(fixTransX, fixTransY);
                            fixTranslation();
                            // The reference point moves with each step, so each move translates
                            // only by the distance since the previous event.
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(curr.x - downPoint.x);
                        int yDiff = (int) Math.abs(curr.y - downPoint.y);
                        // A lift within 3 px of the down point on both axes counts as a tap; for
                        // example, 2.9 px truncates to 2 and still counts.
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Leaving touchMode at 0 here keeps ACTION_MOVE from panning after a pinch
                        // until a new ACTION_DOWN sets it to 1.
                        touchMode = 0;
                        break;

                }
                // postScale and postTranslate change the matrix object in place, so it is set
                // again and the view is redrawn after every event.
                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });
    }

    void fixTranslation() {
        // Reads the current translation from the matrix and shifts it back inside the range that
        // boundsCorrection allows for each axis.
        imageMatrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = boundsCorrection(transX, viewWidth, contentWidth * currentZoom);
        float fixTransY = boundsCorrection(transY, viewHeight, contentHeight * currentZoom);
        if (fixTransX != 0 || fixTransY != 0)
            imageMatrix.postTranslate(fixTransX, fixTransY);
    }

    // dragging is only allowed along an axis where the content is larger than the view
    float dragDelta(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize)
            return 0;
        return delta;
    }

    // returns the shift needed to keep the offset within the allowed range
    float boundsCorrection(float offset, float viewSize, float contentSize) {
        float minOffset = 0;
        float maxOffset = 0;
        if (contentSize <= viewSize) {
            maxOffset = viewSize - contentSize;
        } else {
            minOffset = viewSize - contentSize;
        }
        if (offset < minOffset)
            return -offset + minOffset;
        else if (offset > maxOffset)
            return -offset + maxOffset;
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewW = MeasureSpec.getSize(widthMeasureSpec);
        int viewH = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth=viewW; viewHeight=viewH;
        // Does nothing when the size is unchanged or either side is 0, so the fit runs only once
        // per new size.
        if (prevWidth == viewWidth && prevHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
            return;
        prevHeight = viewHeight;
        prevWidth = viewW;
        // The image is refitted only at zoom 1; when zoomed, only the translation is clamped to
        // the new view size.
        if (currentZoom == 1) {
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            float scaleX = (float) viewW / (float) bmWidth;
            float scaleY = (float) viewH / (float) bmHeight;
            // The smaller ratio makes the whole image fit. For a 1080x1920 view and a 2000x1000
            // image, scale is 0.54, so the content is 1080x540 and is shifted down by (1920 - 540)
            // / 2 = 690.
            float scale = Math.min(scaleX, scaleY);
            imageMatrix.setScale(scale, scale);
            float redundantYSpace = (float) viewH - (scale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;
            imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
            // Equals the drawable size times the fit scale, in view pixels.
            contentWidth = viewWidth - (2 * redundantXSpace);
            contentHeight = viewHeight - (2 * redundantYSpace);
            setImageMatrix(imageMatrix);
        }
        fixTranslation();
    }

    public void setMaxZoom(float maxScale) { this.maxZoom = maxScale; }
}
