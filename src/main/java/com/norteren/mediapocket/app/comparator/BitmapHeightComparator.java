/*
 * Comparator that orders Bitmaps by height, tallest first.
 */
package com.norteren.mediapocket.app.comparator;

import android.graphics.Bitmap;

import java.util.Comparator;

public class BitmapHeightComparator implements Comparator {
    @Override
    public int compare(Object o, Object o2) {
        Bitmap lhs = (Bitmap) o;
        Bitmap rhs = (Bitmap) o2;
        return compareHeight(lhs, rhs);
    }

    public int compareHeight(Bitmap b1, Bitmap b2) {
        // The return values are reversed from natural order, so sorting puts larger heights first:
        // heights 300 and 120 give -1, and the 300 px bitmap comes first.
        if (b1.getHeight() < b2.getHeight()) {
            return 1;
        } else if (b1.getHeight() > b2.getHeight()) {
            return -1;
        } else {
            return 0;
        }
    }
}
