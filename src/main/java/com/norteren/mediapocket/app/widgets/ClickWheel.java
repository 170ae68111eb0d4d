/*
 * Draws a square rotary knob and turns circular drags on its ring into whole-step changes of a
 * NickWheel model. The knob image is loaded once into static fields shared by every instance and
 * is pre-rendered into a CanvasBuffer whenever the size changes; onDraw rotates that buffer by the
 * model's angle plus angleOffset. Touch events go through a GestureDetector: onDown records the
 * starting angle, onScroll converts the swept angle into nick steps posted to a Handler, and the
 * model calls onNickChanged to request a redraw. The model's state is saved and restored in a
 * Bundle alongside the View's own state.
 */
package com.norteren.mediapocket.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norteren.mediapocket.app.R;

public class ClickWheel extends View implements GestureDetector.OnGestureListener, NickWheelListener {

	private static final String tag = ClickWheel.class.getSimpleName();
	
	private static Bitmap knobBitmap;
	private static Rect clipRect;
	private static Paint knobPaint;
	
	/**
	 * Guards loadKnob so the bitmap, paint and clip rectangle are created once and reused by all
	 * instances, with resources taken from the first context that loads them.
	 */
	private static boolean resourcesLoaded = false;
	
	private static Paint createKnobPaint() {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		
		return p;
	}
	
	private static void loadKnob(Context context) {
		if(!resourcesLoaded) {
			clipRect = new Rect();
			knobBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.knob_00);
			knobPaint = createKnobPaint();
			// The local matrix maps the bitmap onto a 1 by 1 unit square, matching drawKnob's unit
			// coordinates, and MIRROR tiling fills anything outside that square.
			BitmapShader shader = new BitmapShader(knobBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
			Matrix m = new Matrix();
			m.setScale(1f/knobBitmap.getWidth(), 1f/knobBitmap.getHeight());
			shader.setLocalMatrix(m);
			knobPaint.setShader(shader);
			resourcesLoaded = true;
		}
	}
	
	/**
	 * Supplies the angle and nick count, and is replaced only through setModel so that listener
	 * registration stays paired with it.
	 */
	NickWheel model;
	
	public ClickWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ClickWheel(Context context) {
        super(context);
        initialize();
    }

    public ClickWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    // We use this object to handle touch events.
    private GestureDetector gestureDetector;
    
    /**
     * loadKnob must run before the first draw, and handler and renderer are created here because
     * onSizeChanged and onScroll use them.
     */
    private void initialize(){
    	
    	loadKnob(getContext());
    	
    	gestureDetector = new GestureDetector(getContext(), this);
    	
        setModel(new NickWheel());
        handler = new Handler();
        renderer = new CanvasBuffer();
        
    }
    
    public final void setModel(NickWheel m){
        // Unregistering from the old model stops it from invalidating this view after it is
        // replaced.
        if(model != null){
            model.removeListener(this);
        }
        model = m;
        model.addListener(this);
        this.invalidate();
    }
    
    public final NickWheel getModel(){
        return model;
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        SizeMeasurer measurer = new SizeMeasurer(100);
        measurer.measure(widthMeasureSpec,heightMeasureSpec);
        // Both dimensions take the same measured size, so the view is square and drawScaledKnob
        // can use the width alone.
        setMeasuredDimension(measurer.getMeasuredSize(),measurer.getMeasuredSize());
    }
    
    private float getBaseRadius(){
        return 0.45f;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        
        // obtain the clipping rectangle
        canvas.getClipBounds(clipRect);
        
        // temporarily move to the actual clipping rectangle's top left point
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // After the origin moves to the clip rectangle, rotating about its centre turns the
        // pre-rendered knob by the model angle plus angleOffset, in degrees.
        canvas.translate(clipRect.left,clipRect.top);
        
        float totalRotation = model.getAngle() + angleOffset;
        float cx = clipRect.width() *0.5f;
        float cy = clipRect.height() * 0.5f;
        canvas.rotate(totalRotation,cx,cy);
        renderer.drawTo(canvas,0,0);
        canvas.rotate(-totalRotation,cx,cy);
		
        canvas.restore();
    }
    
