/*
 * Singleton that holds the parameters of the next upload request and turns them into a launch.
 * Callers fill it through the setters, then call startUpload. That method looks up the MediaItem
 * for the stored MD5 in the datastore and passes it, with the action, search term and activity, to
 * IntentLauncher.launchWithSearch. The instance keeps the context from its first getInstance call.
 */
package com.norteren.mediapocket.app.state;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.norteren.mediapocket.app.datastore.DatastoreQuery;
import com.norteren.mediapocket.app.launcher.IntentLauncher;
import com.norteren.mediapocket.app.model.MediaItem;

import java.util.Observable;
import java.util.Observer;

public class UploadController extends Observable implements Observer {
    private static UploadController instance = null;

    private String fileMd5, filePath, action, category;
    
    private String searchTerm;
    private Activity activity;

    private Context context;
    private String logTag;

    TransferInfo transferInfo;
    UploadProgress uploadProgress;

    /**
     * Building the controller registers it with the shared UploadProgress and TransferInfo
     * instances. Observable keeps those references, so the controller stays reachable as long as
     * those singletons do.
     */
    private UploadController(final Context context) {
        this.context = context;
        logTag = this.getClass().getSimpleName();
        transferInfo = TransferInfo.getInstance();
        uploadProgress = UploadProgress.getInstance();

        // register with upload progress tracker
        uploadProgress.addObserver(this);

        // register with transfer info events
        transferInfo.addObserver(this);

    }

    public static synchronized UploadController getInstance(Context context) {
        if (instance == null) {
            instance = new UploadController(context);

        }

        return instance;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Uses whatever fileMd5, action, searchTerm and activity the setters last stored, so set them
     * before calling; any that were never set are passed on as null.
     */
    public void startUpload() {
        // Log line only: it reads the current progress and status from UploadProgress and the
        // stored file path, none of which affect the launch.
        Log.v(logTag, "progress =" + uploadProgress.getProgress() + " state = " + uploadProgress.getStatus()
                + " filePAth = " + getFilePath());

        // read data from database to get the mediaItem
        MediaItem mediaItem = DatastoreQuery.findByMd5(fileMd5, context);
        
        IntentLauncher.launchWithSearch(context, action, mediaItem, searchTerm, activity);
    }

    @Override
    public void update(Observable observable, Object data) {
       
    }

    public void setFileMd5(final String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

}
