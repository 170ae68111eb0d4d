/*
 * Turns UploadCounter updates into a single finished signal for its own observers. On creation it
 * registers with the counter. On each counter notification it compares the number of processed
 * files with the total.
 */
package com.norteren.mediapocket.app.state;

import android.content.Context;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class UploadFinishWatcher extends Observable implements Observer {
    private static UploadFinishWatcher instance = null;

    private boolean finished = false;

    private String logTag = this.getClass().getSimpleName();

    private final UploadCounter uploadCounter;

    private final Context context;

    private UploadFinishWatcher(Context context) {
        this.context = context;
        // get reference to the counter instance
        uploadCounter = UploadCounter.getInstance(context);
        // register with upload counter( for successful or failed upload)
        uploadCounter.addObserver(this);
    }

    public static UploadFinishWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new UploadFinishWatcher(context);
        }

        return instance;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        Log.v(logTag, "setting finished!!!" + finished);
        
		setChanged();
        notifyObservers();
    }

    // failedCount, successCount updated
    @Override
    public void update(Observable observable, Object data) {

        // Example: with a total of 3, the third recorded outcome makes 2 + 1 == 3 and marks the
        // batch finished. With a total of 0, any counter notification, such as one from
        // setLastStatus, satisfies 0 + 0 == 0. Nothing here sets finished back to false.
        if (uploadCounter.getFailedCount() + uploadCounter.getSuccessCount() == uploadCounter.getTotalCount()) {
            setFinished(true);
        }
    }

}
