/*
 * Lists the nodes marked as favorites in the shared directory screen, reusing the list, selection
 * and empty-state views inherited from DirectoryFragment. onStartInternally clears and hides the
 * activity's shared toolbar content slot, sets the title and starts the cursor loader.
 * onStopInternally destroys that loader, so the query only runs while the fragment is started.
 * Loader results are swapped into the list, and the info container switches between an empty
 * message and hidden depending on the row count.
 */
package com.pelladex.client.activity.directory;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract;

public class FavoritesFragment extends DirectoryFragment
{
    private static final int LOADER_FAVORITES_ITEMS = 1;

    public FavoritesFragment()
    {
        // Required empty public constructor
    }

    @Override
    protected void onCreateInternally()
    {
        // Disable copy & move
        mEnableCopyMove = false;
    }

    @Override
    protected void onCreateInternally(Bundle savedInstanceState)
    {
        // Do nothing
    }

    @Override
    protected void onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Do nothing
    }

    @Override
    protected void onStartInternally()
    {
        // Set tool bar
        Toolbar toolBar = mActivity.getToolbar();

        FrameLayout toolbarContent = (FrameLayout) toolBar.findViewById(R.id.toolbar_content);
        // The toolbar content slot is shared with other directory fragments, for example the
        // search field, so anything a previous fragment put there is removed before it is hidden.
        toolbarContent.removeAllViews();
        toolbarContent.setVisibility(View.GONE);

        toolBar.setTitle(R.string.activity_title_favorites);

        // initLoader reuses an existing loader with this id if there is one; onStopInternally
        // destroys it, so each start runs a fresh query.
        getLoaderManager().initLoader(LOADER_FAVORITES_ITEMS, null, this);
    }

    @Override
    protected void onSaveInstanceStateInternally(Bundle outState)
    {
        // Do nothing
    }

    @Override
    protected void onStopInternally()
    {
        getLoaderManager().destroyLoader(LOADER_FAVORITES_ITEMS);
    }

    @Override
    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_favorites_action, menu);
    }

    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item)
    {
        // Not handled: Use inherited methods
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader = null;
        if (id == LOADER_FAVORITES_ITEMS)
        {
            // The file type filter string is appended with no separator, so it has to carry its
            // own leading connector or be empty.
            String filter = "is_favorite=1" + createFileTypeFilterString();
            // Sorting on type first keeps nodes of the same type together before the user's chosen
            // sort order is applied.
            String sortOrder = "type DESC, " + createSortOrderString();

            loader = new CursorLoader(getActivity(), PelladexProviderContract.Nodes.CONTENT_URI, PelladexProviderContract.Nodes.PROJECTION_ALL, filter, null, sortOrder);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == LOADER_FAVORITES_ITEMS)
        {
            // Swap and select cursor
            swapCursor(data);
            restoreScrollPosition();
            restoreSelection();

            // Set visibility
            boolean isFavoritesEmpty = (data == null || data.getCount() < 1);
            if (isFavoritesEmpty)
            {
                mInfoContainer.setVisibility(View.VISIBLE);
                mInfoIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                mInfoTextView.setText(getResources().getString(R.string.favorites_empty));
            }
            else
            {
                mInfoContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (loader.getId() == LOADER_FAVORITES_ITEMS)
        {
            // The selection is saved before the cursor is dropped, so restoreSelection can apply
            // it again once the next cursor arrives.
            saveSelection();
            swapCursor();
        }
    }
}
