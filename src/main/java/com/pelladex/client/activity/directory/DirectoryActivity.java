/*
 * Main file-browsing screen: it hosts one content fragment (a directory, the favorites list or a
 * search), keeps the navigation path as two parallel stacks of node ids and path types, and turns
 * user actions from fragments, dialogs and menus into intents for background services. Results
 * come back as broadcasts, which the inner receiver sends to per-service handlers that update
 * progress dialogs, snackbars and the audio overlay. The receiver lives only between onStart and
 * onStop, so onResume checks the content provider to settle any download, upload or player state
 * that changed while the screen was stopped. The path stacks, the selected node ids, the pending
 * download node and the upload batch id are the state shared across these paths, and they are
 * carried through recreation by onSaveInstanceState and onRestoreInstanceState.
 */
package com.pelladex.client.activity.directory;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexConstants.FileFilter;
import com.pelladex.client.PelladexConstants.LayoutType;
import com.pelladex.client.PelladexConstants.SortMethod;
import com.pelladex.client.PelladexGlobals;
import com.pelladex.client.R;
import com.pelladex.client.TokenRefresher;
import com.pelladex.client.UserDataUpdater;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.crypto.EncryptSetupActivity;
import com.pelladex.client.activity.gallery.ImageViewerActivity;
import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.data.FilesProviderContract;
import com.pelladex.client.media.AudioPlayerActivity;
import com.pelladex.client.media.PlayerService;
import com.pelladex.client.media.VideoPlayerActivity;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.branding.BrandingService;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.node.NodeFetchService;
import com.pelladex.client.service.node.NodeService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.task.CheckAppUpdateTask;
import com.pelladex.client.task.LogoutTask;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.view.AppUpdateDialogFragment;
import com.pelladex.client.view.CreateChangeNodeDialogFragment;
import com.pelladex.client.view.CreateDialogFragment;
import com.pelladex.client.view.CreateDownloadShareDialogFragment;
import com.pelladex.client.view.CreateFolderDialogFragment;
import com.pelladex.client.view.CreateRoomDialogFragment;
import com.pelladex.client.view.DeleteDialogFragment;
import com.pelladex.client.view.DownloadDialogFragment;
import com.pelladex.client.view.EditFileDialogFragment;
import com.pelladex.client.view.EditRoomDialogFragment;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.LogoutDialogFragment;
import com.pelladex.client.view.MoreDialogFragment;
import com.pelladex.client.view.NodeDetailsDialogFragment;
import com.pelladex.client.view.RenameFolderDialogFragment;
import com.pelladex.client.view.SwipeDismissTouchListener;
import com.pelladex.client.view.UploadDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements one listener interface per dialog so every dialog reports its result back to this
 * activity, which then reads shared fields such as mSelectedNodeId or mSelectedNodeIds to know
 * which node the answer applies to.
 */
