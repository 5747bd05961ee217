/*
 * Stand-in for the Cardboard SDK's CardboardActivity (a VR device library that no package
 * registry serves): only the members this project calls.
 */
package com.google.vrtoolkit.cardboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

/**
 * An Activity that runs its CardboardView with the activity's life cycle and turns a pull of the
 * Cardboard magnet (and, if asked for, a tap) into onCardboardTrigger().
 */
public class CardboardActivity extends Activity implements MagnetSensor.OnCardboardTriggerListener {

  private CardboardView cardboardView;
  private MagnetSensor magnetSensor;
  private boolean convertTapIntoTrigger = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    magnetSensor = new MagnetSensor(this);
    magnetSensor.setOnCardboardTriggerListener(this);
  }

  public void setCardboardView(CardboardView cardboardView) {
    this.cardboardView = cardboardView;
  }

  public void setConvertTapIntoTrigger(boolean enabled) {
    convertTapIntoTrigger = enabled;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (cardboardView != null) {
      cardboardView.onResume();
    }
    magnetSensor.start();
  }

  @Override
  protected void onPause() {
    magnetSensor.stop();
    if (cardboardView != null) {
      cardboardView.onPause();
    }
    super.onPause();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (convertTapIntoTrigger && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      onCardboardTrigger();
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Called on a magnet pull (and on a tap, if taps are converted). Does nothing here.
   */
  @Override
  public void onCardboardTrigger() {
  }
}
