/*
 * Callback interface with one method that signals an action has completed.
 */
package com.norteren.mediapocket.app.callback;

public interface ActionCallback {
    public abstract void onComplete();
}
