/*
 * Holds a view holder's fields for one thumbnail cell: its image, title, icon and checkbox views,
 * plus its list position and selection state.
 */
package com.norteren.mediapocket.app.common.classes;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailViewHolder {
    public ImageView thumbnailView;

    public TextView titleView;

    public ImageView iconView;

    public int position;
    public CheckBox checkBox;
    /**
     * Starts false, so a new holder begins unselected.
     */
    public boolean selected = false;
}
