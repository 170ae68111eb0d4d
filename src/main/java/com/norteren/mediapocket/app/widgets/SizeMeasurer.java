/*
 * Derives one size from a view's width and height measure specs. measure resolves each dimension
 * and keeps the smaller; getMeasuredSize returns 0 until measure has run.
 */
package com.norteren.mediapocket.app.widgets;

import android.view.View.MeasureSpec;

public final class SizeMeasurer {
    private int defaultSize ;
    
    private int measuredSize ;
 
    /**
     * defaultSize is used only for a dimension whose spec mode is UNSPECIFIED.
     */
    public SizeMeasurer( int defaultSize ) {
        this.defaultSize = defaultSize ;
    }
 
    public int getMeasuredSize() {
        return measuredSize ;
    }

    public void measure( int widthSpec, int heightSpec ) {
        //Get the desired dimension from the spec
        int widthMode = MeasureSpec.getMode( widthSpec ) ;
        int widthSize = MeasureSpec.getSize( widthSpec ) ;
        int heightMode = MeasureSpec.getMode( heightSpec ) ;
        int heightSize = MeasureSpec.getSize( heightSpec ) ;
 
        // AT_MOST and EXACTLY both yield the spec size itself, and only UNSPECIFIED falls back to
        // defaultSize. Example: width EXACTLY 300, height UNSPECIFIED and default 200 give
        // min(300, 200) = 200.
        measuredSize = Math.min(
            resolveSize( widthMode, widthSize),
            resolveSize( heightMode, heightSize ) ) ;
    }

    /**
    * Utility to resolve dimension with limit.
    */
    private int resolveSize(int mode, int size ) {
        //Resolve the dimension with limit.
        if ( mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY )
            return size ;
        else return getDefaultSize() ;
    }

    /**
    * Get default size
    */
    private int getDefaultSize() {
        return defaultSize ;
    }
}
