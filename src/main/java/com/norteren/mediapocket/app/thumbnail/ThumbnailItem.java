/*
 * Immutable holder pairing a thumbnail Bitmap with its integer index and text label.
 */
package com.norteren.mediapocket.app.thumbnail;

import android.graphics.Bitmap;

public class ThumbnailItem {
    public ThumbnailItem(Bitmap bitmap, int index, String label) {
        this.bitmap = bitmap;
        // The index is stored as given, with no range check.
        this.index = index;
        this.label = label;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    private Bitmap bitmap;
    private int index;
    private String label;
}
