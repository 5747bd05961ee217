package de.norrenor.cardboard.fragment;

import android.support.v4.app.Fragment;

import de.norrenor.cardboard.data.ModelDownload;

/**
 * Base for fragments told when a downloaded model is ready; the default does nothing.
 */
public class MsListFragment extends Fragment {

   /**
    * Listener for model list item, if downloaded model ready
    */
   public void updateList(ModelDownload md) {
      // only for overwrite
   }
}
