package com.norteren.mediapocket.app.widgets;

class ClickWheelRunnable implements Runnable {

	final ClickWheel cw ;
	final int dir ;

	ClickWheelRunnable( ClickWheel cw, int dir ) {
		this.cw = cw ;
		this.dir = dir ;
	}

	@Override
	public void run() {
		// Each run advances the model by dir once, so reposting repeats the step.
		cw.model.advance( dir ) ;
	}
	
}
