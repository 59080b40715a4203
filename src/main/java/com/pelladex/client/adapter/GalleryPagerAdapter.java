package com.pelladex.client.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelladex.client.activity.gallery.ImageViewerFragment;

/**
 * One ImageViewerFragment per cursor row; column 0 holds the node id.
 */
public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;

    public GalleryPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        mCursor = cursor;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        mCursor.moveToPosition(position);

        Bundle args = new Bundle();
        args.putLong(ImageViewerFragment.BUNDLE_KEY_NODE_ID, mCursor.getLong(0));

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
