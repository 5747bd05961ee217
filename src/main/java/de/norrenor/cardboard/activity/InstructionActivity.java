/*
 * Shows a full-screen instruction image whose drawable resource ID arrives as an intent extra, and
 * closes when OK is pressed. The decoded bitmap lives in the shared ActionSafe.bitmapCache keyed
 * by resource ID. setImage fills that cache on first use and runs both at creation and on every
 * window focus change; onDestroy recycles the bitmap and removes it from the cache.
 */
package de.norrenor.cardboard.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.ActivityDesigner;
import de.norrenor.cardboard.utils.TouchImageView;

public class InstructionActivity extends MsListActivity{

	private TouchImageView imageV;
	private Button okButton;
	/**
	 * Drawable resource ID of the image, also used as the cache key; it stays 0 when the intent
	 * carries no extras.
	 */
	private int resID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreenimage);
        ActivityDesigner.hideStatusBar(this);        
        getActionBar().hide();

        imageV = (TouchImageView) findViewById(R.id.imageviewInstruction);

        okButton = (Button) findViewById(R.id.instrButtonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	finish();
			}
		});
        
      	Bundle b = getIntent().getExtras();
    	if (b != null){
    		resID = b.getInt(getString(R.string.ms_set_instr));
    		
    		setImage();
    	}    	    
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		setImage();
	}
	
	private void setImage(){
        // Decodes only on a cache miss, so repeated focus changes reuse the same bitmap instead of
        // decoding again.
        if (ActionSafe.bitmapCache.get(resID) == null){
        	ActionSafe.bitmapCache.put(resID, BitmapFactory.decodeResource(getResources(), resID));	
        }
        
        imageV.setImageBitmap(ActionSafe.bitmapCache.get(resID));
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Recycling and deleting the entry means a later setImage for the same ID must decode the
		// resource afresh.
		if (ActionSafe.bitmapCache.get(resID) != null){
        	ActionSafe.bitmapCache.get(resID).recycle();
        	ActionSafe.bitmapCache.delete(resID);
        }  
	}
}
