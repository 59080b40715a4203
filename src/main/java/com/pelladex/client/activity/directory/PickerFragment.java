/*
 * Lists the children of one node for the picker, read from the content provider through a
 * CursorLoader. It shows them in either a ListView or a GridView, each with its own adapter. The
 * layout type is taken from PickerActivity on start and on onLayoutChange, and the loaded cursor
 * goes only to the adapter of the visible view. While started, the fragment is registered with the
 * activity, and taps on rooms and folders are passed back through onDirectoryChanged.
 */
package com.pelladex.client.activity.directory;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.adapter.PickerGridAdapter;
import com.pelladex.client.adapter.PickerListAdapter;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.ObjectUtils;

/**
 * Shows the children of one node in the picker. A tap on a room or folder opens it, files are
 * shown covered and do nothing.
 */
public class PickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String LOG_TAG = PickerFragment.class.getSimpleName();

    // Loader IDs
    private static final int LOADER_DIRECTORY_ITEMS = 0;

    // Bundle keys
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    private PickerActivity mActivity;

    private ListView mListView;
    private PickerListAdapter mListAdapter;
    private GridView mGridView;
    private PickerGridAdapter mGridAdapter;

    // State
    private long mNodeId;
    private PelladexConstants.LayoutType mLayoutType = PelladexConstants.LayoutType.LIST;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.v(LOG_TAG, "STATE: onAttach (" + this + ")");
        try
        {
            // The host must be a PickerActivity, since the fragment registers with it and reports
            // opened directories to it.
            mActivity = (PickerActivity) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement " + PickerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate (" + this + ")");

        // Without arguments the root (0) is shown
        Bundle args = getArguments();
        if (args != null)
        {
            // getLong yields 0 when the key is absent, so arguments without a node id also show
            // the root.
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(LOG_TAG, "STATE: onCreateView (" + this + ")");

        // The adapters start without a cursor; data arrives in onLoadFinished once the loader
        // started in onStart delivers it.
        mListAdapter = new PickerListAdapter(getActivity(), null, 0);
        mGridAdapter = new PickerGridAdapter(getActivity(), null, 0);

        View view = inflater.inflate(R.layout.fragment_picker, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        // Applies the stored layout type (LIST at first) so that exactly one of the two views is
        // visible before onStart asks the activity.
        updateLayoutViews(mLayoutType);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");

        // Registering here and unregistering in onStop limits the activity's calls to the time the
        // fragment is started.
        mActivity.registerCallback(this);
        // The layout may have changed while this fragment was stopped
        updateLayoutViews(mActivity.getLayoutType());

        // initLoader reuses a running loader with this ID or creates one through onCreateLoader.
        getLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");

        mActivity.unregisterCallback(this);

        // Destroying the loader empties both adapters through onLoaderReset, so each onStart
        // begins with a fresh query.
        getLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.v(LOG_TAG, "STATE: onDetach (" + this + ")");
        // Cleared so the click listener can tell that the fragment is detached.
        mActivity = null;
    }

    /**
     * Visibility and mLayoutType change before the restart, because onLoadFinished reads
     * mLayoutType to pick the adapter that gets the new cursor.
     */
    public void onLayoutChange(PelladexConstants.LayoutType layoutType)
    {
        updateLayoutViews(layoutType);

        // A new query hands the data to the newly visible adapter
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        // Selects only the direct children of mNodeId. Sorting by type descending first groups
        // nodes of the same type, then names run A to Z within each group.
        String selection = "parent_id=?";
        String[] selectionArgs = new String[] { Long.toString(mNodeId) };
        String sortOrder = "type DESC, name ASC";
        return new CursorLoader(getActivity(), PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_ALL, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Only the adapter of the visible view holds the cursor
        if (mLayoutType == PelladexConstants.LayoutType.LIST)
        {
            // swapCursor hands back the old cursor without closing it, so the loader stays the
            // owner of every cursor it delivers.
            mListAdapter.swapCursor(data);
            // The hidden adapter is emptied so it never keeps a cursor from an earlier load.
            mGridAdapter.swapCursor(null);
        }
        else
        {
            mListAdapter.swapCursor(null);
            mGridAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Both adapters drop the cursor when the loader resets, so neither keeps a cursor the
        // loader is about to close.
        mListAdapter.swapCursor(null);
        mGridAdapter.swapCursor(null);
    }

    private void updateLayoutViews(PelladexConstants.LayoutType layoutType)
    {
        // mLayoutType is kept here, so that onLoadFinished routes the cursor to the same view that
        // is made visible.
        mLayoutType = layoutType;
        mListView.setVisibility(layoutType == PelladexConstants.LayoutType.LIST ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == PelladexConstants.LayoutType.GRID ? View.VISIBLE : View.GONE);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Clicks arriving after onDetach are ignored, because there is no activity to report
            // to.
            if (mActivity == null)
            {
                return;
            }
            // Column indexes in PROJECTION_ALL: 0 id, 1 type
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            String nodeType = cursor.getString(1);
            // The id in column 0 of the tapped row becomes the new directory; any other node type
            // falls through without action.
            if (ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.ROOM) || ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.FOLDER))
            {
                Log.d(LOG_TAG, "Open directory " + cursor.getLong(0));
                mActivity.onDirectoryChanged(cursor.getLong(0));
            }
        }
    };
}
