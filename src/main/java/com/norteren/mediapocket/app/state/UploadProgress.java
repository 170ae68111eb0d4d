/*
 * Shared status of the file currently being uploaded: name, size, bytes sent, progress, message
 * and a numeric status. Most setters store the value and notify registered observers at once;
 * UploadController registers itself as one. setCancelled is the exception and changes its field
 * without notifying.
 */
package com.norteren.mediapocket.app.state;

import java.util.Observable;

public class UploadProgress extends Observable {
    private static UploadProgress instance = null;

    private String fileName, message;

    private long fileSize, bytesSent;

    private float progress;

    private int state;

    private boolean cancelled, paused;

    private int status = 0;

    private String logTag = this.getClass().getSimpleName();

    private UploadProgress() {

    }

    public static synchronized UploadProgress getInstance() {
        if (instance == null) {
            instance = new UploadProgress();

        }

        return instance;
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
        notifyChanged();
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
        notifyChanged();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Progress is stored as given; no range is enforced here.
     */
    public void setProgress(final float progress) {
        this.progress = progress;
        notifyChanged();
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
        notifyChanged();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        notifyChanged();
    }

    /**
     * Puts the record back to its starting state, with state 1 and status 0, without notifying
     * observers. bytesSent and message are left as they were.
     */
    public void reset() {
        fileName = "";;
        progress = 0;
        fileSize = 0;
        state = 1;

        cancelled = false;
        status = 0;
        paused = false;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
        notifyChanged();
    }
}
