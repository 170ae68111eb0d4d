/*
 * Shared completed/total counter for progress display. setCompleted and setTotal notify observers
 * after each change, while reset zeroes both without notifying.
 */
package com.norteren.mediapocket.app.state;

import java.util.Observable;

public class ProgressTracker extends Observable {
    private static ProgressTracker instance = null;

    private int completed, total;

    private String logTag = this.getClass().getSimpleName();

    private ProgressTracker() {

    }

    public static synchronized ProgressTracker getInstance() {
        if (instance == null) {
            instance = new ProgressTracker();

        }

        return instance;
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public void reset() {
        completed = 0;
        total = 0;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(final int completed) {
        this.completed = completed;
        notifyChanged();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
        notifyChanged();
    }
    
    public int getPercent(){
        // Integer percentage that truncates: 3 of 4 gives 75 and 1 of 3 gives 33. A total of 0 is
        // reported as 100, which avoids dividing by zero.
        return (total==0)?100:(completed*100)/total; 
    }
}
