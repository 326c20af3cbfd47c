/*
 * Image view that keeps a list of crop highlights in step with the image and routes touch gestures
 * to them. Pan, zoom and layout changes copy the view's translation or unrotated matrix into each
 * highlight's matrix and invalidate it, and onDraw paints the image and then every highlight. A
 * touch-down grabs the first highlight hit, moves drive it with pointer deltas, and on release the
 * view zooms and pans so that highlight is framed.
 */
package com.soundcloud.android.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Image view that draws crop highlights and lets the user move or resize them by touch.
 */
public class CropImageView extends ImageViewTouchBase {

    /**
     * Read in onTouchEvent as a CropImageActivity to check whether a save is in progress.
     */
    Context context;
    /**
     * Every highlight in highlightViews is drawn, translated and re-matrixed along with the image; motionHighlightView is the one
     * grabbed on touch-down and is null between gestures.
     */
    ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();
    HighlightView motionHighlightView;

    /**
     * Zooms so the highlight's drawn rect fills about 60% of the view's tighter dimension, then
     * pans it into view. Example: a 200x100 rect in a 1000x800 view at scale 1 gives z1=3.0 and
     * z2=4.8, so zoom=3.0; the relative change 2/3 exceeds 0.1, so zoomTo goes to 3.0 about the
     * crop centre with a duration argument of 300.
     */
    private void centerBasedOnHighlightView(HighlightView hv) {
        Rect imageRect = hv.drawRect;

        float width = imageRect.width();
        float height = imageRect.height();

        float thisWidth = getWidth();
        float thisHeight = getHeight();

        float z1 = thisWidth / width * .6f;
        float z2 = thisHeight / height * .6f;

        float zoom = Math.min(z1, z2);
        zoom = zoom * this.getScale();
        // Never targets a scale below 1, even when the highlight is larger than the view.
        zoom = Math.max(1, zoom);

        // Skips zooming when the target is within 10% of the current scale, so small drags don't
        // re-zoom on every release.
        if ((Math.abs(zoom - getScale()) / zoom) > .1) {
            // The crop centre is mapped through the unrotated matrix to get the view point to zoom
            // about.
            float[] coordinates = new float[] {hv.cropRect.centerX(), hv.cropRect.centerY()};
            getUnrotatedMatrix().mapPoints(coordinates);
            zoomTo(zoom, coordinates[0], coordinates[1], 300F);
        }
        ensureVisible(hv);
    }

    /**
     * Pans by the amount that brings the highlight's drawn rect inside the view's bounds; a left
     * or top overshoot takes priority over right or bottom. Example: getLeft()=0 and r.left=-30
     * give panDeltaX1=30, so the view pans 30 to the right.
     */
    private void ensureVisible(HighlightView hv){
        Rect r = hv.drawRect;

        int panDeltaX1 = Math.max(0, getLeft() - r.left);
        int panDeltaX2 = Math.min(0, getRight() - r.right);

        int panDeltaY1 = Math.max(0, getTop() - r.top);
        int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            panBy(panDeltaX, panDeltaY);
        }
    }
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the same translation to every highlight so they stay over the same image pixels
     * while panning.
     */
    @Override
    protected void postTranslate(float dx, float dy) {
        super.postTranslate(dx, dy);
        for (HighlightView hv : highlightViews) {
            hv.matrix.postTranslate(dx, dy);
            hv.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Highlights are only re-synced and refitted while a bitmap is displayed.
        if (bitmapDisplayed.getBitmap() != null) {
            for (HighlightView hv : highlightViews) {
                // Each highlight's matrix is reset from getUnrotatedMatrix so its rect follows the
                // relaid-out image; only the focused highlight is then refitted.
                hv.matrix.set(getUnrotatedMatrix());
                hv.invalidate();
                if (hv.hasFocus()) {
                    centerBasedOnHighlightView(hv);
                }
            }
        }
    }

    /**
     * Gesture state set on ACTION_DOWN: the hit code for the grabbed highlight, the last accepted
     * pointer position for move deltas, and the id of the pointer that began the gesture.
     */
    private int motionEdge;
    private float lastX;
    private float lastY;
    private int validPointerId;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // context must be a CropImageActivity or the cast throws; while it is saving, touches go
        // unhandled.
        if(((CropImageActivity)context).isSaving()){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A hit value of 1 misses the highlight, 32 moves it, anything else resizes it.
                for (HighlightView cropping : highlightViews) {
                    int m = cropping.getHit(event.getX(), event.getY());
                    if (m != 1) {
                        motionEdge = m;
                        motionHighlightView = cropping;
                        lastX = event.getX();
                        lastY = event.getY();
                        validPointerId = event.getPointerId(event.getActionIndex());
                        motionHighlightView.setMode(
                            motionEdge == 32
                                ? HighlightView.ModifyMode.Move
                                : HighlightView.ModifyMode.Grow);
                        // This break leaves only the for loop, so the first highlight in list
                        // order that reports a hit is the one grabbed.
                        break;
                    }
                }
                // Down is consumed even when no highlight is hit, so the view keeps receiving the
                // move and up events of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                if (motionHighlightView != null) {
                    centerBasedOnHighlightView(motionHighlightView);
                    motionHighlightView.setMode(HighlightView.ModifyMode.None);
                }
                // Cleared even when nothing was grabbed, so the next gesture starts with no
                // highlight.
                this.motionHighlightView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves from any pointer other than the one that started the gesture are ignored;
                // deltas are since the last accepted move, e.g. x going from 100 to 112 passes
                // dx=12.
                if (motionHighlightView != null && event.getPointerId(event.getActionIndex()) == validPointerId) {
                    motionHighlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                // While zoomed, the move is consumed before center() runs.
                if(getScale() != 1F){
                    return true;
                }
                break;
            // Any other action, such as a cancel or a masked pointer action, is consumed without
            // calling center().
            default:
                return true;
        }
        // Reached after an up, or after a move while the scale is exactly 1.
        center();
        return true;
    }

    /**
     * After each zoom step every highlight takes the new unrotated matrix, so its drawn rect
     * tracks the image.
     */
    @Override
    protected void zoomTo(float s, float x, float y) {
        super.zoomTo(s, x, y);
        for (HighlightView cropping : highlightViews) {
            cropping.matrix.set(getUnrotatedMatrix());
            cropping.invalidate();
        }
    }

    /**
     * Invalidates so the new highlight is drawn on the next pass; the list does not filter
     * duplicates, so adding one twice draws it twice.
     */
    public void add(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }
}
