package de.norrenor.cardboard.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The start page's pager. Before it takes a horizontal drag, ViewPager.canScroll asks the page
 * under the finger canScrollHorizontally; a zoomed TouchImageView that can still pan that way says
 * yes, so the drag pans the image instead of turning the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
