package de.norrenor.cardboard.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norrenor.cardboard.R;

/**
 * Fragment for the web tab: shows the home page; the menu opens the other pages, rates and
 * shares the app.
 */
public class WebViewFrag extends Fragment {

   /**
    * Set in onCreateView; the page menu items use it, so they need the view to exist.
    */
   private WebView webView;

   public WebViewFrag() {

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this call the system never calls this fragment's menu methods.
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.webview, container, false);
      webView = (WebView) v.findViewById(R.id.webView1);
      // links open inside the WebView instead of the browser
      webView.setWebViewClient(new WebViewClient());
      webView.loadUrl(getString(R.string.ms_hp_url));
      return v;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_default, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal = true;
      Intent intent;
      switch(item.getItemId()) {
         case R.id.action_hp:
            // Each page item loads into the same WebView, replacing the current page.
            webView.loadUrl(getString(R.string.ms_hp_url));
            break;
         case R.id.action_copyright:
            webView.loadUrl(getString(R.string.ms_hp_url_copyright));
            break;
         case R.id.action_privacy:
            webView.loadUrl(getString(R.string.ms_hp_url_privacy));
            break;
         case R.id.action_legal_notice:
            webView.loadUrl(getString(R.string.ms_hp_url_legal_notice));
            break;
         case R.id.action_rate_app:
            // The market: scheme points to the store listing of this app's own package name.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(intent);
            break;
         case R.id.action_share_app:
            // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ms_get_url));
            startActivity(intent);
            break;
         default:
            retVal = super.onOptionsItemSelected(item);
      }
      return retVal;
   }
}
