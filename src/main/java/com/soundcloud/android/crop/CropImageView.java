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
public class CropImageView extends d_2 {

    Context y;
    /**
     * Every highlight in w is drawn, translated and re-matrixed along with the image; x is the one
     * grabbed on touch-down and is null between gestures.
     */
    ArrayList<c_2> w = new ArrayList<c_2>();
    c_2 x;

    /**
     * Zooms so the highlight fills about 60% of the view, then pans it into view.
     */
    private void s(c_2 hv) {
        Rect imageRect = hv.b;

        float width = imageRect.width();
        float height = imageRect.height();

        float thisWidth = getWidth();
        float thisHeight = getHeight();

        // Example: a 1000x800 view and a 200x100 rect give z1 = 3 and z2 = 4.8; the smaller, 3,
        // times the current scale is the target, and it is never below 1.
        float z1 = thisWidth / width * .6f;
        float z2 = thisHeight / height * .6f;

        float zoom = Math.min(z1, z2);
        zoom = zoom * this.getScale();
        zoom = Math.max(1, zoom);

        // Zoom changes under 10% are skipped, e.g. scale 2.8 against target 3 gives about 0.067.
        if ((Math.abs(zoom - getScale()) / zoom) > .1) {
            float[] coordinates = new float[] {hv.a.centerX(), hv.a.centerY()};
            getUnrotatedMatrix().mapPoints(coordinates);
            q(zoom, coordinates[0], coordinates[1], 300F);
        }
        t(hv);
    }

    /**
     * Pans just enough to bring the rect's edges inside the view bounds.
     */
    private void t(c_2 hv){
        Rect r = hv.b;

        int panDeltaX1 = Math.max(0, getLeft() - r.left);
        int panDeltaX2 = Math.min(0, getRight() - r.right);

        int panDeltaY1 = Math.max(0, getTop() - r.top);
        int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

        // If both sides overflow, the left or top correction wins over the right or bottom one.
        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            j(panDeltaX, panDeltaY);
        }
    }
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void k(float dx, float dy) {
        super.k(dx, dy);
        for (c_2 hv : w) {
            hv.c.postTranslate(dx, dy);
            hv.n();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (c_2 hv : w) {
            hv.c(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Highlights are only re-synced and refitted while p.a() is non-null.
        if (p.a() != null) {
            for (c_2 hv : w) {
                hv.c.set(getUnrotatedMatrix());
                hv.n();
                if (hv.l()) {
                    s(hv);
                }
            }
        }
    }

    private int B;
    private float z;
    private float A;
    private int C;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y must be a CropImageActivity or the cast throws; while its q() is true, touches go
        // unhandled.
        if(((CropImageActivity)y).q()){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A hit value of 1 misses the highlight, 32 moves it, anything else resizes it.
                for (c_2 cropping : w) {
                    int m = cropping.h(event.getX(), event.getY());
                    if (m != 1) {
                        B = m;
                        x = cropping;
                        z = event.getX();
                        A = event.getY();
                        // The pointer id is kept so moves from other fingers are ignored.
                        C = event.getPointerId(event.getActionIndex());
                        x.r(
                            B == 32
                                ? c_2.b_2.Move
                                : c_2.b_2.Grow);
                        break;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (x != null) {
                    s(x);
                    x.r(c_2.b_2.None);
                }
                this.x = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (x != null && event.getPointerId(event.getActionIndex()) == C) {
                    // Applies only the delta since the last event, then moves the anchor, so drag
                    // steps never add up twice.
                    x.k(B, event.getX() - z, event.getY() - A);
                    z = event.getX();
                    A = event.getY();
                }
                // While zoomed, the move is consumed before b() runs.
                if(getScale() != 1F){
                    return true;
                }
                break;
            default:
                return true;
        }
        // Reached only after touch-up, or after a move at scale 1.
        b();
        return true;
    }

    @Override
    protected void p(float s, float x, float y) {
        super.p(s, x, y);
        for (c_2 cropping : w) {
            cropping.c.set(getUnrotatedMatrix());
            cropping.n();
        }
    }

    /**
     * Adds the highlight and redraws; the same one can be added more than once.
     */
    public void r(c_2 hv) {
        w.add(hv);
        invalidate();
    }
}
