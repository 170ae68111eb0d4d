/*
 * Keeps one ARGB_8888 off-screen bitmap. Callers draw into it through getCanvas and copy it onto a
 * real canvas with drawTo, so resize must run before either call.
 */
package com.norteren.mediapocket.app.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class CanvasBuffer {
	private Bitmap bitmap ;
	
	public void resize( int width, int height ) {
		// The previous bitmap is recycled before its replacement is allocated.
		if ( bitmap != null )
			bitmap.recycle() ;
		bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ) ;
	}
	
	/** Draws onto the buffer */
	public Canvas getCanvas() {
		return new Canvas( bitmap ) ;
	}

	public void drawTo( Canvas canvas, float x, float y ) {
		canvas.drawBitmap( bitmap, x, y, null ) ;	
	}

}
