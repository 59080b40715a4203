/*
 * Lets a host activity clear the checked items of its list fragment.
 */
package com.pelladex.client.activity.directory;

/**
 * A fragment showing a list of nodes whose checked items the activity can clear.
 */
public interface ListFragment {

    void uncheckItems();
}
