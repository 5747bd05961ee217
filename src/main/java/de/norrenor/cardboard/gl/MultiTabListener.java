package de.norrenor.cardboard.gl;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts quick taps in a row: a tap is a touch let go within the double tap time, and the next
 * tap must come down within that time after the last one was let go. isDetected reports the
 * given number of taps once.
 */
public class MultiTabListener implements View.OnTouchListener
{
	private static final int TAP_TIME = ViewConfiguration.getDoubleTapTimeout();

	private int taps;
	private int count = 0;
	private long lastTapTime = 0;
	private boolean detected = false;

	public MultiTabListener(int taps)
	{
		this.taps = taps;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			long time = event.getEventTime();
			if (time - event.getDownTime() > TAP_TIME)
			{
				// a hold or a drag ends the row
				count = 0;
			}
			else
			{
				count = (count > 0 && event.getDownTime() - lastTapTime <= TAP_TIME) ? count + 1 : 1;
				lastTapTime = time;
				if (count == taps)
				{
					detected = true;
					count = 0;
				}
			}
		}
		return false;
	}

	public boolean isDetected()
	{
		boolean d = detected;
		detected = false;
		return d;
	}
}
