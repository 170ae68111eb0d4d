/*
 * Callback a NickWheel fires after each advance, with the step amount.
 */
package com.norteren.mediapocket.app.widgets;

public interface NickWheelListener {
    public void onNickChanged( NickWheel wheel, int amount ) ;
}
