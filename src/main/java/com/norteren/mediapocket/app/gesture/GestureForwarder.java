/*
 * Gesture listener that turns GestureDetector callbacks into the owning GestureTouchListener's
 * hook methods. Long presses and confirmed single taps are passed straight on. A fling is classed
 * by its dominant axis into one of four swipes, or treated as a tap when it is too short or too
 * slow.
 */
package com.norteren.mediapocket.app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureForwarder extends GestureDetector.SimpleOnGestureListener {

    final GestureTouchListener owner;

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown claims the touch sequence, so later move and up events still
        // reach the detector and it can report taps, long presses and flings.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        owner.onLongPress();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        owner.onSingleTap();
        return false;
    }

    GestureForwarder(GestureTouchListener owner) {
        this.owner = owner;
    }


    /**
     * Both thresholds are in raw event units: pixels for distance, and pixels per second for
     * velocity.
     */
    private float SWIPE_MIN_DISTANCE = 100f;
    private float SWIPE_THRESHOLD_VELOCITY = 100f;

    public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {

        final float xDistance = e2.getX() - e1.getX();
        final float yDistance = e2.getY() - e1.getY();

        // The axis with the larger travel wins, and it must also pass both thresholds. For dx=150,
        // dy=-40, vx=300, the fling is horizontal and positive, so onSwipeRight is called. For
        // dy=-180, dx=20, vy=-400, onSwipeUp is called.
        if (Math.abs(xDistance) > Math.abs(yDistance) && Math.abs(xDistance) > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            if (xDistance > 0)
                owner.onSwipeRight();
            else if (xDistance < 0)
                owner.onSwipeLeft();


        } else if ((Math.abs(yDistance) > Math.abs(xDistance)) && Math.abs(yDistance) > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

            if (yDistance < 0)
                owner.onSwipeUp();
            else if (yDistance > 0)
                owner.onSwipeDown();


        } else {
            // A fling that fails both checks, such as one 60 px long, is reported as a single tap.
            owner.onSingleTap();

        }


        return false;
    }
}
