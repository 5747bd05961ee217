/*
 * Robolectric test of the main activity's third navigation tab. It finds the WebView of
 * WebViewFrag, checks the home page URL it loaded and that a WebViewClient is set, then clicks
 * each menu item through the activity's shadow and checks the result. The four page items are
 * checked in pairs from two parallel arrays against the last loaded URL. The rate and share items
 * are checked through the next started intent.
 */
package de.norrenor.cardboard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.activity.MainMsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheHomePageAndEachMenuItemDoesItsAction() {
        // Turned off before the activity is built, as in the videos tab test.
        context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).edit().putBoolean("SHOW_SELECT_INFO_KEY", false).commit();
        MainMsActivity activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        activity.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFrag) {
                web = (WebView) f.getView().findViewById(R.id.webView1);
            }
        }
        ShadowWebView shadow = shadowOf(web);
        assertEquals(context.getString(R.string.ms_hp_url), shadow.getLastLoadedUrl());
        // links stay in the WebView
        assertNotNull(shadow.getWebViewClient());

        // items[i] must load pages[i], so both arrays keep the same order and length. The last
        // pair returns to the home page, so the loop also shows that the home item loads again
        // after the other pages.
        int[] items = {R.id.action_copyright, R.id.action_privacy, R.id.action_legal_notice, R.id.action_hp};
        int[] pages = {R.string.ms_hp_url_copyright, R.string.ms_hp_url_privacy, R.string.ms_hp_url_legal_notice, R.string.ms_hp_url};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(context.getString(pages[i]), shadow.getLastLoadedUrl());
        }

        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        // getNextStartedActivity returns and removes the oldest intent not yet read, so each check
        // sees only the intent from the click just before it.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), rate.getData());

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The action, type and extra text are joined into one string, so a single assertion shows
        // all three when any of them differs.
        assertEquals(Intent.ACTION_SEND + " text/plain " + context.getString(R.string.ms_get_url),
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
