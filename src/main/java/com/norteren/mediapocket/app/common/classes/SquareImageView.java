/*
 * Image view that always measures itself as a square. It takes its width from the normal
 * measurement and then forces its height to match that width.
 */
package com.norteren.mediapocket.app.common.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The normal measurement has to run first, so that getMeasuredWidth returns the width the
        // parent allowed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        // The width is reused for the height, so a view 240 px wide is also 240 px tall, whatever
        // height the layout asked for.
        this.setMeasuredDimension(width, width);


    }

}
