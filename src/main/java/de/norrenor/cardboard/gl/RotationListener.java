/*
 * Turns single-pointer touches into an accumulated rotation matrix, using an Arcball sized to the
 * view. Coordinates come not from the MotionEvent but from the last setLastTouchX/Y calls, which
 * must come before the event is dispatched here. A down event saves rotCur as rotLast and anchors
 * the arcball. Each move combines the arcball's drag rotation with rotLast into rotCur, which
 * getRotationMatrix copies out.
 */
package de.norrenor.cardboard.gl;

import android.view.MotionEvent;
import android.view.View;

public class RotationListener implements View.OnTouchListener
{
	private Matrix4f rotLast = new Matrix4f();
	private Matrix4f rotCur = new Matrix4f();
	private float [] rotMat= new float[16];
	private Quat4f quat = new Quat4f();
	private Arcball arcball;
	private float lastTouchX=0;
	private float lastTouchY=0;
	/**
	 * Set by forceNewPos: the next single-pointer event, whatever its action, re-anchors the
	 * arcball instead of being handled, and the flag then clears.
	 */
	private boolean bForceNewPos=false;
	 
	public RotationListener(int w, int h)
	{
		arcball=new Arcball(w,h);
		reset();
	}
	
	public void reset()
	{
		rotLast.setIdentity();
		rotCur.setIdentity();
		rotCur.get(rotMat);
	}
	
	 public boolean onTouch(View v, MotionEvent event)
	 {
		  int value=event.getAction();
		 
		  if(event.getPointerCount()<=1)
		  {
			  float sx=lastTouchX;
			  float sy=lastTouchY;
			  
			  if(bForceNewPos)
			  {
				  setArcballPos((int)sx,(int)sy);
				  bForceNewPos=false;
			  }
			  else
				  switch(value)
				{
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_DOWN: setArcballPos((int)sx,(int)sy);
										    break;
					case MotionEvent.ACTION_UP:
										    break;
					case MotionEvent.ACTION_MOVE: 	quat = arcball.drag((int)sx, (int)sy );
									rotCur.setRotation( quat );		
						                        	rotCur.mul( rotCur, rotLast );
									break;
				}
		  }
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	 }
	
	 public float [] getRotationMatrix()
     {
		 rotCur.get(rotMat);
		 return rotMat;
     }

	public void setArcballPos(int x, int y)
	{
		rotLast.set( rotCur );
		arcball.click(x ,y );
	}

	public void setLastTouchX(float lastTouchX) {
		this.lastTouchX = lastTouchX;
	}

	public void setLastTouchY(float lastTouchY) {
		this.lastTouchY = lastTouchY;
	}

	public void forceNewPos() {
		this.bForceNewPos=true;
	}
}
