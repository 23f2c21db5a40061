/*
 * Turns touches on a view into swipe callbacks: onTouch feeds each event to a GestureDetector, and
 * on a fling its listener calls onSwipeLeft or onSwipeRight when the move is mostly horizontal and
 * both distance and speed pass 100. Both callbacks do nothing unless overridden.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings on a view; override onSwipeLeft and onSwipeRight.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Pixels along x between the fling's first and last events; the fling must move strictly more.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    /**
     * Pixels per second along x, as the detector reports it.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the gesture so the following moves and the fling reach this detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both points no distance can be measured, so the fling is left unhandled.
            if (e1 == null || e2 == null) {
                return false;
            }
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // E.g. 150 left and 40 down at 800 px/s gives distanceX -150, beating 40 and 100, so
            // onSwipeLeft runs; equal x and y travel is ignored.
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
