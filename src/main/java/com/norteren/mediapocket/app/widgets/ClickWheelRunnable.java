package com.norteren.mediapocket.app.widgets;

class ClickWheelRunnable implements Runnable {

	final ClickWheel wheel ;
	final int offset ;

	ClickWheelRunnable( ClickWheel wheel, int offset ) {
		this.wheel = wheel ;
		this.offset = offset ;
	}

	@Override
	public void run() {
		// Each run advances the model by offset once, so reposting repeats the step.
		wheel.model.advance( offset ) ;
	}
	
}
