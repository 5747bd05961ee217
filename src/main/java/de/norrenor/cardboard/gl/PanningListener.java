package de.norrenor.cardboard.gl;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Two-finger drag: the midpoint of the fingers moves the model. A drag across the whole view
 * moves it by max - min; the offset stays within [min, max]. While a pinch is in progress the
 * model does not move. It also keeps the point of the earliest finger still down, where a
 * following one-finger rotation goes on from.
 */
public class PanningListener implements View.OnTouchListener
{
	private ScaleGestureDetector scaleDetector;
	private float min;
	private float max;
	private int width;
	private int height;

	private float posX = 0;
	private float posY = 0;
	private boolean panning = false;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	private float lastMidX = 0;
	private float lastMidY = 0;

	public PanningListener(ScaleGestureDetector scaleDetector, float min, float max, int width, int height)
	{
		this.scaleDetector = scaleDetector;
		this.min = min;
		this.max = max;
		this.width = width;
		this.height = height;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				panning = true;
				setMidpoint(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1)
				{
					float midX = lastMidX;
					float midY = lastMidY;
					setMidpoint(event);
					if (!scaleDetector.isInProgress())
					{
						posX = clamp(posX + (lastMidX - midX) / width * (max - min));
						posY = clamp(posY + (lastMidY - midY) / height * (max - min));
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger let go may be the active one: go on with another one
				if (event.getPointerId(event.getActionIndex()) == activePointerId)
				{
					activePointerId = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
				}
				if (event.getPointerCount() > 2)
				{
					setMidpoint(event);
				}
				else
				{
					panning = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				panning = false;
				break;
		}
		int index = event.findPointerIndex(activePointerId);
		if (index >= 0)
		{
			lastTouchX = event.getX(index);
			lastTouchY = event.getY(index);
		}
		return true;
	}

	/**
	 * Midpoint of the fingers that stay down.
	 */
	private void setMidpoint(MotionEvent event)
	{
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sumX = 0;
		float sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			if (i != skip)
			{
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}
		lastMidX = sumX / count;
		lastMidY = sumY / count;
	}

	private float clamp(float value)
	{
		return Math.max(min, Math.min(value, max));
	}

	public float getPosX()
	{
		return posX;
	}

	public float getPosY()
	{
		return posY;
	}

	public boolean isPanning()
	{
		return panning;
	}

	public float getLastTouchX()
	{
		return lastTouchX;
	}

	public float getLastTouchY()
	{
		return lastTouchY;
	}

	public void reset()
	{
		posX = 0;
		posY = 0;
	}
}
