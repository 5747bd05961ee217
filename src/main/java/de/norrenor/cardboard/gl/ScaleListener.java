/*
 * Keeps a pinch-zoom factor that each gesture step multiplies and that stays clamped to [rangeMin,
 * rangeMax]; fit resets it to 1.
 */
package de.norrenor.cardboard.gl;

import android.view.ScaleGestureDetector;

public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	private float mScaleFactor = 1.f;
	
	private float rangeMin=0.1f;
	private float rangeMax=10f;
	
	public ScaleListener(float min, float max)
	{
		rangeMin=min;
		rangeMax=max;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		mScaleFactor *= detector.getScaleFactor();

		// For example, with max 10, a factor of 8 times a step of 1.5 gives 12, which clamps to
		// 10. Changed range limits apply only from the next step.
		mScaleFactor = Math.max(rangeMin, Math.min(mScaleFactor, rangeMax));

		return true;
	}

	public float getRangeMin() {
		return rangeMin;
	}

	public void setRangeMin(float rangeMin) {
		this.rangeMin = rangeMin;
	}

	public float getRangeMax() {
		return rangeMax;
	}

	public void setRangeMax(float rangeMax) {
		this.rangeMax = rangeMax;
	}

	public float getScale() {
		return mScaleFactor;
	}

	public void fit()
	{
		mScaleFactor=1;
	}
}
