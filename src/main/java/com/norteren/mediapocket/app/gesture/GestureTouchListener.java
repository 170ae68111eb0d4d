/*
 * Touch listener that feeds every touch event to a GestureDetector whose GestureForwarder calls
 * back into this object's swipe, tap and long-press methods. Those hook methods do nothing here,
 * so subclasses override them to react.
 */
package com.norteren.mediapocket.app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public GestureTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureForwarder(this));

    }

    private float scale = 1f;

    /**
     * @param event the object containing the details of the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so the down event is consumed, because
        // GestureForwarder.onDown returns true.
        return detector.onTouchEvent(event);
    }


    /**
     * An empty hook that GestureForwarder calls for a rightward fling.
     */
    public void onSwipeRight() {

    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSingleTap() {
    }

    public void onLongPress() {
    }
}
