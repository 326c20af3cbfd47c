package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view vertically from one offset to another (in pixels): a panel slides out with
 * (view, 1, height) and back in with (view, height, 0).
 */
public class ViewAnimation extends Animation {
    private final int fromY;
    private final int toY;

    public ViewAnimation(View view, int fromY, int toY) {
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setTranslate(0, fromY + (toY - fromY) * interpolatedTime);
    }
}
