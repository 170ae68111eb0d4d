/*
 * Process-wide cancellation flag kept in one lazily created instance. Although it extends
 * Observable, setCancelled and reset only change the field and never notify observers, so callers
 * must poll isCancelled.
 */
package com.norteren.mediapocket.app.state;

import java.util.Observable;

public class CancelFlag extends Observable {
    private static CancelFlag instance = null;

    private boolean cancelled;
    
    private final String logTag = this.getClass().getSimpleName();
    
    private CancelFlag() {
    }

    public static synchronized CancelFlag getInstance() {
        if (instance == null) {
            instance = new CancelFlag();
        }

        return instance;
    }
    
    public void reset(){
        cancelled=false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
