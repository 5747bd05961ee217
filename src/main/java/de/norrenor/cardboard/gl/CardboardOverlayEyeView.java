package de.norrenor.cardboard.gl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The overlay text of one eye, centred in the eye's half and shifted sideways by the offset (a
 * part of the view's width), which places it at a depth in the stereo view.
 */
public class CardboardOverlayEyeView extends FrameLayout {
  private final TextView textView;
  private float offset = 0f;

  /**
   * attrs are the overlay's own (its id among them), so the eye view does not take them.
   */
  public CardboardOverlayEyeView(Context context, AttributeSet attrs) {
    super(context);
    textView = new TextView(context);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
    textView.setGravity(Gravity.CENTER);
    textView.setShadowLayer(3.0f, 0.0f, 0.0f, Color.DKGRAY);
    addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setOffset(float offset) {
    this.offset = offset;
    textView.setTranslationX(offset * getWidth());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    textView.setTranslationX(offset * w);
  }

  public void setText(String text) {
    textView.setText(text);
  }

  public void setTextViewAlpha(float alpha) {
    textView.setAlpha(alpha);
  }

  public void setColor(int color) {
    textView.setTextColor(color);
  }
}
