/*
 * Plays the splash logo animation and opens MainMsActivity when it ends, or at once when the
 * screen is touched. A touch sets stop before starting the main screen, so the animation's later
 * end does not launch it a second time. Both paths finish this activity after starting the next
 * one.
 */
package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.utils.ActivityDesigner;

public class SplashActivity extends Activity implements View.OnTouchListener {

    /**
     * Set once a touch has skipped this splash screen, so its animation's end does not open the
     * main screen again.
     */
    private boolean stop = false;
    private RelativeLayout layout;

    private ImageView img;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        ActivityDesigner.hideStatusBar(this);

        // hide ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.hide();

        layout = (RelativeLayout) findViewById(R.id.layoutSplash);
        layout.setOnTouchListener(this);
        img = (ImageView) findViewById(R.id.imageViewSplash);

        animateImage(img);
    }

    private void animateImage(ImageView img) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_logo);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Skipped after a touch, which has already started the main screen.
                if (!stop)
                    start();
            }
        });
        img.startAnimation(animation);
    }

    private void start() {
        Intent mainIntent = new Intent(this, MainMsActivity.class);
        startActivity(mainIntent);
        // Finishing keeps the splash out of the back stack.
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press counts; move and up events of the same gesture do nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stop = true;
            start();
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}
