package de.norrenor.cardboard.gl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Text overlay of the viewer: one eye view for each half of the screen, the text a little in front
 * of the model. show3DToast shows a text and fades it out.
 */
public class CardboardOverlayView extends LinearLayout {
  /** Sideways shift of the text in each eye, as a part of the eye view's width. */
  private static final float DEPTH_OFFSET = 0.01f;

  private CardboardOverlayEyeView mLeftView;
  private CardboardOverlayEyeView mRightView;
  private AlphaAnimation mTextFadeAnimation;
  private int durationSeconds = 5;

  public CardboardOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);

    LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    initViews(context, attrs, params);
    addViews();

    setDepthOffset(isVRMode() ? DEPTH_OFFSET : 0f);
    setColor(Color.rgb(150, 255, 180));
    setTextAlpha(0f);

    mTextFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    mTextFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        setTextAlpha(0f);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  public boolean isVRMode() {
    return true;
  }

  protected void initViews(Context context, AttributeSet attrs, LinearLayout.LayoutParams params) {
    mLeftView = new CardboardOverlayEyeView(context, attrs);
    mLeftView.setLayoutParams(params);
    mRightView = new CardboardOverlayEyeView(context, attrs);
    mRightView.setLayoutParams(params);
  }

  protected void addViews() {
    addView(mLeftView);
    addView(mRightView);
  }

  /**
   * Seconds the next toast takes to fade out.
   */
  public void setDuration(int seconds) {
    durationSeconds = seconds;
  }

  public void show3DToast(String message) {
    setText(message);
    setTextAlpha(1f);
    mTextFadeAnimation.setDuration(durationSeconds * 1000L);
    startAnimation(mTextFadeAnimation);
  }

  /**
   * The left eye sees the text shifted right and the right eye shifted left, so it stands in
   * front.
   */
  protected void setDepthOffset(float offset) {
    mLeftView.setOffset(offset);
    mRightView.setOffset(-offset);
  }

  protected void setText(String text) {
    mLeftView.setText(text);
    mRightView.setText(text);
  }

  protected void setTextAlpha(float alpha) {
    mLeftView.setTextViewAlpha(alpha);
    mRightView.setTextViewAlpha(alpha);
  }

  protected void setColor(int color) {
    mLeftView.setColor(color);
    mRightView.setColor(color);
  }
}
