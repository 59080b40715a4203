/*
 * Shows one page of the image gallery for a single node. Depending on the download state it shows
 * a spinner, the stored image, or an error message with a retry button. The node id comes from the
 * fragment arguments, and the download status and error code survive recreation through saved
 * state. On start it either shows a failure it remembers or reads the node's image-download row.
 * From that row it starts a download through the host activity, loads the stored file with
 * ImageFetcher, or shows the stored error. Later results arrive from the host's receiver through
 * onImageDownloadSuccess and onImageDownloadError, and onDestroy cancels both the fetch and the
 * download.
 */
package com.pelladex.client.activity.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.view.ScalableImageView;
import com.pelladex.rest.PelladexResponseCode;

public class ImageViewerFragment extends Fragment {

	private final static String LOG_TAG = ImageViewerFragment.class.getSimpleName();

	protected PelladexApplication mApplication;
	protected BrandingHelper mBrandingHelper;

	private static final String STATE_DOWNLOAD_STATUS = "download_status";
	private static final String STATE_ERROR_CODE = "error_code";
	public static final String BUNDLE_KEY_NODE_ID = "node_id";

	/**
	 * Set in onAttach. It supplies the content resolver, receives download requests, and listens
	 * for clicks on the image.
	 */
	private ImageViewerActivity mActivity;
	private ProgressBar mProgressBar;
	private Button mRetryButton;
	private View mErrorMessageContainer;
	private TextView mErrorMessageText;

	private ImageFetcher mImageFetcher;
	private ScalableImageView mImageView;

	/**
	 * Boxed, so it stays null when no arguments were supplied.
	 */
	private Long mNodeId;

