/*
 * Does the work of one download request on the service's executor thread. The constructor copies
 * the service's downloadType when the task is queued. run checks that the app folder is a
 * directory, fetches the synced items through owner.getSyncedFiles, and for each item calls
 * AppUtils to download the file or clear its thumbnail. It then schedules a DownloadStopTask one
 * second later with this request's start id.
 */
package com.norteren.mediapocket.app.systemServices;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Task of the download service: handles every synced file and then
 * schedules the service to stop.
 */
class DownloadTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final DownloadService owner;
    DownloadService service;
    int startId;
    /**
     * The download type of this task's own start request.
     */
    final String downloadType;

    public DownloadTask(DownloadService owner, DownloadService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
        this.downloadType = owner.downloadType;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void run() {

        File fileFolder = MediaFileUtils.getAppDirectory();

        Log.i(DownloadService.TAG, "network download service is called on folder =" + fileFolder.getAbsolutePath());

        // The single & evaluates both checks; a missing folder or a plain file skips all items,
        // but the stop below is still scheduled.
        if (fileFolder.exists() & fileFolder.isDirectory()) {
            // Empty when the datastore query fails, so the loop then does nothing.
            List files = owner.getSyncedFiles();
            for (Iterator i = files.iterator(); i.hasNext(); ) {
                MediaItem mediaItem = (MediaItem) i.next();
                // The local name is the item's MD5 followed by the extension that MediaFileUtils
                // takes from the display name.
                File file = new File(fileFolder.getAbsolutePath() + "/" + mediaItem.getMd5() + "." + MediaFileUtils.getFileExtension(mediaItem.getDisplayName()));
                Log.i(DownloadService.TAG, "Downloading file name = " + file.getName() + " absolute path = " + file.getPath());

                String thumbnail = MediaFileUtils.getAppDirectory().getPath() + File.separator + mediaItem.getMd5() + "_thumbnail.jpg";
                File fileThumb = new File(thumbnail);
                // Taken when the task was queued. Null or "thumbnail" clears the thumbnail; any
                // other value downloads the full file.
                if (downloadType != null) {
                    if (!"thumbnail".equals(downloadType))
                        AppUtils.downloadFile(mediaItem.getDisplayName(), mediaItem.getMd5(), owner.getApplicationContext());
                    else
                        AppUtils.clearThumbnail(mediaItem.getDisplayName(), mediaItem.getMd5(), owner.getApplicationContext());
                } else {
                    AppUtils.clearThumbnail(mediaItem.getDisplayName(), mediaItem.getMd5(), owner.getApplicationContext());
                }

            }
        }

        // Scheduled on every run, whatever happened above, so each queued request ends with its
        // own stopSelf(startId) call one second later.
        DownloadStopTask stopTask = new DownloadStopTask(owner, service, startId);
        service.scheduledExecutor.schedule(stopTask, 1, TimeUnit.SECONDS);


    }

}
