package de.norrenor.cardboard.fragment;

/**
 * Swaps the fragment on the main screen's first page between the model list and the model
 * download page.
 */
public interface IPageFragmentSwitchListener {

    void onSwitchToNextFragment();

    void onSwitchToPrevFragment();
}
