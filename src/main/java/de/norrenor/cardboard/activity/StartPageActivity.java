/*
 * Landing screen with a swipeable gallery of room images and a button that opens
 * ModelListActivity. TouchImageAdapter builds each page as a TouchImageView, decoding its drawable
 * once into the shared ActionSafe.bitmapCache and reusing it when the page is built again. While
 * the activity is in the foreground, an MsBoadcastReceiver created with this activity listens for
 * completed DownloadManager downloads; it is registered in onResume and unregistered in onPause.
 */
package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.ActivityDesigner;
import de.norrenor.cardboard.utils.ExtendedViewPager;
import de.norrenor.cardboard.utils.MsBoadcastReceiver;
import de.norrenor.cardboard.utils.TouchImageView;

public class StartPageActivity extends MsListActivity {

    private Button buttonStartCardboard;
    private MsBoadcastReceiver rec;

    /**
     * Page order of the gallery; getCount and instantiateItem both index this array by page
     * position.
     */
    private static final int[] imageArray = new int[] { R.drawable.room0, R.drawable.room2, R.drawable.room6, R.drawable.room1,
            R.drawable.room4, R.drawable.room5, R.drawable.room3 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        ActivityDesigner.hideStatusBar(this);

        ExtendedViewPager mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter());

        // hide ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.hide();

        buttonStartCardboard = (Button) findViewById(R.id.buttonCardboard);
        // Captured as the activity itself, since this inside the listener would refer to the
        // listener.
        final Context activity = this;
        buttonStartCardboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(activity, ModelListActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume; onPause must unregister it, because the next
        // resume overwrites the field.
        rec = new MsBoadcastReceiver(this);
        registerReceiver(rec, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(rec);
    }

    /**
     * Class responsible for instantiating, loading, and manipulating the pager for shorting content - in this case,
     * the pager is responsible for loading, instantiating, and setting up the ViewPager as well as the
     * TouchImageViews in those pager items. It also ensures that the Bitmaps exist in memory before they are attempted
     * to be used in an ImageView.
     */
    static class TouchImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageArray.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView img = new TouchImageView(container.getContext());
            // Decodes the full-size resource only the first time a page at this position is built.
            if(ActionSafe.bitmapCache.get(imageArray[position]) == null){
                ActionSafe.bitmapCache.put(imageArray[position], BitmapFactory.decodeResource(container.getContext().getResources(), imageArray[position]));
            }
            img.setImageBitmap(ActionSafe.bitmapCache.get(imageArray[position]));
            // The page must be added to the container here; destroyItem removes the same view.
            container.addView(img, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key object, so an identity comparison
            // is enough.
            return view == object;
        }
    }
}
