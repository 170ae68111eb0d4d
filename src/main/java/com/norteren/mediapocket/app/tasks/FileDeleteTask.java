/*
 * Deletes files from the app directory on a background thread behind a non-cancelable progress
 * dialog, then can ask the AppSettings screen to unlink Dropbox. The first execute argument picks
 * the target: "deleteThumbnail" removes only names accepted by ThumbnailFileFilter, and
 * "deleteFiles" removes every entry the directory lists. An optional second argument of "unlink"
 * calls AppSettings.unlinkDropbox after the dialog closes, but only when the activity context is
 * an AppSettings.
 */
package com.norteren.mediapocket.app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.activity.AppSettings;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.io.FilenameFilter;

public class FileDeleteTask  extends AsyncTask{

    Context context;

    private Context activity;
    private String logTag = this.getClass().getSimpleName();
    private ProgressDialog progressDialog;
    private String action;
    private ImageView imageView;

    public FileDeleteTask(Context context, final Context activity){

        this.context = context;
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
    }

     @Override
    protected void onPreExecute() {
        progressDialog.setMessage(this.context.getString(R.string.delete_files_txt));
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return deleteFiles(params) ;
    }

    @Override
    protected void onPostExecute(Object o) {
        finishDelete((Void) o);
    }

    /**
     * With no arguments nothing is deleted. Both arguments are read through toString before the
     * try, so a null element throws NullPointerException.
     */
    protected Void deleteFiles(Object... params) {

        if (params.length > 0) {
            String deleteTarget = params[0].toString();

            if(params.length > 1){
                action = params[1].toString();
            }

            File appDirectory = null;
            File[] filesList = null;

            try {

                appDirectory = MediaFileUtils.getAppDirectory();

                // For any other target filesList stays null. The loop then throws, and the catch
                // below ends the step with nothing deleted.
                if ("deleteThumbnail".equals(deleteTarget)) {
                    filesList = listThumbnails(appDirectory);

                } else if ("deleteFiles".equals(deleteTarget)) {
                    filesList = appDirectory.listFiles();
                }

                // The boolean from delete is ignored, so a file that cannot be removed is skipped
                // and the loop goes on.
                for (File file : filesList) {
                    file.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.v(this.logTag, "Delete files!!");
            }
        }

        return null;
    }

    protected void finishDelete(Void result) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // action is set only in the background step, from the second argument. The instanceof
        // check keeps the cast from failing for other callers.
        if(action != null && action.equals("unlink") && activity instanceof AppSettings){
            ((AppSettings)activity).unlinkDropbox();
        }

        Log.v(logTag, "onPostExecute occurred!!");
    }

    /**
     * Returns the matching entries of the directory, or null if the directory cannot be listed.
     */
    private File[] listThumbnails(File directory) {

        FilenameFilter filter = new ThumbnailFileFilter(this);

        return directory.listFiles(filter);
    }

}
