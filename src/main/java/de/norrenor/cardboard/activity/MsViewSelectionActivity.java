/*
 * Asks whether to open the selected model in cardboard VR mode or in the normal viewer, then
 * launches MsCardboardActivity with the model paths, the chosen position and the mode flag.
 * Choosing VR replaces the buttons with a cardboard instruction and starts a six-second countdown
 * whose end opens the viewer, unless leaving through back or the up arrow has cleared startViewing
 * first. On tablets the VR button is disabled and a warning is shown instead. The controls
 * instruction screen opens by itself on the first run, tracked in shared preferences.
 */
package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.ActivityDesigner;
import de.norrenor.cardboard.utils.ImageConvertHelper;

public class MsViewSelectionActivity extends MsListActivity {

    /**
     * Clearing it stops this screen's pending countdown from launching the VR viewer after the
     * user has left.
     */
    private boolean startViewing = true;

    private ActionBar actionBar;
    private Button buttonYes;
    private Button buttonNo;
    private Button buttonInstr;
    private TextView text;
    private TextView textTime;
    private TextView textWarn;
    private ImageView imageViewCb;

    /**
     * Preference file name and key recording whether the controls instruction has been shown; a
     * missing key counts as not yet shown.
     */
    private final String SHOW_CONTROLS_INFO_NAME = "SHOW_CONTROLS_INFO_NAME";
    private final String SHOW_CONTROLS_INFO_KEY = "SHOW_CONTROLS_INFO_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msviewselection);

        ActivityDesigner.hideStatusBar(this);

        // setup actionbar
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("  " + getString(R.string.ms_view_selection_title));

        Bundle b = getIntent().getExtras();
        // Incoming paths are read under the ms_selected_paths_2 key, while the viewer receives
        // them under ms_selected_paths.
        final String[] array = b.getStringArray(getString(R.string.ms_selected_paths_2));
        final int selectedPos = b.getInt(getString(R.string.ms_selected_position));
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        buttonYes = (Button) findViewById(R.id.msViewSelectionButtonYes);

        // disable the VR Mode Button if the user is using a Tablet
        if(!isTablet){
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeViewContent();
                    // Six seconds in one-second ticks; the timer's constructor sets startViewing
                    // back to true.
                    new MsCountDownTimer(6000, 1000, selectedPos, array).start();
                }
            });
        }else{
            buttonYes.setEnabled(false);
        }

        buttonNo = (Button) findViewById(R.id.msViewSelectionButtonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded in shared state before launching, so the mode last chosen stays
                // available.
                ActionSafe.lastDisplayMode = ActionSafe.DisplayMode.VRnormal;
                startMsViewActivity(array, selectedPos, false);
            }
        });
        
        buttonInstr = (Button) findViewById(R.id.msViewSelectionInstructions);
        buttonInstr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(getInstuctionIntent());
            }
        });

        text = (TextView) findViewById(R.id.msViewSelectiontextView);
        textWarn = (TextView) findViewById(R.id.textViewWarning);
        if (isTablet) {
            textWarn.setVisibility(View.VISIBLE);
        } else {
            textWarn.setVisibility(View.INVISIBLE);
        }
        textTime = (TextView) findViewById(R.id.msViewSelectionTime);
        textTime.setVisibility(View.INVISIBLE);
        imageViewCb = (ImageView) findViewById(R.id.msViewSelectionImageView);
        
        // Add Instruction Activity for Controls Info, show it only one time
        SharedPreferences settings = getSharedPreferences(SHOW_CONTROLS_INFO_NAME, MODE_PRIVATE);
        // The flag is written before the instruction starts, so it opens at most once even if this
        // screen is created again.
        if (settings.getBoolean(SHOW_CONTROLS_INFO_KEY, true)) {
         // set to false to let it be shown only the first time
         settings.edit().putBoolean(SHOW_CONTROLS_INFO_KEY, false).commit();
         startActivity(getInstuctionIntent());
        }
    }

    /**
     * Builds the intent for InstructionActivity, passing the controls drawable ID as the image to
     * show.
     */
    private Intent getInstuctionIntent() {
        Bundle b = new Bundle();
        b.putInt(getString(R.string.ms_set_instr), R.drawable.controls);
        Intent intent = new Intent(this, InstructionActivity.class);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears startViewing after the default back handling, so a running countdown does not
        // launch the viewer once this screen closes.
        stopRunningAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
        // The action bar's up arrow behaves like back: it stops the countdown and closes this
        // screen.
        case android.R.id.home:
            stopRunningAndFinish();
            returnValue = true;
            break;

        default:
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    private void stopRunningAndFinish() {
        startViewing = false;
        finish();
    }

    private void startMsViewActivity(String[] arrayPaths, int pos, boolean bUseCardboard) {
        Intent intent = new Intent(this, MsCardboardActivity.class);
        Bundle b = new Bundle();
        b.putStringArray(getString(R.string.ms_selected_paths), arrayPaths);
        b.putInt(getString(R.string.ms_selected_position), pos);
        b.putBoolean(getString(R.string.ms_bool_isvrmode), bUseCardboard);
        intent.putExtras(b);
        startActivity(intent);
        // Finishing after the launch means back from the viewer skips this selection screen.
        finish();
    }

    /**
     * Hides the three buttons while showing the VR instruction, which also keeps a second
     * countdown from being started.
     */
    private void changeViewContent() {
        buttonYes.setVisibility(View.INVISIBLE);
        buttonNo.setVisibility(View.INVISIBLE);
        buttonInstr.setVisibility(View.INVISIBLE);
        // The icon is decoded once, sampled to the image view's size, and then reused from the
        // shared cache.
        if (ActionSafe.bitmapCache.get(R.drawable.ms_cb_icon_8) == null) {
            ActionSafe.bitmapCache.put(R.drawable.ms_cb_icon_8, ImageConvertHelper.decodeSampledBitmapFromResource(getResources(), R.drawable.ms_cb_icon_8, imageViewCb));
        }
        imageViewCb.setImageBitmap(ActionSafe.bitmapCache.get(R.drawable.ms_cb_icon_8));
        text.setText(R.string.ms_view_selection_instruction);
        textTime.setVisibility(View.VISIBLE);
    }

    /**
     * Counts down on screen, then opens the viewer in cardboard mode only if startViewing still
     * holds.
     */
    private class MsCountDownTimer extends CountDownTimer {

        private int pos;
        private String[] paths;

        public MsCountDownTimer(long millisInFuture, long countDownInterval, int pos, String[] arrayPaths) {
            super(millisInFuture, countDownInterval);
            startViewing = true;
            this.pos = pos;
            this.paths = arrayPaths;

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 5999 ms left shows as 5 s.
            textTime.setText("remaining: " + millisUntilFinished / 1000 + " s");
        }

        @Override
        public void onFinish() {
            textTime.setText("loading ...");
            if (startViewing) {
                ActionSafe.lastDisplayMode = ActionSafe.DisplayMode.VRcardboard;
                startMsViewActivity(paths, pos, true);
            }
            // Cleared in either case so the flag does not stay set after the timer has run out.
            startViewing = false;
        }
    }
}
