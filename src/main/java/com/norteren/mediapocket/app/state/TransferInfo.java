/*
 * Single shared record of the current transfer: title, note, length, position, ratio and
 * timestamp. Each setter stores its value and then notifies all registered observers, so one
 * setter call gives exactly one notification. UploadController registers itself as one such
 * observer.
 */
package com.norteren.mediapocket.app.state;

import java.util.Observable;

public class TransferInfo extends Observable {
    private static TransferInfo instance = null;

    private String title, note;

    private long length;

    private int position;

    private float ratio;

    private long timestamp;

    private String logTag = this.getClass().getSimpleName();

    private TransferInfo() {

    }

    public static synchronized TransferInfo getInstance() {
        if (instance == null) {
            instance = new TransferInfo();

        }

        return instance;
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
        notifyChanged();
    }

    public long getLength() {
        return length;
    }

    public void setLength(final long length) {
        this.length = length;
        notifyChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int position) {
        this.position = position;
        notifyChanged();
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        notifyChanged();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        notifyChanged();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        notifyChanged();
    }

    /**
     * Restores title to empty, ratio and length to 0 and position to 1 without notifying
     * observers. Note and timestamp keep their last values, so observers only see the reset on the
     * next setter call.
     */
    public void reset() {
        title = "";
        ratio = 0;
        length = 0;
        position = 1;
    }

}