    private void drawKnob(Canvas canvas, float knobSize){
        canvas.drawCircle(0.5f,0.5f,knobSize,knobPaint);
    }
    
    @Override
    public void onNickChanged(NickWheel sender, int oldNick){
        invalidate();
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state){
        Bundle bundle = (Bundle)state;
        // The key must match the one written in onSaveInstanceState, and the Bundle cast relies on
        // this view having produced the state.
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        setModel(NickWheel.restoreState(bundle));
    }
    
    @Override
    protected Parcelable onSaveInstanceState(){
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState",state);
        // The model writes its own entries into the same Bundle that carries the View's state
        // under superState.
        model.saveState(bundle);
        return bundle;
    }

	// now we handle the touch events 	
	
	private float angleAt(float x, float y) {
		// x and y are fractions of the view size with the centre at 0.5, and the result is NaN
		// outside the ring between radius 0.1 and 0.5. Passing the x offset first to atan2 makes 0
		// point straight down and 90 point right: a touch at (0.8, 0.5) has radius 0.3 and gives
		// 90.
		float deg = Float.NaN;
		
		float r = PointF.length(x - 0.5f, y - 0.5f);
		
		// first we check if the touch event was inside the wheel's ring
		if (r < 0.1f || r > 0.5f) {
			return deg;
		}
		
		deg = (float)Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
		
		return deg;
	}

	/**
	 * Events the gesture detector consumes stop here, and the rest go to the default View
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// first we pass the event to the gesture detector
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		
		return super.onTouchEvent(event);
	}

	private float lastAngle = Float.NaN;
	private float angleOffset = 0;
	private Handler handler;
	private CanvasBuffer renderer;
	
	@Override
	public void onShowPress(MotionEvent e) {		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A drag that began outside the ring left lastAngle as NaN and is ignored, while a drag
		// that later leaves the ring is still consumed but does not move the wheel.
		if (Float.isNaN(lastAngle)) {
			return false;
		}
		
		float angle = angleAt(e2.getX() / getWidth(), e2.getY() / getHeight());
		
		if (Float.isNaN(angle)) {
			return true;
		}
		
		// With 20 nicks each step is 18 degrees, so moving from 100 to 60 gives diff 40 and offset
		// 2, and the leftover 4 degrees is dropped when lastAngle jumps to 60. Across the wrap,
		// moving from 170 to -170 gives 340, which is corrected to -20 and gives offset -1.
		float nickAngle = 360f / model.getTotalNicks();
		float diff = lastAngle - angle;
		// Across the upward axis the angle jumps between 180 and -180, so the difference is taken
		// the short way round.
		if (diff > 180f) {
			diff -= 360f;
		} else if (diff < -180f) {
			diff += 360f;
		}
		
		float directionFactor = Math.signum(diff);
		int offset = (int)(Math.floor(Math.abs(diff) / nickAngle) * directionFactor);
		
		// Nothing is recorded until a full nick is crossed, so slow drags keep measuring against
		// the same starting angle; the step itself is applied later through the handler.
		if (offset != 0) {
			lastAngle = angle;
			handler.post(new ClickWheelRunnable(this, offset));
		}
		
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {		
		// Returning false for a press outside the ring means the view does not take the gesture,
		// so no further events of that gesture arrive.
		lastAngle = angleAt(e.getX() / getWidth(), e.getY() / getHeight());
		
		Log.d(tag, "deg = " + lastAngle);
		
		return !Float.isNaN(lastAngle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	 protected void onSizeChanged(int width, int height, int old_width, int old_height) {
	     super.onSizeChanged(width, height, old_width, old_height);

	     // The knob is redrawn into the resized buffer at pixel scale: for a 200-pixel view, the
	     // unit circle at (0.5, 0.5) with radius 0.45 becomes a circle at (100, 100) with a radius
	     // of 90 pixels.
	     renderer.resize(width, height);
	     drawScaledKnob(width);
	 }
	
	private void drawScaledKnob(int size) {
		float knobSize = getBaseRadius();
		float factor = size;
       Canvas knobCanvas = renderer.getCanvas();
       knobCanvas.scale(factor,factor);
       drawKnob(knobCanvas, knobSize);
	}
}
