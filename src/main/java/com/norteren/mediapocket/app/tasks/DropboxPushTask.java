/*
 * Does the same as DropboxPullTask in the push direction. It opens the linked account's default
 * datastore, syncs it, and keeps syncing once a second while the status reports uploading, then
 * while outgoing changes remain, before closing the store. A progress dialog covers the work, and
 * the ActionCallback is notified on the main thread afterwards. On any exception the store is
 * closed if it was opened and the Dropbox account is unlinked.
 */
package com.norteren.mediapocket.app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.dropbox.sync.android.DbxDatastore;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.callback.ActionCallback;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

public class DropboxPushTask  extends AsyncTask{

    Context context;

    private ActionCallback listener;
    private String logTag;
    private Context dialogContext;
    private ProgressDialog progressDialog;
    private ImageView view;

    public DropboxPushTask(Context context, Context dialogContext, final ActionCallback listener){
        this.listener = listener;
        this.logTag = this.getClass().getSimpleName();

        this.context = context;
        this.dialogContext = dialogContext;
        // setCancelable is not called on this dialog, so it keeps the dialog's default setting.
        progressDialog = new ProgressDialog(dialogContext);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(this.context.getString(R.string.syncing_dbpx_txt));
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return pushToDropbox(params) ;
    }

    @Override
    protected void onPostExecute(Object o) {
        finishSync((Void) o);

    }

    /**
     * Always returns null. It waits first on isUploading and then on hasOutgoing, so it returns
     * only after both report false or an exception occurs.
     */
    protected Void pushToDropbox(Object... params) {
        DbxDatastore dsStore = null;
        try {
            dsStore = DbxDatastore.openDefault(DropboxSyncHelper
                    .getAccountManager(context).getLinkedAccount());
            dsStore.sync();

            // Each pass syncs and then sleeps one second before checking the status again.
            while (dsStore.getSyncStatus().isUploading) {
                dsStore.sync();
                Thread.sleep(1000);
                Log.v(this.logTag, "syncing downloading!!");
            }

            while (dsStore.getSyncStatus().hasOutgoing) {
                dsStore.sync();

                Thread.sleep(1000);
                Log.v(this.logTag, "syncing has incoming!!");
            }

            Log.v(this.logTag, "before closing syncing");
            dsStore.close();
            Log.v(this.logTag, "after closing syncing");
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(this.logTag, "error occurred!!");
            if (dsStore != null)
                dsStore.close();
            DropboxSyncHelper.getAccountManager(this.context).unlink();
        }

        return null;
    }

    protected void finishSync(Void result) {

        // The dialog is dismissed only if it is still showing. The callback runs after both
        // success and failure.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Log.v(logTag, "onPostExecute occurred!!");

        listener.onComplete();
    }

}
