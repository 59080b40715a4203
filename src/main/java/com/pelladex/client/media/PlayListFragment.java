/*
 * Holds the latest playlist and current node id and shows them in a ListView through
 * PlayListAdapter. updateViews compares the list by identity. A different list object gets a new
 * adapter. The same list only moves the played mark, so marking another track doesn't rebuild the
 * rows.
 */
package com.pelladex.client.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelladex.client.R;

import java.util.ArrayList;

/**
 * The playlist with the played item marked. A tap plays an item (PlayListAdapter). The list may
 * be given before the view exists.
 */
public class PlayListFragment extends Fragment {

    /**
     * The list starts empty, so a view created before any updateList shows no rows.
     */
    private ArrayList<PlayListItem> mList = new ArrayList<>();
    private long mCurrentNodeId = -1;

    private ListView mListView;
    private PlayListAdapter mAdapter;
    // The list the adapter shows; a new list (e.g. shuffled) needs a new adapter
    private ArrayList<PlayListItem> mAdapterList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_list, container, false);
        mListView = (ListView) view.findViewById(R.id.list_play);
        updateViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
        mAdapter = null;
        // Clearing the adapter fields makes the next view get a fresh adapter.
        mAdapterList = null;
    }

    public void updateList(ArrayList<PlayListItem> list, long currentNodeId) {
        mList = list;
        mCurrentNodeId = currentNodeId;
        updateViews();
    }

    private void updateViews() {
        if (mListView == null) {
            return;
        }
        // The comparison uses the reference, not the contents, so a new list with equal items
        // still gets a new adapter.
        if (mAdapter == null || mAdapterList != mList) {
            mAdapter = new PlayListAdapter(getActivity(), R.layout.list_item_player, mList, mCurrentNodeId);
            mAdapterList = mList;
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setPlayedNode(mCurrentNodeId);
        }
    }
}
