package com.veldavik.mobile.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a list row's detail view: the view is made visible at its full height and drawn growing
 * downwards from startHeight pixels to that height, fading in. The layout is final from the
 * start, so the row is correct even if the animation never runs.
 */
public class PListExpandAnimation extends Animation {

    private static final long DURATION_MS = 300;

    private final int startHeight;
    private int height;

    public PListExpandAnimation(View view, int startHeight) {
        this.startHeight = startHeight;
        setDuration(DURATION_MS);
        // Made visible here, before the animation starts, so the view is laid out at its full
        // height that initialize receives.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A view with no height would divide by zero below; it is then drawn untransformed.
        if (height <= 0) {
            return;
        }
        // For startHeight 40 and height 200, at halfway shown is 120 and the scale 0.6. The clamp
        // keeps a startHeight above height or below zero within 0 to 1.
        float shown = startHeight + (height - startHeight) * interpolatedTime;
        // Scaled from the top edge, so the content unfolds downwards.
        t.getMatrix().setScale(1f, Math.max(0f, Math.min(1f, shown / height)));
        t.setAlpha(interpolatedTime);
    }
}