public class DirectoryActivity extends AppLockSecuredActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        CheckAppUpdateTask.CheckAppUpdateCallback,
        CreateDialogFragment.CreateDialogListener, CreateRoomDialogFragment.CreateRoomDialogListener,
        CreateFolderDialogFragment.CreateFolderDialogListener, DownloadDialogFragment.DownloadDialogListener,
        UploadDialogFragment.UploadDialogListener, MoreDialogFragment.MoreDialogListener,
        EditRoomDialogFragment.EditRoomDialogListener, RenameFolderDialogFragment.RenameFolderDialogListener,
        EditFileDialogFragment.EditFileDialogListener, DeleteDialogFragment.DeleteDialogListener,
        CreateDownloadShareDialogFragment.CreateDownloadShareDialogListener,
        LogoutDialogFragment.LogoutDialogListener, ErrorDialogFragment.ErrorDialogListener,
        AppUpdateDialogFragment.UpdateDialogListener {
    private static final String LOG_TAG = DirectoryActivity.class.getSimpleName();

    /**
     * Request codes 0 to 4 are told apart in onActivityResult and code 5 in
     * onRequestPermissionsResult, so every value must stay distinct from the others.
     */
    private static final int REQUEST_CODE_PICK_FILE = 0;
    private static final int REQUEST_CODE_PICK_IMAGE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_PICK_COPY_TARGET = 3;
    private static final int REQUEST_CODE_PICK_MOVE_TARGET = 4;
    private static final int REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS = 5;

    /**
     * The directory, favorites and search fragments all use this tag, so uncheckItems and
     * replace() always address whichever one is currently in the content container.
     */
    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private static final String FRAGMENT_TAG_CREATE = "create_fragment";
    private static final String FRAGMENT_TAG_CREATE_ROOM = "create_room_fragment";
    private static final String FRAGMENT_TAG_CREATE_FOLDER = "create_folder_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_UPLOAD = "upload_fragment";
    /**
     * Tag under which the more dialog is shown and later found again in onRestoreInstanceState;
     * both uses read this constant, so they always match.
     */
    private static final String FRAGMENT_TAG_MORE = "mote_fragment";
    private static final String FRAGMENT_TAG_EDIT = "edit_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private static final String FRAGMENT_TAG_DELETE = "delete_fragment";
    private static final String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";
    private static final String FRAGMENT_TAG_LOGOUT = "logout_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String FRAGMENT_TAG_APP_UPDATE = "app_update_fragment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState; each key
     * must have the same value type on both sides.
     */
    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_PATH_NODE_TYPES = "path_node_types";
    private static final String STATE_DOWNLOAD_NODE_ID = "download_node_id";
    private static final String STATE_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String STATE_IN_SELECTION_MODE = "in_selection_mode";
    private static final String STATE_SELECTED_NODE_ID = "selected_node_id";
    private static final String STATE_SELECTED_NODE_IDS = "selected_node_ids";
    private static final String STATE_TAKE_PHOTO_NAME = "take_photo_name";

    /**
     * REAL marks a directory the user opened. VIRTUAL marks the favorites root or a search level.
     * A VIRTUAL top entry hides the FAB, makes pull-to-refresh run a forced sync instead of a
     * child fetch, and makes copy and move take the source parent from the first selected node.
     */
    private static final int PATH_NODE_TYPE_REAL = 1;
    private static final int PATH_NODE_TYPE_VIRTUAL = 2;

    private PelladexApplication mApplication;
    private BrandingHelper mBrandingHelper;

    /**
     * Returns the toolbar that onCreate installs as the support action bar; the result is null if
     * this is called before onCreate.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }
    private Toolbar mToolbar;

    /**
     * Starts from the persisted settings in onCreate, is toggled by the layout menu item, and is
     * read back from settings again in onRestart.
     */
    public PelladexConstants.LayoutType getLayoutType() {
        return mLayoutType;
    }
    private PelladexConstants.LayoutType mLayoutType;

    /**
     * Comes from the application globals rather than the settings store; handleSortItemSelected
     * writes it back there.
     */
    public PelladexConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }
    private PelladexConstants.SortMethod mSortMethod;

    public PelladexConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }
    private PelladexConstants.FileFilter mFileFilter;

    /**
     * Views found in onCreate. Several lookups are null-checked there because the layout may not
     * contain them, and the color and update helpers use the fields afterwards.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mDrawerNav;

    private CoordinatorLayout mCoordinatorLayout;

    private View mDrawerHeader;
    private ImageView mDrawerHeaderLogo;

    private View mFilterContainer;
    private ImageView mFilterImageView;
    private TextView mFilterTextView;

    private View mEncryptionInfoContainer;
    private Button mEncryptionInfoButton;

    private SwipeRefreshLayout mRefreshContainer;

    private FloatingActionButton mFab;

    private View mAudioPlayerOverlay;
    private TextView mAudioText;
    private ImageView mPlayButton;
    private ProgressBar mAudioProgress;

    /**
     * Dialog references kept so broadcast handlers can push progress into them. After recreation,
     * onRestoreInstanceState looks them up again by tag, because the fragment manager recreates
     * the dialog instances.
     */
    private CreateDialogFragment mCreateDialogFragment;

    private MoreDialogFragment mMoreDialogFragment;

    private DownloadDialogFragment mDownloadDialogFragment;
    private UploadDialogFragment mUploadDialogFragment;

    private AppUpdateDialogFragment mAppUpdateDialogFragment;
    /**
     * Set by executeAppUpdateCheck; onPause clears its callback and cancels it, so a result that
     * arrives late is not delivered to a paused screen.
     */
    private CheckAppUpdateTask mCheckAppUpdateTask;

    /**
     * Fragments add and remove themselves through registerCallback and unregisterCallback; layout,
     * sort and filter changes are sent to every entry in this list.
     */
    private List<DirectoryFragment> mDirectoryFragments = new ArrayList<>();
    /**
     * Dispatches each broadcast by its action. Only actions added to the filter in
     * registerReceiver can arrive here, and an action with no case is silently ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BrandingService.EVENT_FINISHED:
                case BrandingService.EVENT_FAILED:
                    handleBrandingEvents(intent);
                    break;

                case TokenRefresher.EVENT_AUTH_FAILED:
                case UserDataUpdater.EVENT_USER_DATA_UPDATE_FAILED:
                    handleAuthEvents(intent);
                    break;

                case NodeService.EVENT_SUCCESS:
                    handleNodeSuccessEvents(intent);
                    break;
                case NodeService.EVENT_FAILED:
                    handleNodeErrorEvents(intent);
                    break;

                case NodeFetchService.EVENT_FETCH_FAILED:
                case NodeSyncService.EVENT_SYNC_FAILED:
                    handleNodeSyncEvents(intent);
                    break;

                case DownloadService.EVENT_STARTED:
                case DownloadService.EVENT_PROGRESS:
                case DownloadService.EVENT_FINISHED:
                case DownloadService.EVENT_CANCELED:
                case DownloadService.EVENT_FAILED:
                    handleDownloadEvents(intent);
                    break;

                case UploadService.EVENT_STARTED:
                case UploadService.EVENT_PROGRESS:
                case UploadService.EVENT_FINISHED:
                case UploadService.EVENT_CANCELED:
                case UploadService.EVENT_FAILED:
                    handleUploadEvents(intent);
                    break;
                case PlayerService.EVENT_START:
                case PlayerService.EVENT_PAUSE:
                case PlayerService.EVENT_STOP:
                case PlayerService.EVENT_DOWNLOAD:
                case PlayerService.EVENT_META_DATA:
                case PlayerService.EVENT_FAILED:
                    handlePlayerEvents(intent);
                    break;
            }
        }

        // Repaints the bars, the drawer and the FAB with the newly loaded branding colors, then
        // asks the menu to rebuild so its icons are tinted again.
        private void handleBrandingEvents(Intent intent) {
            setStatusBarColor();
            setToolBarColor();
            setRemainingColors();
            setDrawerHeaderImage();

            invalidateOptionsMenu();

            // While a contextual action bar is showing, it covers the toolbar, so its status bar
            // and bar colors are repainted as well to match the new branding.
            if (!mInSelectionMode) {
                invalidateOptionsMenu();
            } else {
                setContextualStatusBarColor();
                setContextualToolBarColor();
            }

            // Also passes the new colors to every attached DirectoryFragment, not only to the ones
            // registered through registerCallback.
            setFragmentViewColors();
        }

        // A network failure only shows a snackbar and leaves the session alone. Any other response
        // code opens the logout dialog with that code's text, which leads to executeLogout if the
        // user confirms.
        private void handleAuthEvents(Intent intent) {
            // A missing extra reads as 0, and getErrorCode turns that integer into a response
            // code.
            int errorCode = intent.getIntExtra(TokenRefresher.EXTRA_ERROR_CODE, 0);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(errorCode);

            switch (responseCode) {
                case NETWORK_COMMUNICATION_ERROR:
                    showError(getString(responseCode.getTextResId()));
                    break;
                default:
                    LogoutDialogFragment.newInstance(R.string.title_error, responseCode.getTextResId(), false)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
            }
        }

        // Only share, copy and move successes produce visible feedback here; a share success
        // carries the access key that shareLink turns into a link.
        private void handleNodeSuccessEvents(Intent intent) {
            String action = intent.getStringExtra(NodeService.EXTRA_ACTION);
            switch (action) {
                case NodeService.ACTION_SHARE_NODE:
                    String accessKey = intent.getStringExtra(NodeService.EXTRA_ACCESS_KEY);
                    shareLink(accessKey);
                    break;
                case NodeService.ACTION_COPY_NODES:
                    showInfo(getString(R.string.message_i_copied));
                    break;
                case NodeService.ACTION_MOVE_NODES:
                    showInfo(getString(R.string.message_i_moved));
                    break;
                default:
                    // Ignore this
                    break;
            }
        }
        // Reports a failed node operation. If the failed action was a favorite toggle, the more
        // dialog is refreshed from the database so its favorite state shows the stored value
        // again.
        private void handleNodeErrorEvents(Intent intent) {
            int errorCode = intent.getIntExtra(NodeService.EXTRA_ERROR_CODE, 0);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(errorCode);

            String action = intent.getStringExtra(NodeService.EXTRA_ACTION);
            if (action.equals(NodeService.ACTION_MARK_FAVORITE)) {
                long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
                // A node id of 0 means the extra was absent. The refresh runs only when the
                // failure is for the node the more dialog is currently showing.
                if (nodeId != 0L && nodeId == mMoreNodeId) {
                    updateMoreDialog();
                }
            }

            // Network errors get a short snackbar and other errors a dialog; codes for which
            // isError() is false produce no message.
            if (responseCode.isNetworkError()) {
                showError(getString(responseCode.getTextResId()));
            } else if (responseCode.isError()) {
                showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
            }
        }

        // A sync or fetch failure caused by the network offers a retry snackbar for the node that
        // failed; other errors open an error dialog.
        private void handleNodeSyncEvents(Intent intent) {
            int errorCode = intent.getIntExtra(NodeSyncService.EXTRA_ERROR_CODE, 0);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(errorCode);

            long nodeId = intent.getLongExtra(NodeSyncService.EXTRA_NODE_ID, 0L);

            if (responseCode.isNetworkError()) {
                showNodeSyncError(nodeId);
            } else if (responseCode.isError()) {
                showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
            }
        }
        // Turns the action string into a local state number and then switches on that number; an
        // unmatched action leaves -1, which matches no case.
        private void handleDownloadEvents(Intent intent) {
            final int DOWNLOAD_STARTED = 0;
            final int DOWNLOAD_PROGRESS = 1;
            final int DOWNLOAD_FINISHED = 2;
            final int DOWNLOAD_CANCELED = 3;
            final int DOWNLOAD_FAILED = 4;

            // Byte counts default to 0 when the service leaves them out, so a start event with no
            // total passes 0 to the dialog.
            long bytesRead = intent.getLongExtra(DownloadService.EXTRA_BYTES_READ, 0L);
            long bytesTotal = intent.getLongExtra(DownloadService.EXTRA_BYTES_TOTAL, 0L);

            int errorCode = intent.getIntExtra(DownloadService.EXTRA_ERROR_CODE, 0);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(errorCode);

            int action = -1;
            switch (intent.getAction()) {
                case DownloadService.EVENT_STARTED:
                    action = DOWNLOAD_STARTED;
                    break;
                case DownloadService.EVENT_PROGRESS:
                    action = DOWNLOAD_PROGRESS;
                    break;
                case DownloadService.EVENT_FINISHED:
                    action = DOWNLOAD_FINISHED;
                    break;
                case DownloadService.EVENT_CANCELED:
                    action = DOWNLOAD_CANCELED;
                    break;
                case DownloadService.EVENT_FAILED:
                    action = DOWNLOAD_FAILED;
                    break;
            }

            switch (action) {
                case DOWNLOAD_STARTED:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                case DOWNLOAD_PROGRESS:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;
                // After a successful download, the file of the remembered node is opened, and the
                // id is then reset to 0 so updateDownloadDialog skips it on the next resume.
                case DOWNLOAD_FINISHED:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0L;
                    break;
                case DOWNLOAD_CANCELED:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;
                    break;
                // A failed download also clears the pending id. A network failure adds the failure
                // text in front of the snackbar message, while other errors open a download error
                // dialog.
                case DOWNLOAD_FAILED:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;

                    if (responseCode.isNetworkError()) {
                        showError(getString(R.string.message_e_download_failed) + " " + getString(responseCode.getTextResId()));
                    } else if (responseCode.isError()) {
                        showErrorDialog(getString(R.string.title_error_download), getString(responseCode.getTextResId()));
                    }
                    break;
            }
        }
        // Tracks a batch upload. The position and total default to 1 so that an event without them
        // is treated as a batch of one file.
        private void handleUploadEvents(Intent intent) {
            int uploadPosition = intent.getIntExtra(UploadService.EXTRA_UPLOAD_NUMBER, 1);
            int uploadTotal = intent.getIntExtra(UploadService.EXTRA_UPLOAD_TOTAL, 1);

            long bytesRead = intent.getLongExtra(UploadService.EXTRA_BYTES_SEND, 0L);
            long bytesTotal = intent.getLongExtra(UploadService.EXTRA_BYTES_TOTAL, 0L);

            String fileName = intent.getStringExtra(UploadService.EXTRA_FILE_NAME);

            int errorCode = intent.getIntExtra(UploadService.EXTRA_ERROR_CODE, 0);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(errorCode);

            switch (intent.getAction()) {
                case UploadService.EVENT_STARTED:
                    // Only the first file of a batch sets up the dialog; later files report
                    // through progress events.
                    if (mUploadDialogFragment != null && uploadPosition == 1) {
                        mUploadDialogFragment.updateStart(uploadPosition, uploadTotal, bytesTotal);
                    }
                    break;
                case UploadService.EVENT_PROGRESS:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateProgress(uploadPosition, uploadTotal, bytesRead, bytesTotal);
                    }
                    break;
                // A file that finishes before the last one is shown at 100% and the dialog stays
                // open. For a batch of 3, finishing file 2 shows 2 of 3 full, and finishing file 3
                // dismisses the dialog and clears mUploadBatchId.
                case UploadService.EVENT_FINISHED:
                    if (mUploadDialogFragment != null) {
                        if (uploadPosition < uploadTotal) {
                            mUploadDialogFragment.updateProgress(uploadPosition, uploadTotal, bytesTotal, bytesTotal);
                        } else {
                            mUploadDialogFragment.dismiss();
                        }
                    }

                    if (uploadPosition == uploadTotal) {
                        mUploadBatchId = 0;
                    }
                    break;
                // Cancel and failure end the whole batch whatever the position, and the batch id
                // is cleared so updateUploadDialog does not look at it again.
                case UploadService.EVENT_CANCELED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadBatchId = 0;
                    showInfo(getString(R.string.message_e_upload_canceled, fileName));
                    break;
                case UploadService.EVENT_FAILED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadBatchId = 0;
                    // The response code's text is a format string that takes the file name as its
                    // argument.
                    showErrorDialog(getString(R.string.title_error_upload), getString(responseCode.getTextResId(), fileName));
                    break;
            }
        }
    };
    private boolean mIsReceiverRegistered = false;

    /**
     * Parallel stacks: index i of mPathNodeIds and index i of mPathNodeTypes describe the same
     * path level. The bottom entry is always ROOT, and every push or pop must be done on both
     * stacks. peek() is called in many places, so both stacks must hold at least one entry
     * whenever a path-dependent method runs.
     */
    private Stack<Long> mPathNodeIds = new Stack<>();
    private Stack<Integer> mPathNodeTypes = new Stack<>();
    /**
     * Node currently shown in the more dialog; 0 means none. handleNodeErrorEvents compares
     * against it.
     */
    private long mMoreNodeId = 0L;
    /**
     * Node whose download dialog is open; 0 means no download is pending. It is saved with the
     * instance state so the finish event can still open the right file.
     */
    private long mDownloadNodeId = 0L;
    /**
     * Batch id taken from the application states when an upload starts; 0 means no batch is being
     * tracked. Cancel requests and updateUploadDialog's query both use it.
     */
    private int mUploadBatchId = 0;

    private boolean mInSelectionMode = false;
    /**
     * The single node used by edit and share dialogs is kept separately from the id array used by
     * copy, move and delete, so both answers can be applied to the right nodes.
     */
    private long mSelectedNodeId = 0L;
    private long[] mSelectedNodeIds = new long[0];

    /**
     * Name of the temporary photo file. It is saved with the instance state so handleTakePhoto can
     * still build the upload URI if the activity is recreated while the camera app is open.
     */
    private String mTakePhotoName = null;

    /**
     * Time of the first back press at the root; 0 means no exit is pending.
     */
    private long mLeaveAppTime = 0L;

    /**
     * Order matters here: settings and globals are read before the views are built, because
     * onCreateOptionsMenu and the color helpers that run later depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        // Load application
        mApplication = (PelladexApplication)getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
        mLayoutType = mApplication.getSettings().getLayoutType();

        PelladexGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        setContentView(R.layout.activity_directory);

        // Get reference on main elements
        mDrawerLayout = (DrawerLayout) findViewById(R.id.container_drawer);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);

        // Setup app bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Setup drawer toggle
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.nav_open, R.string.nav_close);
        // syncState after adding the listener makes the toolbar's drawer icon match the drawer's
        // actual open or closed state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Get reference on filter views
        mFilterContainer = findViewById(R.id.container_filter_status);
        mFilterImageView = (ImageView) findViewById(R.id.image_filter_status);
        // Tapping the filter icon in the status strip clears the filter, using the "none" menu
        // item so its checked state changes at the same time.
        if (mFilterImageView != null) {
            mFilterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, PelladexConstants.FileFilter.NONE);
                }
            });
        }
        mFilterTextView = (TextView) findViewById(R.id.view_filter_status);

        // Get reference on drawer layout
        mDrawerNav = (NavigationView) findViewById(R.id.container_drawer_nav);
        if (mDrawerNav != null) {
            mDrawerNav.setNavigationItemSelectedListener(this);

            // A boolean resource decides whether the help and feedback entry appears in the
            // drawer.
            boolean showHelpFeedback = getResources().getBoolean(R.bool.nav_help_feedback_enabled);
            MenuItem helpFeedbackItem = mDrawerNav.getMenu().findItem(R.id.nav_help_feedback);
            helpFeedbackItem.setVisible(showHelpFeedback);
        }

        // Get reference on drawer header
        mDrawerHeader = mDrawerNav != null ? mDrawerNav.getHeaderView(0) : null;
        if (mDrawerHeader != null) {
            TextView userNameTextView = (TextView) mDrawerHeader.findViewById(R.id.view_name);
            TextView userEMailTextView = (TextView) mDrawerHeader.findViewById(R.id.view_email);

            UserData userData = mApplication.getUserData();

            String userName = String.format("%s %s", userData.getFirstName(), userData.getLastName());
            userNameTextView.setText(userName);

            String email = userData.getEMail();
            userEMailTextView.setText(email);
        }
        mDrawerHeaderLogo = mDrawerHeader != null ? (ImageView) mDrawerHeader.findViewById(R.id.image_logo) : null;

        // Configure encryption info
        mEncryptionInfoContainer = findViewById(R.id.container_info);
        if (mEncryptionInfoContainer != null) {
            TextView infoTextView = (TextView) mEncryptionInfoContainer.findViewById(R.id.view_info_text);
            infoTextView.setText(R.string.encrypt_info_text);

            mEncryptionInfoButton = (Button) mEncryptionInfoContainer.findViewById(R.id.button_info_action);
            mEncryptionInfoButton.setText(R.string.encrypt_info_action);
            mEncryptionInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(DirectoryActivity.this, EncryptSetupActivity.class));
                }
            });
        }

        // Setup refresh container
        mRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.container_refresh);
        // Pull-to-refresh looks at the top of the path. A VIRTUAL level runs a forced full sync,
        // while a real directory fetches that node's children. Either way the spinner is stopped
        // by a delayed handler.
        if (mRefreshContainer != null) {
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mPathNodeTypes.peek() == PATH_NODE_TYPE_VIRTUAL) {
                        handleRefresh();
                    } else {
                        handleRefreshNode(mPathNodeIds.peek());
                    }
                }
            });
        }

        // Setup FAB
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCreate();
                }
            });
        }

        // Configure audio player overlay
        mAudioPlayerOverlay = findViewById(R.id.container_audio_overlay);
        View audioControlsContainer = findViewById(R.id.container_audio_controls);
        if (audioControlsContainer != null) {
            SwipeDismissTouchListener touchListener =
                    new SwipeDismissTouchListener(audioControlsContainer, new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public void onDismiss(View view) {
                            // Dismissing hides the overlay at once and also stops playback, so the
                            // overlay does not reappear for a player that is still running.
                            mAudioPlayerOverlay.setVisibility(View.GONE);

                            Intent stopIntent = new Intent(DirectoryActivity.this, PlayerService.class);
                            stopIntent.setAction(PlayerService.ACTION_STOP);
                            startService(stopIntent);
                        }

                        @Override
                        public void onTextClicked() {
                            startActivity(new Intent(DirectoryActivity.this, AudioPlayerActivity.class));
                        }

                        @Override
                        public void onPreviousClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction(PlayerService.ACTION_PREVIOUS);
                            startService(intent);
                        }

                        @Override
                        public void onPauseClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction(PlayerService.ACTION_PAUSE);
                            startService(intent);
                        }

                        @Override
                        public void onResumeClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction(PlayerService.ACTION_RESUME);
                            startService(intent);
                        }

                        @Override
                        public void onNextClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction(PlayerService.ACTION_NEXT);
                            startService(intent);
                        }
                    });

            mAudioText = (TextView) audioControlsContainer.findViewById(R.id.view_player_text);
            mAudioText.setOnTouchListener(touchListener);

            mPlayButton = (ImageView) audioControlsContainer.findViewById(R.id.image_player_play);
            // The tag holds the drawable id of the icon being shown; handlePlayerEvents changes
            // the tag and the image together so they always agree.
            mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
            mPlayButton.setOnTouchListener(touchListener);

            mAudioProgress = (ProgressBar) audioControlsContainer.findViewById(R.id.spinner_player);

            View previousButton = audioControlsContainer.findViewById(R.id.image_player_previous);
            previousButton.setOnTouchListener(touchListener);
            View nextButton = audioControlsContainer.findViewById(R.id.image_player_next);
            nextButton.setOnTouchListener(touchListener);

            audioControlsContainer.setOnTouchListener(touchListener);
        }

        // Runs only on a fresh start. On recreation the fragment manager restores the content
        // fragment, and the path stacks are refilled in onRestoreInstanceState.
        if (savedInstanceState == null) {
            // Set initial content
            showFilesRoot();
        }
    }

    /**
     * Runs after onStart and before onResume, so onResume's peek() sees the restored path.
     * Stack.get walks from bottom to top, so the saved arrays are in that order and pushing them
     * in array order rebuilds the same stack. For example, [ROOT, 5, 12] is restored with 12 on
     * top.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        long[] nodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
        if (nodeIds != null) {
            for (long nodeId : nodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }

        int[] nodeTypes = savedInstanceState.getIntArray(STATE_PATH_NODE_TYPES);
        if (nodeTypes != null) {
            for (int nodeType : nodeTypes) {
                mPathNodeTypes.push(nodeType);
            }
        }

        mDownloadNodeId = savedInstanceState.getLong(STATE_DOWNLOAD_NODE_ID, 0L);
        mUploadBatchId = savedInstanceState.getInt(STATE_UPLOAD_BATCH_ID, 0);

        mInSelectionMode = savedInstanceState.getBoolean(STATE_IN_SELECTION_MODE, false);
        mSelectedNodeId = savedInstanceState.getLong(STATE_SELECTED_NODE_ID, 0L);
        // Replaces the array with whatever was stored, including an array of length 0.
        mSelectedNodeIds = savedInstanceState.getLongArray(STATE_SELECTED_NODE_IDS);

        mTakePhotoName = savedInstanceState.getString(STATE_TAKE_PHOTO_NAME);

        // Restore dialog fragments
        mCreateDialogFragment = (CreateDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CREATE);
        mMoreDialogFragment = (MoreDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MORE);
        mDownloadDialogFragment = (DownloadDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
        mUploadDialogFragment = (UploadDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_UPLOAD);

        mAppUpdateDialogFragment = (AppUpdateDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_APP_UPDATE);
    }

    /**
     * The settings screen can change the layout while this screen is stopped. Each changed value
     * is taken over and the menu is rebuilt so its icon and checked items match.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");

        // Adjust appearance according to settings changes
        LayoutType layoutType = mApplication.getSettings().getLayoutType();
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;

            invalidateOptionsMenu();
        }

        SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
        if (sortMethod != mSortMethod) {
            mSortMethod = sortMethod;

            invalidateOptionsMenu();
        }

        FileFilter fileFilter = mApplication.getGlobals().getFileFilter();
        if (fileFilter != mFileFilter) {
            mFileFilter = fileFilter;

            invalidateOptionsMenu();
        }
    }

    /**
     * Colors are applied again on every start because branding may have been reloaded while the
     * screen was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        setStatusBarColor();
        setToolBarColor();
        setRemainingColors();
        setDrawerHeaderImage();

        // Register receiver
        registerReceiver();
    }

    /**
     * The update calls settle dialogs and the overlay against the provider, because broadcasts
     * sent while the screen was stopped were never received. A branding load and a fetch of the
     * current node start on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");

        updateFileFilterText();
        updateEncryptionInfo();
        updateDownloadDialog();
        updateUploadDialog();
        updateAudioPlayerOverlay();

        // Start sync of branding data
        executeBrandingDownload();
        executeNodeFetch(mPathNodeIds.peek());

        // Check app update
        if (mApplication.isAppUpdateCheckNeeded()) {
            if (!isAppUpdateDialogShown()) {
                executeAppUpdateCheck();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");

        // The field stays set after a check has run, so each pause cancels the most recent task.
        if (mCheckAppUpdateTask != null) {
            cancelAppUpdateCheck();
        }

    }

    /**
     * Both stacks are written bottom to top as arrays, the form onRestoreInstanceState pushes back
     * in the same order; super is called last so the fragment state is saved after these values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");

        int i;
        long[] nodeIds = new long[mPathNodeIds.size()];
        for (i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, nodeIds);

        int[] nodeTypes = new int[mPathNodeTypes.size()];
        for (i = 0; i < mPathNodeTypes.size(); i++) {
            nodeTypes[i] = mPathNodeTypes.get(i);
        }
        outState.putIntArray(STATE_PATH_NODE_TYPES, nodeTypes);

        outState.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);
        outState.putInt(STATE_UPLOAD_BATCH_ID, mUploadBatchId);

        outState.putBoolean(STATE_IN_SELECTION_MODE, mInSelectionMode);
        outState.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);
        outState.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);

        outState.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop");

        // Unregister receiver
        unregisterReceiver();
    }

    /**
     * Back first closes an open drawer. At the root, a second press is needed to leave the app.
     * Deeper in the path, the fragment back stack and the path stacks are popped together.
     */
    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mPathNodeIds.size() == 1) {
            // Only leave the app if back was pressed before
            if (mLeaveAppTime + 10 * PelladexConstants.SECOND >= System.currentTimeMillis()) {
                mLeaveAppTime = 0;

                super.onBackPressed();

                if (mPathNodeIds.size() > 1) {
                    mPathNodeIds.pop();
                    mPathNodeTypes.pop();

                    updateFab();
                    updateEncryptionInfo();

                    executeNodeFetch(mPathNodeIds.peek());
                }
            } else {
                Toast.makeText(this, R.string.message_i_leave_app, Toast.LENGTH_SHORT).show();
                mLeaveAppTime = System.currentTimeMillis();
            }
        } else {
            // Leaving the root resets the exit timer, so the double-press rule starts fresh the
            // next time the root is reached.
            mLeaveAppTime = 0;
            // super pops the fragment back stack entry added by onDirectoryChanged or showSearch,
            // and the path stacks are popped to match so they stay the same depth.
            super.onBackPressed();

            if (mPathNodeIds.size() > 1) {
                mPathNodeIds.pop();
                mPathNodeTypes.pop();

                updateFab();
                updateEncryptionInfo();

                // After the pop, the FAB and the encryption strip follow the new top level, and
                // that level's children are fetched.
                executeNodeFetch(mPathNodeIds.peek());
            }
        }
    }

    /**
     * Only the storage permission request for uploads is handled. Exactly one granted result opens
     * the file picker; a denial, or an empty result from a cancelled request, shows the permission
     * error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onChooseUploadFile();
                } else {
                    showError(getResources().getString(PelladexResponseCode.PERMISSION_NO_READ_EXTERNAL.getTextResId()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // A cancelled picker or camera returns some other result code and is ignored, which leaves
        // any stored selection unused.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE:
                case REQUEST_CODE_PICK_IMAGE_VIDEO:
                    ArrayList<Uri> uris = new ArrayList<>();
                    // With multiple selection, pickers return the items as ClipData; a single pick
                    // arrives as getData instead, so both forms end up in one list.
                    ClipData clipData = returnIntent.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item clipDataItem = clipData.getItemAt(i);
                            uris.add(clipDataItem.getUri());
                        }
                    } else {
                        uris.add(returnIntent.getData());
                    }
                    handlePickFile(uris);
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    handleTakePhoto();
                    break;
                case REQUEST_CODE_PICK_COPY_TARGET:
                    // A missing target extra reads as 0, which isNodeEncrypted treats as an
                    // unencrypted node.
                    long copyTargetNodeId = returnIntent.getLongExtra(PickerActivity.EXTRA_TARGET_NODE_ID, 0L);
                    handlePickCopyTarget(copyTargetNodeId);
                    break;
                case REQUEST_CODE_PICK_MOVE_TARGET:
                    long moveTargetNodeId = returnIntent.getLongExtra(PickerActivity.EXTRA_TARGET_NODE_ID, 0L);
                    handlePickMoveTarget(moveTargetNodeId);
                    break;
            }
        }
    }

    /**
     * At the root only a room can be created, so the room dialog opens directly. Deeper in the
     * path, the create dialog is told whether the current node is a room so it can offer the right
     * choices.
     */
    private void handleCreate() {
        if (mPathNodeIds.size() > 1) {
            boolean isNodeARoom = isNodeARoom(mPathNodeIds.peek());
            showCreateDialog(isNodeARoom);
        } else {
            onCreateRoom();
        }
    }
    /**
     * The dialog is created before the upload starts, so the first broadcast already finds
     * mUploadDialogFragment; files go into the node on top of the path.
     */
    private void handlePickFile(ArrayList<Uri> uris) {
        boolean multiUpload = uris.size() > 1;
        showUploadDialog(multiUpload);
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        executeFileUpload(mUploadBatchId, mPathNodeIds.peek(), uris);
    }
    /**
     * Rebuilds the URI from the name saved in onTakePhoto, and marks the upload as a single file
     * so the dialog shows no batch count.
     */
    private void handleTakePhoto() {
        boolean multiUpload = false;
        showUploadDialog(multiUpload);
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        executePhotoUpload(mUploadBatchId, mPathNodeIds.peek(), uri);
    }
    /**
     * In favorites or search, the top of the path is not the real parent, so the parent of the
     * first selected node is used. A copy is allowed only when source and target are both
     * encrypted or both unencrypted; otherwise an error dialog is shown and the selection is kept.
     */
    private void handlePickCopyTarget(long targetNodeId) {
        long sourceParentNodeId;
        if (mPathNodeTypes.peek() == PATH_NODE_TYPE_VIRTUAL) {
            sourceParentNodeId = getParentNodeId(mSelectedNodeIds[0]);
        } else {
            sourceParentNodeId = mPathNodeIds.peek();
        }

        if (isNodeEncrypted(sourceParentNodeId) == isNodeEncrypted(targetNodeId)) {
            executeNodeCopy(targetNodeId, mSelectedNodeIds);

            uncheckItems();
        } else {
            PelladexResponseCode responseCode = PelladexResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
        }
    }
    /**
     * Same encryption rule as copy. For example, moving from an encrypted room into an unencrypted
     * folder shows the crypto copy-move error and does not start the move.
     */
    private void handlePickMoveTarget(long targetNodeId) {
        long sourceParentNodeId;
        if (mPathNodeTypes.peek() == PATH_NODE_TYPE_VIRTUAL) {
            sourceParentNodeId = getParentNodeId(mSelectedNodeIds[0]);
        } else {
            sourceParentNodeId = mPathNodeIds.peek();
        }

        if (isNodeEncrypted(sourceParentNodeId) == isNodeEncrypted(targetNodeId)) {
            executeNodeMove(targetNodeId, mSelectedNodeIds);

            uncheckItems();
        } else {
            PelladexResponseCode responseCode = PelladexResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
        }
    }

    /**
     * Reads the node's type from the basic projection and returns false when no row exists. The
     * cursor is closed on every path.
     */
    private boolean isNodeARoom(long nodeId) {
        boolean isRoom = false;
        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            isRoom = cursor.getString(1).equals(PelladexConstants.NodeTypes.ROOM);
        }
        if (cursor != null) {
            cursor.close();
        }
        return isRoom;
    }
    /**
     * A node with no row counts as unencrypted, so an unknown id compares equal to any plain node
     * in the copy and move checks.
     */
    private boolean isNodeEncrypted(long nodeId) {
        boolean isEncrypted = false;
        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            int encrypted = cursor.getInt(9);
            isEncrypted = encrypted > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }
    /**
     * With no download row, the state stays 0, the result is false, and onFileClicked starts a new
     * download.
     */
    private boolean isDownloadCompleted(long nodeId) {
        int downloadState = 0;

        Cursor cursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            downloadState = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        return downloadState == PelladexConstants.DownloadStatus.FINISHED;
    }

    /**
     * Returns 0 when the node has no row; callers pass the value on without checking it.
     */
    private long getParentNodeId(long nodeId) {
        long parentId = 0;
        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            parentId = cursor.getLong(7);
        }
        if (cursor != null) {
            cursor.close();
        }
        return parentId;
    }

    // FAB
    private void updateFab() {
        if (mPathNodeTypes.peek() == PATH_NODE_TYPE_VIRTUAL) {
            // Hide FAB in "Favorites" and "Search"
            mFab.setVisibility(View.GONE);
        } else {
            // Show FAB
            mFab.setVisibility(View.VISIBLE);
        }
    }

    // File filter
    private void updateFileFilterText() {
        String active = null;
        switch (mFileFilter) {
            case DOCUMENT:
                active = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                active = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                active = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                active = getString(R.string.action_menu_filter_video);
                break;
        }

        if (active != null) {
            mFilterContainer.setVisibility(View.VISIBLE);
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, active));
        } else {
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The strip appears only when the current node is encrypted and the application holds no
     * encryption password. For example, opening an encrypted room before any password is entered
     * shows the strip with its setup button.
     */
    private void updateEncryptionInfo() {
        long nodeId = mPathNodeIds.peek();

        boolean encrypted = false;
        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            encrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }

        boolean show = false;
        if (encrypted && mApplication.getEncryptionPassword() == null) {
            show = true;
        }

        mEncryptionInfoContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replays the player service's last recorded event, so the overlay shows the right state after
     * a stop. A null event means nothing is playing and the overlay is hidden.
     */
    private void updateAudioPlayerOverlay() {
        Intent intent = PlayerService.getLastEvent();
        handlePlayerEvents(intent);
    }

    //Fragment callback
    public void registerCallback(DirectoryFragment callback) {
        mDirectoryFragments.add(callback);
    }
    public void unregisterCallback(DirectoryFragment callback) {
        mDirectoryFragments.remove(callback);
    }
    /**
     * Lets fragments switch off pull-to-refresh, for example while their own scrolling gesture is
     * active.
     */
    public void setRefreshEnabled(boolean enable){
        mRefreshContainer.setEnabled(enable);
    }

    /**
     * Clears the current selection after an action is dispatched. It expects the fragment under
     * the shared content tag to be a ListFragment.
     */
    private void uncheckItems() {
        ListFragment listFragment = (ListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIRECTORY);
        listFragment.uncheckItems();
    }

    // Receiver handling
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BrandingService.EVENT_FINISHED);
        intentFilter.addAction(BrandingService.EVENT_FAILED);
        intentFilter.addAction(TokenRefresher.EVENT_AUTH_FAILED);
        intentFilter.addAction(UserDataUpdater.EVENT_USER_DATA_UPDATE_FAILED);
        intentFilter.addAction(NodeService.EVENT_SUCCESS);
        intentFilter.addAction(NodeService.EVENT_FAILED);
        intentFilter.addAction(NodeFetchService.EVENT_FETCH_FAILED);
        intentFilter.addAction(NodeSyncService.EVENT_SYNC_FAILED);
        intentFilter.addAction(DownloadService.EVENT_STARTED);
        intentFilter.addAction(DownloadService.EVENT_PROGRESS);
        intentFilter.addAction(DownloadService.EVENT_FINISHED);
        intentFilter.addAction(DownloadService.EVENT_CANCELED);
        intentFilter.addAction(DownloadService.EVENT_FAILED);
        intentFilter.addAction(UploadService.EVENT_STARTED);
        intentFilter.addAction(UploadService.EVENT_PROGRESS);
        intentFilter.addAction(UploadService.EVENT_FINISHED);
        intentFilter.addAction(UploadService.EVENT_CANCELED);
        intentFilter.addAction(UploadService.EVENT_FAILED);
        intentFilter.addAction(PlayerService.EVENT_START);
        intentFilter.addAction(PlayerService.EVENT_PAUSE);
        intentFilter.addAction(PlayerService.EVENT_DOWNLOAD);
        intentFilter.addAction(PlayerService.EVENT_STOP);
        intentFilter.addAction(PlayerService.EVENT_META_DATA);
        intentFilter.addAction(PlayerService.EVENT_FAILED);

        // Register receiver; only senders holding the app's signature permission reach it
        registerReceiver(mReceiver, intentFilter, PelladexConstants.PERMISSION_EVENT, null);

        mIsReceiverRegistered = true;
    }
    /**
     * Only unregisters after a registration has happened, so an onStop without a prior register
     * does not throw.
     */
    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    // Navigation drawer
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean handled = true;

        // Close navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.container_drawer);
        if (drawer == null) {
            handled = false;
        } else {
            drawer.closeDrawer(GravityCompat.START);

            // Handle navigation drawer item selection clicks
            int id = item.getItemId();
            switch (id) {
                case R.id.nav_files:

                    showFilesRoot();
                    break;
                case R.id.nav_favorites:
                    showFavoritesRoot();
                    break;
                case R.id.nav_settings:
                    showSettings();
                    break;
                case R.id.nav_help_feedback:
                    showHelpFeedback();
                    break;
                case R.id.nav_logout:
                    LogoutDialogFragment.newInstance(R.string.title_logout, R.string.message_q_logout, true)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;
            }
        }
        return handled;
    }

    /**
     * Resets the path to a single ROOT entry of type REAL and empties the fragment back stack,
     * then adds the root fragment without a back stack entry so back at this level leads to the
     * exit rule.
     */
    private void showFilesRoot() {
        // Clean navigation history
        clearNodeIdsStack(PATH_NODE_TYPE_REAL);
        clearFragmentStack();

        // Configure FAB
        updateFab();

        // Set new fragment
        Bundle args = new Bundle();
        args.putLong(DirectoryFragment.BUNDLE_KEY_NODE_ID, PelladexConstants.NodeIds.ROOT);

        DirectoryFragment fragment = new DirectoryFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .commit();
    }
    /**
     * The favorites root uses ROOT with type VIRTUAL, which hides the FAB and makes refresh force
     * a sync; a forced sync also starts at once so the favorites list is current.
     */
    private void showFavoritesRoot() {
        // Clean navigation history
        clearNodeIdsStack(PATH_NODE_TYPE_VIRTUAL);
        clearFragmentStack();

        // Configure FAB
        updateFab();

        executeNodeSync();

        // Set new fragment
        FavoritesFragment fragment = new FavoritesFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .commit();
    }
    /**
     * Search repeats the current node id as a VIRTUAL level. For example, [ROOT, 12] with types
     * [REAL, REAL] becomes [ROOT, 12, 12] with [REAL, REAL, VIRTUAL], and back pops it to return
     * to folder 12.
     */
    private void showSearch() {
        // Push virtual node onto stacks
        mPathNodeIds.push(mPathNodeIds.peek());
        mPathNodeTypes.push(PATH_NODE_TYPE_VIRTUAL);

        // Configure FAB
        updateFab();

        executeNodeSync();

        // Set new fragment
        Bundle args = new Bundle();
        args.putLong(SearchFragment.BUNDLE_KEY_SEARCH_NODE_ID, mPathNodeIds.peek());

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Replaces both stacks with new one-entry stacks, so they are again the same size, with ROOT
     * at the bottom and the given type.
     */
    private void clearNodeIdsStack(int pathNodeType) {
        mPathNodeIds = new Stack<>();
        mPathNodeIds.push(PelladexConstants.NodeIds.ROOT);
        mPathNodeTypes = new Stack<>();
        mPathNodeTypes.push(pathNodeType);
    }
    /**
     * Pops immediately rather than asynchronously, so the replace that follows commits onto an
     * empty back stack.
     */
    private void clearFragmentStack() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // App bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_directory_action, menu);

        MenuItem item;

        // Configure layout menu item
        item = menu.findItem(R.id.action_change_layout);
        int drawableId = (mLayoutType == LayoutType.LIST) ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int titleId = (mLayoutType == LayoutType.LIST) ? R.string.action_change_layout_grid : R.string.action_change_layout_list;
        item.setIcon(drawableId);
        item.setTitle(titleId);

        // Select sort menu item
        switch (mSortMethod) {
            case NAME:
                item = menu.findItem(R.id.action_sort_name);
                break;
            case EXTENSION:
                item = menu.findItem(R.id.action_sort_extension);
                break;
            case LAST_MODIFIED:
                item = menu.findItem(R.id.action_sort_last_modified);
                break;
            case SIZE_USED:
                item = menu.findItem(R.id.action_sort_size);
                break;
            default:
                item = menu.findItem(R.id.action_sort_name);
        }
        if (item != null) {
            item.setChecked(true);
        }

        // Select filter menu item
        switch (mFileFilter) {
            case DOCUMENT:
                item = menu.findItem(R.id.action_filter_text);
                break;
            case IMAGE:
                item = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                item = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                item = menu.findItem(R.id.action_filter_video);
                break;
            case NONE:
                item = menu.findItem(R.id.action_filter_none);
                break;
            default:
                item = menu.findItem(R.id.action_filter_none);
                break;
        }
        if (item != null) {
            item.setChecked(true);
        }

        setMenuIconColor(menu);
        return true;
    }
    /**
     * Ids not listed here, including the toolbar's drawer icon, go to the superclass, and its
     * return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_change_layout:
                handleLayoutItemSelected(item);
                break;
            case R.id.action_sort_name:
                handleSortItemSelected(item, PelladexConstants.SortMethod.NAME);
                break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, PelladexConstants.SortMethod.EXTENSION);
                break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, PelladexConstants.SortMethod.LAST_MODIFIED);
                break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, PelladexConstants.SortMethod.SIZE_USED);
                break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.DOCUMENT);
                break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.IMAGE);
                break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.AUDIO);
                break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.VIDEO);
                break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, FileFilter.NONE);
                break;
           default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Flips between LIST and GRID, swaps the icon and title, and tints the new drawable again
     * because it arrives untinted. Fragments are told before the choice is saved to settings.
     */
    private void handleLayoutItemSelected(MenuItem item) {
        mLayoutType = (mLayoutType == LayoutType.LIST) ? LayoutType.GRID : LayoutType.LIST;

        int drawableId = (mLayoutType == LayoutType.LIST) ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int titleId = (mLayoutType == LayoutType.LIST) ? R.string.action_change_layout_grid : R.string.action_change_layout_list;
        item.setIcon(drawableId);
        item.setTitle(titleId);
        setMenuItemIconColor(item);

        updateNodesLayout();
        mApplication.getSettings().setLayoutType(mLayoutType);
    }
    /**
     * The chosen sort is saved in the application globals, not the settings, matching where
     * onCreate and onRestart read it.
     */
    private void handleSortItemSelected(MenuItem item, SortMethod sortMethod) {
        mSortMethod = sortMethod;
        item.setChecked(true);

        updateSortMethod();
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }
    /**
     * The status strip is updated before fragments are notified, and the filter is then kept in
     * the globals for the next start.
     */
    private void handleFilterItemSelected(MenuItem item, FileFilter fileFilter) {
        mFileFilter = fileFilter;
        item.setChecked(true);

        updateFileFilterText();
        updateFileFilter();
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }
    
    // Contextual ActionBar Events
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mode.getType() != ActionMode.TYPE_FLOATING) {
            setContextualStatusBarColor();
            setContextualToolBarColor();

            mInSelectionMode = true;
        }
    }
    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        mInSelectionMode = false;
    }

    // Refresh
    public void handleRefreshNode(final long nodeId) {
        executeNodeFetch(nodeId);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop refreshing on UI thread
                mRefreshContainer.setRefreshing(false);
            }
        }, PelladexConstants.SECOND);
    }
    public void handleRefresh() {
        executeNodeSync();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop refreshing on UI thread
                mRefreshContainer.setRefreshing(false);
            }
        }, PelladexConstants.SECOND);
    }

    // Handle playback
    private void handlePlayerEvents(Intent intent) {
        if (intent == null) {
            mAudioPlayerOverlay.setVisibility(View.GONE);
        } else  {
            Log.d(LOG_TAG, "handle Player Event " + intent.getAction());
            // A missing error extra reads as 0; the failure case shows a message only when the
            // mapped code is not null.
            PelladexResponseCode code = PelladexResponseCode.getErrorCode(intent.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
            String title = intent.getStringExtra(PlayerService.EXTRA_TITLE);
            switch (intent.getAction()) {
                case PlayerService.EVENT_START:
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_pause_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_PAUSE:
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_STOP:
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    break;
                case PlayerService.EVENT_DOWNLOAD:
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mAudioProgress.setIndeterminate(true);
                    mAudioProgress.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mAudioText.setText("Loading File: " + title);
                    break;
                case PlayerService.EVENT_META_DATA:
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_FAILED:
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    if (code != null) {
                        showError(getString(code.getTextResId()));
                    }
                    break;
            }
        }
    }

    /**
     * One dialog instance is reused, and the isAdded check keeps a second result from showing it
     * twice.
     */
    @Override
    public void onAppUpdateNeeded() {
        if (mAppUpdateDialogFragment == null) {
            mAppUpdateDialogFragment = AppUpdateDialogFragment.newInstance();
        }
        if (! mAppUpdateDialogFragment.isAdded()) {
            mAppUpdateDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_APP_UPDATE);
        }
    }

    public void onSearch() {
        showSearch();
    }
    /**
     * The stacks are pushed before updateFab and updateEncryptionInfo, because both read the new
     * top. The addToBackStack entry is what onBackPressed later pops together with the stacks.
     */
    public void onDirectoryChanged(long nodeId) {
        mPathNodeIds.push(nodeId);
        mPathNodeTypes.push(PATH_NODE_TYPE_REAL);

        Bundle args = new Bundle();
        args.putLong(DirectoryFragment.BUNDLE_KEY_NODE_ID, nodeId);

        DirectoryFragment fragment = new DirectoryFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();

        updateFab();
        updateEncryptionInfo();

        executeNodeFetch(nodeId);
    }
    /**
     * While selecting, the status bar takes the toolbar color so it blends with the contextual
     * bar; otherwise it is made transparent again so the drawer can draw behind it. The drawer is
     * locked closed during selection.
     */
    public void onSelectionStateChanged(boolean enabled) {
        // Set color of status bar
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        if (enabled) {
            UiUtils.setStatusBarBgColor(this, toolBarBgColor);
        } else {
            UiUtils.setStatusBarBgTransparent(this);
        }

        // Disable drawer layout for selection
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * A file is opened at once only when its download row is FINISHED. Otherwise its id is
     * remembered and the download dialog opens, and the finish broadcast later opens the file
     * through mDownloadNodeId.
     */
    public void onFileClicked(long parentNodeId, long nodeId) {
        // Download file when not already downloaded
        boolean completed = isDownloadCompleted(nodeId);
        if (!completed) {
            mDownloadNodeId = nodeId;

            showDownloadDialog();
            executeFileDownload(nodeId);
        } else {
            openFile(nodeId);
        }
    }
    public void onImageClicked(long parentNodeId, long nodeId) {
        openImage(parentNodeId, nodeId);
    }
    public void onAudioClicked(long parentNodeId, long nodeId) {
        playAudio(parentNodeId, nodeId);
    }
    public void onVideoClicked(long parentNodeId, long nodeId) {
        playVideo(nodeId);
    }
    /**
     * The id is stored before the dialog opens, so a later favorite failure can be matched to this
     * dialog by handleNodeErrorEvents.
     */
    public void onMoreClicked(long nodeId) {
        mMoreNodeId = nodeId;

        showMoreDialog();
    }

    /**
     * The ids are kept for handlePickCopyTarget, because the picker only returns the target node
     * id.
     */
    public void onNodeCopy(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;
        // Show node picker
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_TITLE_TEXT_ID, R.string.activity_title_node_copy);
        intent.putExtra(PickerActivity.EXTRA_ACTION_DRAWABLE_ID, R.drawable.ic_copy_white_24dp);
        intent.putExtra(PickerActivity.EXTRA_NODE_IDS, nodeIds);
        startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
    }
    /**
     * Passes the source parent to the picker, using the same rule as the move check: in a VIRTUAL
     * view, the parent of the first node.
     */
    public void onNodeMove(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;

        long parentNodeId;
        // When moving in virtual dir has to be handled special
        if (mPathNodeTypes.peek() == PATH_NODE_TYPE_VIRTUAL) {
            parentNodeId = getParentNodeId(nodeIds[0]);
        } else {
            parentNodeId = mPathNodeIds.peek();
        }
        // Show node picker
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_TITLE_TEXT_ID, R.string.activity_title_node_move);
        intent.putExtra(PickerActivity.EXTRA_ACTION_DRAWABLE_ID, R.drawable.ic_move_white_24dp);
        intent.putExtra(PickerActivity.EXTRA_PARENT_NODE_ID, parentNodeId);
        intent.putExtra(PickerActivity.EXTRA_NODE_IDS, nodeIds);
        startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
    }
    /**
     * The ids are kept until the delete dialog reports OK, which hands them to
     * executeNodeDeletion.
     */
    public void onNodeDelete(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;

        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    // Dialogs
    private void showCreateDialog(boolean isNodeARoom) {
        mCreateDialogFragment = CreateDialogFragment.newInstance(isNodeARoom);
        mCreateDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE);
    }
    /**
     * Columns are read by position from PROJECTION_ALL, where the encrypted flag sits at a
     * different index than in PROJECTION_BASIC. If the node row is missing, no dialog appears.
     */
    private void showMoreDialog() {
        Cursor cursor = getContentResolver().query(Nodes.buildUri(mMoreNodeId), Nodes.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(1);
            String name = cursor.getString(2);
            String extension = cursor.getString(3);

            boolean isEncrypted = cursor.getInt(19) > 0;
            boolean isFavorite = cursor.getInt(20) > 0;

            mMoreDialogFragment = MoreDialogFragment.newInstance(mMoreNodeId, type, name, extension, isEncrypted, isFavorite);
            mMoreDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_MORE);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Runs only while the dialog is visible, and reads the same columns as showMoreDialog so the
     * refreshed view matches a fresh open.
     */
    private void updateMoreDialog() {
        if (mMoreDialogFragment != null) {
            if (mMoreDialogFragment.isVisible()) {
                Cursor cursor = getContentResolver().query(Nodes.buildUri(mMoreNodeId), Nodes.PROJECTION_ALL, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    String type = cursor.getString(1);
                    String name = cursor.getString(2);
                    String extension = cursor.getString(3);

                    boolean isEncrypted = cursor.getInt(19) > 0;
                    boolean isFavorite = cursor.getInt(20) > 0;

                    mMoreDialogFragment.updateInfo(type, name, extension, isEncrypted, isFavorite);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void showDownloadDialog() {
        mDownloadDialogFragment = DownloadDialogFragment.newInstance();
        mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);
    }
    /**
     * Any state other than RUNNING closes the dialog and clears the id, including a missing row,
     * which reads as 0. A download that finished while the screen was stopped is therefore not
     * opened automatically.
     */
    private void updateDownloadDialog() {
        int downloadState = 0;
        if (mDownloadNodeId != 0L) {
            Cursor cursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(mDownloadNodeId),
                    PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                downloadState = cursor.getInt(2);
            }
            if (cursor != null) {
                cursor.close();
            }

            if (downloadState != PelladexConstants.DownloadStatus.RUNNING) {
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0L;
            }
        }
    }

    private void showUploadDialog(boolean multiUpload) {
        mUploadDialogFragment = UploadDialogFragment.newInstance(multiUpload);
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
    }
    /**
     * Walks the batch's rows oldest first and stops at the first canceled or failed one, so that
     * file's name and code are reported. For example, with rows FINISHED, FAILED and a pending
     * one, the loop stops at the second row, closes the dialog and reports its file; if every row
     * is FINISHED, the last row closes the dialog with no error.
     */
    private void updateUploadDialog() {
        int uploadState = 0;
        String fileName = "";
        PelladexResponseCode responseCode = PelladexResponseCode.UNKNOWN;
        if (mUploadBatchId != 0) {
            Cursor cursor = getContentResolver().query(
                    PelladexProviderContract.Uploads.CONTENT_URI, PelladexProviderContract.Uploads.PROJECTION_ALL,
                    "batch_id = ?", new String[] { Integer.toString(mUploadBatchId) },
                    "_id ASC",
                    null);
            while (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(4);
                uploadState = cursor.getInt(6);
                responseCode = PelladexResponseCode.getErrorCode(cursor.getInt(9));

                if (uploadState == PelladexConstants.UploadStatus.CANCELED || uploadState == PelladexConstants.UploadStatus.FAILED) {
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // If the deciding row is still in progress, the dialog and the batch id stay, and
            // upload broadcasts continue to update them.
            if (uploadState == PelladexConstants.UploadStatus.CANCELED || uploadState == PelladexConstants.UploadStatus.FINISHED
                    || uploadState == PelladexConstants.UploadStatus.FAILED) {
                if (mUploadDialogFragment != null && mUploadDialogFragment.isAdded()) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadBatchId = 0;
            }
            if (uploadState == PelladexConstants.UploadStatus.FAILED) {
                showErrorDialog(getString(R.string.title_error_upload), getString(responseCode.getTextResId(), fileName));
            }
        }
    }

    // CreateDialog
    @Override
    public void onCreateRoom() {
        CreateRoomDialogFragment fragment = new CreateRoomDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_ROOM);
    }
    @Override
    public void onCreateFolder() {
        CreateFolderDialogFragment fragment = new CreateFolderDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_FOLDER);
    }
    /**
     * Without read permission, the request is made only on API 23 and later, and the picker opens
     * from onRequestPermissionsResult once it is granted; below API 23 nothing further happens
     * here.
     */
    @Override
    public void onUploadFile() {
        if (! mApplication.hasReadExternalStoragePermission()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS);
                    }
                }
            }).start();
        } else {
            onChooseUploadFile();
        }
    }
    /**
     * Opens any openable document type, and allows picking several files from API 18, which is
     * where EXTRA_ALLOW_MULTIPLE exists.
     */
    private void onChooseUploadFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }
    /**
     * Photo and video picks share one request code, because onActivityResult treats both like
     * ordinary file picks.
     */
    @Override
    public void onUploadPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }
    @Override
    public void onUploadVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }
    /**
     * createTempFile adds its own unique part to the timestamp prefix, so two photos taken in the
     * same second still get separate files in the uploads folder. A failure to create the file
     * only logs and returns, without showing any message.
     */
    @Override
    public void onTakePhoto() {
        File file;
        // Create unique file
        try {
            String timeStamp = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_FILE, Locale.getDefault()).format(new Date());
            File folder = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.UPLOADS);
            file = File.createTempFile(timeStamp, ".jpg", folder);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Creation of camera temp file failed! ('" + e.getMessage() + "')");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is stored before the camera starts, because the camera's result carries no file
        // information and handleTakePhoto rebuilds the URI from this name.
        mTakePhotoName = file.getName();
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
        } else {
            Log.e(LOG_TAG, "Could not find a camera application!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_application));
        }
    }

    /**
     * New rooms and folders are created under the node on top of the path; the success arrives
     * later as a NodeService broadcast.
     */
    @Override
    public void onCreateRoomDialogCreate(String name) {
        executeRoomCreation(mPathNodeIds.peek(), name);
    }
    @Override
    public void onCreateRoomDialogCancel() {
        // Not needed
    }
    @Override
    public void onCreateFolderDialogCreate(String name) {
        executeFolderCreation(mPathNodeIds.peek(), name);
    }
    @Override
    public void onCreateFolderDialogCancel() {
        // Not needed
    }

    /**
     * Cancels by the remembered node id; the service's canceled broadcast then dismisses the
     * dialog and clears the id.
     */
    @Override
    public void onDownloadDialogCancel() {
        cancelFileDownload(mDownloadNodeId);
    }
    @Override
    public void onUploadDialogCancel() {
        cancelFileUpload(mUploadBatchId);
    }

    /**
     * Copies the node's columns from PROJECTION_ALL into the details dialog's arguments by
     * position; a missing row shows nothing.
     */
    @Override
    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);

        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            Bundle args = new Bundle();
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_TYPE, cursor.getString(1));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_NAME, cursor.getString(2));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_EXTENSION, cursor.getString(3));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_PATH, cursor.getString(9));
            args.putLong(NodeDetailsDialogFragment.BUNDLE_KEY_SIZE, cursor.getLong(4));
            args.putInt(NodeDetailsDialogFragment.BUNDLE_KEY_FILE_CLASS, cursor.getInt(15));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_CREATED_AT, cursor.getString(11));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_CREATED_BY, cursor.getString(12));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_CHANGED_AT, cursor.getString(13));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_CHANGED_BY, cursor.getString(14));
            args.putString(NodeDetailsDialogFragment.BUNDLE_KEY_NOTES, cursor.getString(16));

            NodeDetailsDialogFragment fragment = new NodeDetailsDialogFragment();
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Joins the name and extension for the edit field, so "report" with extension "pdf" becomes
     * "report.pdf", and a null extension leaves the name unchanged. Any node type other than room,
     * folder or file throws IllegalStateException.
     */
    @Override
    public void onNodeEdit(long nodeId) {
        Log.d(LOG_TAG, "onNodeEdit: " + nodeId);

        mSelectedNodeId = nodeId;

        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(1);
            String fileName = cursor.getString(2);
            String extension = cursor.getString(3);

            // Assemble filename and extension
            if (extension != null) {
                fileName += "." + extension;
            }

            // Show corresponding dialog
            Bundle args = new Bundle();
            DialogFragment fragment;
            switch (type) {
                case PelladexConstants.NodeTypes.ROOM:
                    args.putString(CreateChangeNodeDialogFragment.BUNDLE_KEY_NAME, fileName);

                    fragment = new EditRoomDialogFragment();
                    break;
                case PelladexConstants.NodeTypes.FOLDER:
                    args.putString(CreateChangeNodeDialogFragment.BUNDLE_KEY_NAME, fileName);

                    fragment = new RenameFolderDialogFragment();
                    break;
                case PelladexConstants.NodeTypes.FILE:
                    args.putString(CreateChangeNodeDialogFragment.BUNDLE_KEY_NAME, fileName);

                    fragment = new EditFileDialogFragment();
                    break;
                default:
                    throw new IllegalStateException("Invalid node type!");
            }

            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EDIT);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Keeps the id for onCreateDownloadShareDialogCreate; the share link is built later from the
     * access key in the success broadcast.
     */
    @Override
    public void onNodeShare(long nodeId) {
        Log.d(LOG_TAG, "onNodeShare: " + nodeId);

        mSelectedNodeId = nodeId;

        CreateDownloadShareDialogFragment fragment = new CreateDownloadShareDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
    }
    @Override
    public void onNodeMarkFavorite(long nodeId, boolean markFavorite) {
        Log.d(LOG_TAG, "onNodeMarkFavorite: " + nodeId + ", " + markFavorite);

        executeNodeMarkFavorite(nodeId, markFavorite);
    }
    /**
     * The single-node menu actions wrap the id in a one-element array so they go through the same
     * path as multi-selection.
     */
    @Override
    public void onNodeCopy(long nodeId) {
        long[] nodeIds = { nodeId };
        onNodeCopy(nodeIds);
    }
    @Override
    public void onNodeMove(long nodeId) {
        long[] nodeIds = { nodeId };
        onNodeMove(nodeIds);
    }
    @Override
    public void onNodeDelete(long nodeId) {
        long[] nodeIds = { nodeId };
        onNodeDelete(nodeIds);
    }

    /**
     * Applies the new name to the node stored by onNodeEdit, then clears the list selection.
     */
    @Override
    public void onEditRoomDialogOk(String name) {
        Log.d(LOG_TAG, "onEditRoomDialogOk");

        executeRoomUpdate(mSelectedNodeId, name);

        uncheckItems();
    }
    @Override
    public void onEditRoomDialogCancel() {
        // Not needed
    }
    @Override
    public void onRenameFolderDialogOk(String name) {
        Log.d(LOG_TAG, "onRenameFolderDialogOk");

        executeFolderUpdate(mSelectedNodeId, name);

        uncheckItems();
    }
    @Override
    public void onRenameFolderDialogCancel() {
        // Not needed
    }
    @Override
    public void onEditFileDialogOk(String name) {
        Log.d(LOG_TAG, "onEditFileDialogOk");

        executeFileUpdate(mSelectedNodeId, name);

        uncheckItems();
    }
    @Override
    public void onEditFileDialogCancel() {
        // Not needed
    }
    /**
     * Deletes the ids stored by onNodeDelete; the selection is cleared right away, without waiting
     * for the service's result.
     */
    @Override
    public void onDeleteDialogOk() {
        Log.d(LOG_TAG, "onDeleteDialogOk");

        executeNodeDeletion(mSelectedNodeIds);
        uncheckItems();
    }
    @Override
    public void onDeleteDialogCancel() {
        // Not needed
    }
    @Override
    public void onCreateDownloadShareDialogCreate() {
        Log.d(LOG_TAG, "onCreateDownloadShareDialogCreate");

        executeNodeShare(mSelectedNodeId);
        uncheckItems();
    }
    @Override
    public void onCreateDownloadShareDialogCancel() {
        // Not needed
    }
    @Override
    public void onLogoutDialogOk() {
        executeLogout();
    }
    @Override
    public void onLogoutDialogCancel() {
        // Not needed
    }
    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // Not needed
    }
    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }
    @Override
    public void onUpdateDialogCancel() {
        // Not needed
    }

    // Async tasks
    private void executeLogout() {
        new LogoutTask(mApplication).execute();

        // Back to the start activity
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);

        finish();
    }

    // Services
    private void executeBrandingDownload() {
        Intent intent = new Intent(this, BrandingService.class);
        intent.setAction(BrandingService.ACTION_LOAD);
        startService(intent);
    }
    /**
     * Fetches the node's children with thumbnails, and also starts an ordinary sync without the
     * force flag that executeNodeSync sets.
     */
    private void executeNodeFetch(long nodeId) {
        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        intent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeFetchService.EXTRA_CREATE_THUMBNAILS, true);
        startService(intent);

        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction(NodeSyncService.ACTION_SYNC);
        startService(syncIntent);
    }
    /**
     * Used for favorites, search and refresh of virtual views, where a single node's children do
     * not cover the listed items.
     */
    private void executeNodeSync() {
        Intent intent = new Intent(this, NodeSyncService.class);
        intent.setAction(NodeSyncService.ACTION_SYNC);
        intent.putExtra(NodeSyncService.EXTRA_FORCE, true);
        startService(intent);
    }
    private void executeRoomCreation(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_CREATE_ROOM);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, name);
        startService(intent);
    }
    private void executeFolderCreation(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_CREATE_FOLDER);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, name);
        startService(intent);
    }
    private void executeFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        intent.putExtra(DownloadService.EXTRA_NODE_ID, nodeId);
        startService(intent);
    }
    private void cancelFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_NODE_ID, nodeId);
        startService(intent);
    }
    /**
     * The URIs travel as strings, because the intent extra here holds a string list.
     */
    private void executeFileUpload(int uploadBatchId, long parentNodeId, ArrayList<Uri> uris) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_UPLOAD);
        intent.putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(UploadService.EXTRA_PARENT_NODE_ID, parentNodeId);
        intent.putStringArrayListExtra(UploadService.EXTRA_URIS, TypeUtils.toStringArrayList(uris));
        startService(intent);
    }
    private void cancelFileUpload(int uploadBatchId) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_CANCEL);
        intent.putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        startService(intent);
    }
    /**
     * Same request as a file upload with one URI, plus a flag that marks it as a camera photo.
     */
    private void executePhotoUpload(int uploadBatchId, long parentNodeId, Uri uri) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_UPLOAD);
        intent.putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(UploadService.EXTRA_PARENT_NODE_ID, parentNodeId);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        intent.putStringArrayListExtra(UploadService.EXTRA_URIS, TypeUtils.toStringArrayList(uris));
        intent.putExtra(UploadService.EXTRA_IS_TAKE_PHOTO_UPLOAD, true);
        startService(intent);
    }
    private void executeRoomUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_ROOM);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, name);
        startService(intent);
    }
    private void executeFolderUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FOLDER);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, name);
        startService(intent);
    }
    private void executeFileUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FILE);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, name);
        startService(intent);
    }
    private void executeNodeShare(long nodeId) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_SHARE_NODE);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        startService(intent);
    }
    private void executeNodeMarkFavorite(long nodeId, boolean markFavorite) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_MARK_FAVORITE);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_FAVORITE, markFavorite);
        startService(intent);
    }
    private void executeNodeCopy(long targetNodeId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_COPY_NODES);
        intent.putExtra(NodeService.EXTRA_TARGET_NODE_ID, targetNodeId);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);
        startService(intent);
    }
    private void executeNodeMove(long targetNodeId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_MOVE_NODES);
        intent.putExtra(NodeService.EXTRA_TARGET_NODE_ID, targetNodeId);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);
        startService(intent);
    }
    private void executeNodeDeletion(long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_DELETE_NODES);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);
        startService(intent);
    }
    /**
     * The task reports back through onAppUpdateNeeded; the field is kept so onPause can cancel it.
     */
    private void executeAppUpdateCheck() {
        mCheckAppUpdateTask = new CheckAppUpdateTask(mApplication);
        mCheckAppUpdateTask.setCallback(this);
        mCheckAppUpdateTask.execute();
    }
    private void cancelAppUpdateCheck() {
        mCheckAppUpdateTask.setCallback(null);
        mCheckAppUpdateTask.cancel(true);
    }

    // Branding
    private void setStatusBarColor() {
        // Note: First set transparent before setting drawer color
        UiUtils.setStatusBarBgTransparent(this);

        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setDrawerStatusBarBgColor(mDrawerLayout, statusBarBgColor);
    }
    /**
     * In selection mode the window's status bar is colored directly, because the contextual bar
     * sits above the drawer.
     */
    public void setContextualStatusBarColor() {
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }
    /**
     * The filter strip under the toolbar gets the same background and icon colors, so it looks
     * like part of the bar.
     */
    private void setToolBarColor() {
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);

        UiUtils.setToolBarViewBgColor(mFilterContainer, toolBarBgColor);

        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setDrawerToggleIconColor(mDrawerToggle, toolBarIconTextColor);
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);

        UiUtils.setToolbarImageViewTintColor(mFilterImageView, toolBarIconTextColor);
        UiUtils.setToolbarTextViewTextColor(mFilterTextView, toolBarIconTextColor);
    }
    /**
     * The contextual bar is found by the support library's action_mode_bar id once action mode has
     * started.
     */
    private void setContextualToolBarColor() {
        ActionBarContextView contextActionBar = (ActionBarContextView) findViewById(R.id.action_mode_bar);
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setContextActionBarBgColor(contextActionBar, toolBarBgColor);

        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setContextActionBarIconTextColor(contextActionBar, toolBarIconTextColor);
    }
    /**
     * Primary color goes to the drawer header and navigation items; accent color goes to the
     * encryption button and the FAB.
     */
    private void setRemainingColors() {
        int primaryColor = mBrandingHelper.getPrimaryColor();
        int accentColor = mBrandingHelper.getAccentColor();

        UiUtils.setDrawerHeaderBgColor(mDrawerHeader, primaryColor);
        UiUtils.setDrawerNavIconTextColor(mDrawerNav, primaryColor);

        UiUtils.setButtonTextColor(mEncryptionInfoButton, accentColor);

        UiUtils.setFabBgColor(mFab, accentColor);
    }
    private void setMenuIconColor(Menu menu) {
        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, toolBarIconTextColor);
    }
    private void setMenuItemIconColor(MenuItem item) {
        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuItemIconColor(item, toolBarIconTextColor);
    }
    /**
     * The header logo is replaced only when branding was loaded at runtime; otherwise the logo
     * from the layout stays.
     */
    private void setDrawerHeaderImage() {
        if (mBrandingHelper.hasRunTimeBranding()) {
            File logoImage = mBrandingHelper.getNavHeaderLogoImage();
            UiUtils.loadImage(mDrawerHeaderLogo, logoImage);
        }
    }
    private void setFragmentViewColors() {
        // Set colors of directory fragment
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DirectoryFragment) {
                ((DirectoryFragment) fragment).setViewColors();
            }
        }
    }

    // UI
    private void showInfo(String message) {
        // Both helpers show a long snackbar in the coordinator layout, so they move out of the
        // FAB's way.
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }
    private void showError(String errorMessage) {
        Snackbar.make(mCoordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
    }
    /**
     * Stays until the user acts. Retry fetches the node that failed, which may differ from the
     * current top of the path if the user has navigated since.
     */
    private void showNodeSyncError(final long nodeId) {
        int accentColor = mBrandingHelper.getAccentColor();

        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, R.string.message_e_node_sync_failed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeNodeFetch(nodeId);
                    }
                });
        snackbar.setActionTextColor(accentColor);
        snackbar.show();
    }

    /**
     * Shows at most one error dialog at a time, and none while a logout dialog is up, so a burst
     * of failures produces a single dialog.
     */
    private void showErrorDialog(String title, String message) {
        Fragment logoutFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGOUT);
        Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (logoutFragment == null && errorFragment == null) {
            ErrorDialogFragment.newInstance(title, message).show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    /**
     * These three helpers send the current field value to every registered fragment; the caller
     * must set the field first.
     */
    private void updateNodesLayout() {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onLayoutChange(mLayoutType);
        }
    }
    private void updateSortMethod() {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onSortMethodChange(mSortMethod);
        }
    }
    private void updateFileFilter() {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onFileFilterChange(mFileFilter);
        }
    }

    // Handle external activities
    private void openFile(long nodeId) {
        // Build mime type
        String fileExtension = "";
        Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            fileExtension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }

        String mimeType = FileUtils.determineMimeTypeFromExtension(this, fileExtension);
        if (mimeType == null) {
            mimeType = "application/" + fileExtension;
        }

        // Build file URI
        Uri uri = FilesProviderContract.Downloads.buildUri(nodeId);

        // Open file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Log.e(LOG_TAG, "Could not find application for + '" + mimeType + "'!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
        }
    }
    private void openImage(long parentId, long nodeId) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra(ImageViewerActivity.EXTRA_PARENT_ID, parentId);
        intent.putExtra(ImageViewerActivity.EXTRA_NODE_ID, nodeId);
        startActivity(intent);
    }
    private void playAudio(long parentId, long nodeId) {
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra(AudioPlayerActivity.EXTRA_PARENT_ID, parentId);
        intent.putExtra(AudioPlayerActivity.EXTRA_NODE_ID, nodeId);
        startActivity(intent);
    }
    /**
     * Pauses any audio first and hides the overlay, so audio and video do not play at once.
     */
    private void playVideo(long nodeId) {
        // Pause potentially running audio player
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PAUSE);
        startService(intent);
        mAudioPlayerOverlay.setVisibility(View.GONE);
        startActivity(new Intent(DirectoryActivity.this, VideoPlayerActivity.class).putExtra(VideoPlayerActivity.EXTRA_VIDEO_NODE, nodeId));
    }

    /**
     * Joins server name S, share path P and access key K as S + P + "/" + K, and offers the result
     * as plain text through the system chooser.
     */
    private void shareLink(String accessKey) {
        String serverUrl = mApplication.getSettings().getServerName();
        String path = PelladexConstants.WebUiPaths.SHARE_DOWNLOAD_LINK;

        String link = serverUrl + path + "/" + accessKey;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(intent, getText(R.string.share_link)));
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the support address from branding in whatever app handles ACTION_VIEW for it.
     */
    private void showHelpFeedback() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(mBrandingHelper.getSupportUrl()));

        startActivity(intent);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    /**
     * Does nothing when no view has focus, because the input method manager needs a window token
     * to hide the keyboard.
     */
    public void hideKeyboard() {
        // Check if a view has focus
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * True only while the update dialog is attached; onResume uses this to avoid starting a second
     * check.
     */
    private boolean isAppUpdateDialogShown() {
        return mAppUpdateDialogFragment != null && mAppUpdateDialogFragment.isAdded();
    }

    /**
     * Opens the app's listing through the market: URI scheme; startActivity is called without a
     * check for an app that handles it.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.pelladex"));
        startActivity(intent);
    }
}
