/*
 * Shows the images of one directory as swipeable pages and opens on the image the caller picked.
 * onCreate reads the parent and node ids from the launching intent. onStart registers a receiver
 * for download events and starts a cursor loader for the image nodes under that parent.
 * onLoadFinished hands the cursor to the pager adapter and jumps to the picked image on the first
 * load only. Each page (ImageViewerFragment) asks this activity to start or cancel downloads,
 * which become intents to ImageDownloadService. The service's finished and failed broadcasts come
 * back here and go to the page whose node id matches.
 */
package com.pelladex.client.activity.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexGlobals;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.adapter.GalleryPagerAdapter;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.ImageDownloadService;
import com.pelladex.client.util.DbUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.util.List;

public class ImageViewerActivity extends AppLockSecuredActivity implements View
		.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both extras are read as longs, and -1 is used when the caller leaves one out.
	 */
	public final static String EXTRA_NODE_ID = "node_id";
	public final static String EXTRA_PARENT_ID = "parent_id";

	/**
	 * This is the only loader. onStop destroys it, so each onStart's initLoader runs a fresh
	 * query.
	 */
	private final static int LOADER_DIRECTORY_ITEMS = 1;

	private PelladexApplication mApplication;
	private PelladexConstants.SortMethod mSortMethod;
	private long mParentId;
	private long mNodeId;

	private View mRootContainer;
	private Toolbar mToolbar;

	private ViewPager mGalleryPager;
	private GalleryPagerAdapter mGalleryPagerAdapter;

	@SuppressWarnings("FieldCanBeLocal")
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0, and the error code 0 is still mapped through
			// getErrorCode.
			long nodeId = intent.getLongExtra(ImageDownloadService.EXTRA_NODE_ID, 0L);
			int errorCodeInt = intent.getIntExtra(ImageDownloadService.EXTRA_ERROR_CODE, 0);
			PelladexResponseCode errorCode = PelladexResponseCode.getErrorCode(errorCodeInt);
			ImageViewerFragment imageViewer = findImageViewerFragment(nodeId);
			if (imageViewer != null) {
				String action = intent.getAction();
				switch (action) {
				case ImageDownloadService.EVENT_FINISHED:
					imageViewer.onImageDownloadSuccess();
					break;

				case ImageDownloadService.EVENT_FAILED:
					imageViewer.onImageDownloadError(errorCode);
					break;
				}
			}
		}

		/**
		 * Looks up the attached image viewer fragment showing the given node.
		 *
		 * @param nodeId id of the node shown by the fragment
		 * @return the matching fragment or null if no match was found
		 */
		private ImageViewerFragment findImageViewerFragment(long nodeId) {
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment f : fragments) {
				// The class must match exactly, so subclasses of ImageViewerFragment are not
				// found. Null entries in the manager's list are skipped.
				if (f != null && f.getClass().equals(ImageViewerFragment.class)) {
					ImageViewerFragment imageViewerFragment = (ImageViewerFragment) f;
					if (imageViewerFragment.getNodeId() == nodeId) {
						return imageViewerFragment;
					}
				}
			}
			return null;
		}
	};
	private boolean mIsReceiverRegistered = false;
	/**
	 * Cleared after the first load. Later loads, such as the new loader made on every restart,
	 * keep the page the user is on instead of jumping back to the picked image.
	 */
	private boolean mFirstStart = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication = (PelladexApplication) getApplication();

		PelladexGlobals globals = mApplication.getGlobals();
		mSortMethod = globals.getSortMethod();

		Intent intent = getIntent();
		// With no parent extra the selection becomes "parent_id = -1".
		mParentId = intent.getLongExtra(EXTRA_PARENT_ID, -1L);
		mNodeId = intent.getLongExtra(EXTRA_NODE_ID, -1L);

		setContentView(R.layout.activity_image_viewer);

		mRootContainer = findViewById(android.R.id.content);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The adapter starts without a cursor; onLoadFinished swaps one in.
		mGalleryPagerAdapter = new
				GalleryPagerAdapter(getSupportFragmentManager(), null);
		mGalleryPager = (ViewPager) findViewById(R.id.view_gallery_pager);
		mGalleryPager.setAdapter(mGalleryPagerAdapter);
		// Up to two pages on each side of the current one stay created. Their fragments therefore
		// run onStart and begin loading before the user swipes to them.
		mGalleryPager.setOffscreenPageLimit(2);

		// Opens in low-profile mode with the toolbar hidden, and onClick toggles both from this
		// state.
		mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		mToolbar.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is only registered between onStart and onStop. Events sent while stopped
		// are missed, and pages pick them up from the database when they start.
		registerReceiver();
		getSupportLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver();
		getSupportLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
	}

	@Override
	public void onClick(View v) {
		int visibility = mRootContainer.getSystemUiVisibility();
		// Only the low-profile bit is tested. If it is set, the bars and toolbar are shown;
		// otherwise both are hidden again.
		if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			/* low profile mode is on, switch it off */
			mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			mToolbar.setVisibility(View.VISIBLE);
		} else {
			/* low profile mode is off, switch it on */
			mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			mToolbar.setVisibility(View.GONE);
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ImageDownloadService.EVENT_FINISHED);
		filter.addAction(ImageDownloadService.EVENT_FAILED);
		// Broadcasts are only delivered from senders holding PelladexConstants.PERMISSION_EVENT.
		// The null handler runs onReceive on the main thread.
		registerReceiver(mReceiver, filter, PelladexConstants.PERMISSION_EVENT, null);
		mIsReceiverRegistered = true;
	}

	private void unregisterReceiver() {
		// The flag is checked because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		if (mIsReceiverRegistered) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Any other id gives a null loader.
		switch (id) {
		case LOADER_DIRECTORY_ITEMS:
			Uri contentUri = PelladexProviderContract.Nodes.CONTENT_URI;
			String[] projection = PelladexProviderContract.Nodes.PROJECTION_BASIC;
			String extensionsList = DbUtils.toSelectionString
					(PelladexConstants.SupportedFileExtensions.IMAGE);
			// Keeps only children of mParentId whose extension is one of the supported image
			// extensions.
			String selection = "parent_id = " + mParentId + " AND extension IN (" + extensionsList + ")";
			String[] selectionArgs = null;
			// type always sorts first, and the user's method breaks ties. For example, SortMethod
			// NAME gives "type DESC, name ASC".
			String sortOrder = "type DESC, " + getSortOrderString(mSortMethod);

			loader = new CursorLoader(this,
					contentUri,
					projection,
					selection,
					selectionArgs,
					sortOrder);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
			// The adapter gets every new cursor, but the position is only set on the first one.
			mGalleryPagerAdapter.swapCursor(data);

			if (mFirstStart) {
				int imagePosition = determineImagePosition(data);
				mGalleryPager.setCurrentItem(imagePosition);
			}

			mFirstStart = false;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
			mGalleryPagerAdapter.swapCursor(null);
		}
	}

	/**
	 * Moves through the cursor. If the clicked picture is found, the position is
	 * returned. If it does not exist in the current directory (which is possible
	 * if there was a change in directory content due to synchronization) it will
	 * return 0 (first item in cursor)
	 *
	 * @param cursor cursor with the images of the current directory
	 * @return position of the clicked picture in the cursor
	 */
	private int determineImagePosition(Cursor cursor) {
		int position = 0;
		cursor.moveToFirst();
		while (cursor.moveToNext()) {
			long nodeId = cursor.getLong(0);
			if (nodeId == mNodeId) {
				position = cursor.getPosition();
				break;
			}
		}
		return position;
	}

	private String getSortOrderString(PelladexConstants.SortMethod sortMethod) {
		String sortString;
		// Maps the global sort setting to a column and direction. Any other value falls back to
		// name ascending.
		switch (sortMethod) {
		case NAME:
			sortString = "name ASC";
			break;

		case EXTENSION:
			sortString = "extension ASC";
			break;

		case LAST_MODIFIED:
			sortString = "changed_at DESC";
			break;

		case SIZE_USED:
			sortString = "size DESC";
			break;

		default:
			sortString = "name ASC";
			break;
		}
		return sortString;
	}

	/**
	 * Called by the pages; the fragment passes its own node id.
	 */
	public void onStartImageDownload(long nodeId) {
		executeImageDownload(nodeId);
	}

	public void onCancelImageDownload(long nodeId) {
		cancelImageDownload(nodeId);
	}

	private void executeImageDownload(long nodeId) {
		// Both request intents target ImageDownloadService with the node id. Only the action
		// differs: ACTION_DOWNLOAD starts a download and ACTION_CANCEL stops one.
		Intent downloadIntent = new Intent(this, ImageDownloadService.class);
		downloadIntent.setAction(ImageDownloadService.ACTION_DOWNLOAD);
		downloadIntent.putExtra(ImageDownloadService.EXTRA_NODE_ID, nodeId);
		startService(downloadIntent);
	}

	private void cancelImageDownload(long nodeId) {
		Intent cancelIntent = new Intent(this, ImageDownloadService.class);
		cancelIntent.setAction(ImageDownloadService.ACTION_CANCEL);
		cancelIntent.putExtra(ImageDownloadService.EXTRA_NODE_ID, nodeId);
		startService(cancelIntent);
	}
}
