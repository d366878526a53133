package com.quavivia.manager.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class MeterAnimation extends Animation {

	private static final float MIN_VALUE = .05f;
	private static final int MIN_DURATION = 400;
	private static final int MAX_DURATION = 1500;

	private float mValue;
	private ProgressBar mMeter;

	public MeterAnimation(ProgressBar meter, float value) {

		this.mMeter = meter;
		// If between 0 and the min (yet not 0), set to the min so the meter does not appear empty
		mValue = ((value < MIN_VALUE) && (value > 0) ? MIN_VALUE : value) * mMeter.getMax();
		setInterpolator(meter.getContext(), android.R.anim.accelerate_decelerate_interpolator);
		// Duration grows linearly with the raw value: 0 gives 400 ms, 0.5 gives 950 ms, 1 gives
		// 1500 ms. Values above 1 run past MAX_DURATION.
		setDuration(Math.round((MAX_DURATION - MIN_DURATION) * value) + MIN_DURATION);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Progress scales from 0 up to mValue as interpolatedTime goes from 0 to 1.
		mMeter.setProgress(Math.round(mValue * interpolatedTime));
	}
}