	/**
	 * Status starts at NONE and the error at UNKNOWN. onCreate replaces both with saved values
	 * when the page is recreated.
	 */
	private int mDownloadStatus = PelladexConstants.DownloadStatus.NONE;
	private PelladexResponseCode mErrorCode = PelladexResponseCode.UNKNOWN;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host must be an ImageViewerActivity; otherwise the cast failure is rethrown with
			// a message naming that class.
			mActivity = (ImageViewerActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " +
					ImageViewerActivity.class.getName());
		}

		mApplication = (PelladexApplication) mActivity.getApplication();
		mBrandingHelper = mApplication.getBrandingHelper();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
		}

		if (savedInstanceState != null) {
			// Both default to 0 when the keys are absent.
			mDownloadStatus = savedInstanceState.getInt(STATE_DOWNLOAD_STATUS, 0);
			int errorCodeInt = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
			mErrorCode = PelladexResponseCode.getErrorCode(errorCodeInt);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {

		// A new fetcher is made on each view creation, and cancelImageDownload later cancels its
		// work on mImageView.
		mImageFetcher = new ImageFetcher(mActivity);

		View rootView = inflater.inflate(R.layout.fragment_image_viewer,
				container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id
				.view_progress_bar);
		mProgressBar.setIndeterminate(true);

		mErrorMessageContainer = rootView.findViewById(R.id
				.container_error);
		mErrorMessageText = (TextView) rootView.findViewById(R.id
				.view_error_message);

		mRetryButton = (Button) rootView.findViewById(R.id.button_retry);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImageDownload();
			}
		});

		mImageView = (ScalableImageView) rootView.findViewById(R.id.view_image);
		// A tap on the image reaches ImageViewerActivity.onClick, which toggles low-profile mode
		// and the toolbar.
		mImageView.setOnClickListener(mActivity);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		/** If there was an error in download, we have to show it */
		if (mDownloadStatus == PelladexConstants.DownloadStatus.FAILED) {
			showError();

		} else {
			/** Check current status in database. Could have changed in the meantime */
			mDownloadStatus = getImageDownloadStatus(mNodeId);

			// NONE and CANCELED start a new download, FINISHED loads the stored file, and FAILED shows
			// the stored error. Any other value leaves the views unchanged.
			switch (mDownloadStatus) {
				case PelladexConstants.DownloadStatus.NONE:
				case PelladexConstants.DownloadStatus.CANCELED:
					startImageDownload();
					break;

				/**
				 * A successful download would have changed status to finished. So it's safe
				 * to assume we might be able to fetch the already downloaded file
				 */
				case PelladexConstants.DownloadStatus.FINISHED:
					fetchImage();
					break;

				/** In case of an error, we have to query the error code from the DB */
				case PelladexConstants.DownloadStatus.FAILED:
					mErrorCode = getErrorCode(mNodeId);
					showError();
					break;
			}
		}

		// The branding accent color is applied again on every start.
		int accentColor = mBrandingHelper.getAccentColor();
		UiUtils.setProgressSpinnerColor(mProgressBar, accentColor);
		UiUtils.setButtonBgColor(mRetryButton, accentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_DOWNLOAD_STATUS, mDownloadStatus);
		// The error is stored as its number, and onCreate turns it back into a code with
		// getErrorCode.
		outState.putInt(STATE_ERROR_CODE, mErrorCode.getNumber());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// When the page is destroyed, any image fetch still running stops and a cancel request
		// goes to the download service.
		cancelImageDownload();
	}

	public long getNodeId() {
		return mNodeId;
	}

	public void onImageDownloadSuccess() {
		// setting status because it is used to decide what to display
		mDownloadStatus = PelladexConstants.DownloadStatus.FINISHED;
		// SUCCESS replaces any earlier error, so saved state does not carry a stale code.
		mErrorCode = PelladexResponseCode.SUCCESS;
		fetchImage();
	}

	public void onImageDownloadError(PelladexResponseCode errorCode) {
		// setting status because it is used to decide what to display
		mDownloadStatus = PelladexConstants.DownloadStatus.FAILED;
		mErrorCode = errorCode;
		showError();
	}

	/**
	 * Queries the node's row in the image-download table and reads column 2 of the first row as
	 * the status.
	 */
	private int getImageDownloadStatus(long nodeId) {
		Cursor result = mActivity.getContentResolver().query(
				PelladexProviderContract.ImageDownloads.buildUri(nodeId),
				PelladexProviderContract.ImageDownloads.PROJECTION_ALL,
				null,
				null,
				null
		);

		// A node with no row counts as NONE, which onStart treats as needing a download.
		int status = PelladexConstants.DownloadStatus.NONE;
		if (result != null && result.moveToNext()) {
			status = result.getInt(2);
		}

		if (result != null) {
			result.close();
		}

		return status;
	}

	private PelladexResponseCode getErrorCode(long nodeId) {
		Cursor result = mActivity.getContentResolver().query(
				PelladexProviderContract.ImageDownloads.buildUri(nodeId),
				PelladexProviderContract.ImageDownloads.PROJECTION_ALL,
				null,
				null,
				null
		);

		// Without a row the code is 0, which is mapped through getErrorCode like any other value.
		int errorCode = 0;
		if (result != null && result.moveToNext()) {
			// Column 5 of the same row holds the numeric error code.
			errorCode = result.getInt(5);
		}

		if (result != null) {
			result.close();
		}

		return PelladexResponseCode.getErrorCode(errorCode);
	}

	private void startImageDownload() {
		mProgressBar.setVisibility(View.VISIBLE);
		// The old error is cleared while the download runs, so state saved in the meantime reports
		// UNKNOWN.
		mErrorCode = PelladexResponseCode.UNKNOWN;
		mErrorMessageContainer.setVisibility(View.INVISIBLE);
		mActivity.onStartImageDownload(mNodeId);
	}

	private void cancelImageDownload() {
		// mImageView is null if no view was ever created. In that case only the cancel request to
		// the service is sent.
		if (mImageView != null) {
			mImageFetcher.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
		}
		mActivity.onCancelImageDownload(mNodeId);
	}

	private void fetchImage() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mErrorMessageContainer.setVisibility(View.INVISIBLE);
		// Loads the stored file for this node into the image view.
		mImageFetcher.fetchImage(mImageView, mNodeId);
	}

	private void showError() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mErrorMessageContainer.setVisibility(View.VISIBLE);
		// The message comes from the string resource tied to the current error code.
		mErrorMessageText.setText(mErrorCode.getTextResId());
	}

}
