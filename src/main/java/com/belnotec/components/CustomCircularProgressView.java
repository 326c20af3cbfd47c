/*
 * Draws a 270-degree arc in the app's green that spins while an animation runs. startAnimation
 * drives a repeating ValueAnimator whose updates store the arc's start angle in angle and redraw
 * the view. onDraw paints the arc from that angle. stopAnimation cancels the animator, and
 * detaching the view from its window also calls it so the animator stops.
 */
package com.belnotec.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.belnotec.R;

/**
 * An indeterminate round progress: an arc that turns while the animation runs.
 */
public class CustomCircularProgressView extends View {
    /**
     * Anti-aliased, stroke-only paint; its stroke width also serves as the inset in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float angle;

    public CustomCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(ContextCompat.getColor(context, R.color.color_app_green));
    }

    public void startAnimation() {
        // Cancels any running animator first, so calling start twice never leaves two animators
        // writing the same angle.
        stopAnimation();
        // Each pass sweeps 0 to 360 degrees in 1000 ms at a constant rate and repeats without end,
        // so the arc makes one full turn per second.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by its width keeps it inside the
        // view; a 100×100 view gets bounds from 6 to 94.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A 270-degree sweep from the current angle leaves a 90-degree gap that turns with it.
        canvas.drawArc(bounds, angle, 270f, false, paint);
    }
}
