/*
 * Provides a single-view, non-VR overlay: initViews builds one CardboardOverlayEyeView with the
 * supplied layout params, addViews attaches it, and the text, alpha, color and depth-offset
 * setters all forward to that one view.
 */
package de.norrenor.cardboard.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CardboardOverlayViewMono extends CardboardOverlayView {
	/**
	 * Null until initViews runs, so addViews and every setter depend on initViews having been
	 * called first.
	 */
	private CardboardOverlayEyeView mMonoView;

	public CardboardOverlayViewMono(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isVRMode() {
		return false;
	}

	@Override
	protected void initViews(Context context, AttributeSet attrs, LinearLayout.LayoutParams params) {
		mMonoView = new CardboardOverlayEyeView(context, attrs);
		mMonoView.setLayoutParams(params);

	}

	@Override
	protected void addViews() {
		addView(mMonoView);
	}

	@Override
	protected void setDepthOffset(float offset) {
		mMonoView.setOffset(offset);
	}

	@Override
	protected void setText(String text) {
		mMonoView.setText(text);
	}

	@Override
	protected void setTextAlpha(float alpha) {
		mMonoView.setTextViewAlpha(alpha);
	}

	@Override
	protected void setColor(int color) {
		mMonoView.setColor(color);
	}
}
