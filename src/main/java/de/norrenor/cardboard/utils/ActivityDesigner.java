/*
 * Sets the given activity's window to fullscreen, which hides the status bar.
 */
package de.norrenor.cardboard.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityDesigner
{
    public static void hideStatusBar(Activity a)
    {
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
