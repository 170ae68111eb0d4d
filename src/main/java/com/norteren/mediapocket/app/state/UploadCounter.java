/*
 * Tallies the outcome of a batch of uploads and announces every change. The uploader sets the
 * total, then calls recordSuccess or recordFailure once per file. Each call recomputes the
 * remaining count and runs broadcastSummary. That sends an uploadSummaryNotification broadcast
 * with the three counts and notifies observers such as UploadFinishWatcher.
 */
package com.norteren.mediapocket.app.state;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norteren.mediapocket.app.utils.DebugLogger;

import java.util.Observable;

public class UploadCounter extends Observable {
    private static UploadCounter instance = null;

    private int totalCount, successCount, failedCount, queueSize;

    private int remainingCount = 0;

    private int processedCount = 0;

    private int lastStatus = 0;

    private boolean finished = false;

    private String logTag = this.getClass().getSimpleName();

    private Context context;

    private UploadCounter(Context context) {
        this.context = context;
    }

    public static synchronized UploadCounter getInstance(Context context) {
        if (instance == null) {
            instance = new UploadCounter(context);
        }

        return instance;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
        // remainingCount starts equal to the total and falls as outcomes are recorded.
        remainingCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void recordSuccess() {
        successCount++;
        // Example: a total of 5 with 2 successes and 1 failure gives 5 - 2 - 1 = 2 remaining.
        remainingCount = totalCount - successCount - failedCount;
        Log.v(logTag, String.format("total count = %d, successfully uploaded = %d , failed = %d", totalCount,
                successCount, failedCount));
        broadcastSummary();
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void recordFailure() {
        failedCount++;
        remainingCount = totalCount - successCount - failedCount;
        Log.v(logTag, String.format("total count = %d, successfully uploaded = %d , failed = %d", totalCount,
                successCount, failedCount));
        broadcastSummary();
    }

    private void broadcastSummary() {
        processedCount = failedCount + successCount;

        Intent intent = new Intent();
        // The broadcast is implicit, with a plain action string, so any receiver registered for
        // that action gets the fileCount, failedCount and successCount extras.
        intent.setAction("uploadSummaryNotification");
        intent.putExtra("fileCount", totalCount);
        intent.putExtra("failedCount", failedCount);
        intent.putExtra("successCount", successCount);

        DebugLogger.log("fileCount", totalCount, context);
        DebugLogger.log("failedCount", failedCount, context);
        DebugLogger.log("successCount", successCount, context);
        context.sendBroadcast(intent);

        // notify
        setChanged();
        // Observable notifies observers synchronously on the calling thread, so
        // UploadFinishWatcher checks for completion before recordSuccess or recordFailure returns.
        notifyObservers();

    }

    public void reset() {

        // Only the three counts and finished are cleared; remainingCount, processedCount,
        // lastStatus and queueSize keep their values until set again.
        failedCount = 0;
        successCount = 0;
        totalCount = 0;
        finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
        // Changing the status also sends a summary broadcast and notifies observers, though the
        // status itself is not among the broadcast extras.
        broadcastSummary();
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(final int queueSize) {
        this.queueSize = queueSize;
    }

    public int getRemainingCount() {
        return remainingCount;
    }
}
