package de.norrenor.cardboard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.fragment.IPageFragmentSwitchListener;
import de.norrenor.cardboard.fragment.ModelDownloadFrag;
import de.norrenor.cardboard.fragment.ModelListFrag;
import de.norrenor.cardboard.fragment.VideoListFrag;
import de.norrenor.cardboard.fragment.WebViewFrag;
import de.norrenor.cardboard.utils.ActivityDesigner;

/**
 * Hosts the app sections in a ViewPager with action-bar tabs. Tab selection moves the pager, and
 * swiping selects the matching tab.
 */
public class MainMsActivity extends FragmentActivity implements ActionBar.TabListener {

    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Fragment curFrag = null; 
    private boolean exit = false;
    private int countExit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tabs);

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);
        
        ActivityDesigner.hideStatusBar(this);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        // The leading space pads the title away from the icon.
        actionBar.setTitle(" "+getString(R.string.ms_casting_simulation));
        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(actionBar.newTab().setText(mAppSectionsPagerAdapter.getPageTitle(i)). setTabListener(this));
        }
        
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                // We can also use ActionBar.Tab#select() to do this if we have a reference to the
                // Tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }
    
    /**
     * If page 0 shows a ModelDownloadFrag, Back swaps it back to the list and stays in the
     * activity. Otherwise the second press shows a toast and the third press finishes. Each press
     * schedules a reset 3 s later. Example: presses at 0 s and 1 s, then 3.5 s: the reset from 0 s
     * fires at 3 s, so the press at 3.5 s counts as the first again.
     */
    @Override
    public void onBackPressed() {
    	boolean cont = true;
    	int curItem = mViewPager.getCurrentItem();
    	// For position 0, getItem returns the cached mFragmentAtPos0, so this checks what page 0
    	// holds now.
    	Fragment fragment = mAppSectionsPagerAdapter.getItem(curItem);
    	if ((fragment != null)){
    		if (fragment instanceof ModelDownloadFrag && 
    				fragment.getView() != null){
                mAppSectionsPagerAdapter.getListener().onSwitchToPrevFragment();
                cont = false;
    		}
    	} 
    	
    	if (cont) { 
    		if(exit) {
    			finish(); // finish activity
    		} else {
    			countExit++;
    			if (countExit == 2){
    				Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
    				exit = true;
    			}

    			// reset the exit state after a short delay
    			new Handler().postDelayed(new Runnable() {

    				@Override
    				public void run() {
    					exit = false;
    					countExit = 0;
    				}

    			}, 3 * 1000);
    		}
    	}
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
        
        // For tabs 1 and 2 getItem builds a new instance, so curFrag is not the fragment the pager
        // displays.
        curFrag = mAppSectionsPagerAdapter.getItem(tab.getPosition());
        
        setActionbarText(tab);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Shows the up arrow only while the fragment for this tab is a ModelDownloadFrag.
     */
    public void setActionbarText(ActionBar.Tab tab){
		Fragment f = mAppSectionsPagerAdapter.getItem(tab.getPosition());
		
		if (f != null){
			if(f instanceof ModelDownloadFrag){
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				getActionBar().setDisplayHomeAsUpEnabled(false);
			}
		}
	}
    
    public Fragment getCurrentFragment() {
    	return curFrag;
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

    	
    	/**
    	 * Holds whichever of the list or download fragment currently occupies page 0. Only
    	 * FirstPageListener replaces it.
    	 */
    	public Fragment mFragmentAtPos0;
    	/**
    	 * Passed into every page-0 fragment so it can request the list/download swap.
    	 */
    	FirstPageListener listener = new FirstPageListener();
    	private String[] titles;
    	private final FragmentManager mFragmentManager;
    			
        public AppSectionsPagerAdapter(FragmentManager fm, Activity activity) {
            super(fm);
            // The length of this array sets the tab count.
            titles = activity.getResources().getStringArray(R.array.tab_titles_array);
            mFragmentManager = fm;
        }
        
        public FirstPageListener getListener() {
        	return listener;
        }

        /**
         * Returns null for any position other than 0 to 2, so tab_titles_array must not have more
         * than three entries.
         */
        @Override
        public Fragment getItem(int i) {
        	Fragment frag = null;
        	
            switch (i) {
                case 0:
                	if (mFragmentAtPos0 == null){
                		mFragmentAtPos0 = new ModelListFrag(listener);
                	}
                	frag = mFragmentAtPos0;
                    break;
                case 1:
                	frag = new VideoListFrag();
                    break;
                case 2:
                	frag = new WebViewFrag();
                	break;
            }
            
            return frag;
        }
        
        /**
         * Called after notifyDataSetChanged. POSITION_NONE for a page-0 fragment whose type no
         * longer matches mFragmentAtPos0 makes the pager drop it and call getItem(0) again. All
         * other fragments keep their place.
         */
        @Override
        public int getItemPosition(Object object)
        {
        	// the first page was swapped between list and download view
        	if (object instanceof ModelListFrag && mFragmentAtPos0 instanceof ModelDownloadFrag) {
            	return POSITION_NONE;
            } else if (object instanceof ModelDownloadFrag && mFragmentAtPos0 instanceof ModelListFrag){
            	return POSITION_NONE;	
            }
        	
        	return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return titles[position];
        }
        
        private final class FirstPageListener implements IPageFragmentSwitchListener {

    		@Override
        	public void onSwitchToNextFragment() {
        		// Removes the old page-0 fragment before the field is replaced and the pager is
        		// told to refresh.
        		mFragmentManager.beginTransaction().remove(mFragmentAtPos0).commit();
        		
        		if(mFragmentAtPos0 instanceof ModelListFrag){
        			mFragmentAtPos0 = new ModelDownloadFrag(listener);
        		} else {
        			mFragmentAtPos0 = new ModelListFrag(listener);        			
        		}
        		
        		notifyDataSetChanged();
        	}

    		@Override
    		public void onSwitchToPrevFragment() {
        		mFragmentManager.beginTransaction().remove(mFragmentAtPos0).commit();
        		
        		if(mFragmentAtPos0 instanceof ModelDownloadFrag){
        			mFragmentAtPos0 = new ModelListFrag(listener);
        		} else {
        			mFragmentAtPos0 = new ModelDownloadFrag(listener);        			
        		}
        		
        		notifyDataSetChanged();
    		}
        } 

    }
}
