/*
 * Holds one process-wide stopped flag that upload code can observe. The instance keeps the context
 * from its first getInstance call; contexts passed later are ignored.
 */
package com.norteren.mediapocket.app.state;

import android.content.Context;
import android.util.Log;

import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.Observable;

public class StopState extends Observable {
    private static StopState instance = null;

    private boolean stopped = false;
    
    private String logTag = this.getClass().getSimpleName();
    
    private Context context;

    private StopState(Context context) {
       this.context = context;
    }

    public static StopState getInstance(Context context) {
        if (instance == null) {
            instance = new StopState(context);
        }

        return instance;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        Log.v(logTag, "setting stopped!!!" + stopped);
        // Stopping shuts down the Dropbox file system first, so the shutdown runs before any
        // observer is notified; setting false only notifies.
        if(stopped)
            DropboxSyncHelper.shutDownFileSystem(context);
        setChanged();
        notifyObservers();
    }
}
