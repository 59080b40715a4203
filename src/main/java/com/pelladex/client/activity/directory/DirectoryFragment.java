/*
 * Shows the children of one node from the Pelladex content provider as either a list or a grid,
 * and passes clicks, overflow actions and multi-selection actions on to the hosting
 * DirectoryActivity. Two cursor loaders run between onStart and onStop. One checks that the node
 * itself still exists, and the other queries its children with a selection and sort order built
 * from the current file filter and sort method. Both results update shared flags that pick the
 * info message, and each item load also restores the scroll position and checked ids saved in
 * onPause or in the instance state. The activity pushes layout, filter and sort changes through
 * the public on...Change methods, and protected ...Internally hooks let subclasses change setup,
 * menus and loader handling.
 */
package com.pelladex.client.activity.directory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.adapter.ActionCursorAdapter;
import com.pelladex.client.adapter.NodesGridAdapter;
import com.pelladex.client.adapter.NodesListAdapter;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.UiUtils;

public class DirectoryFragment extends Fragment implements ListFragment, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = DirectoryFragment.class.getSimpleName();

    // Loader IDs
    private static final int LOADER_DIRECTORY = 0;
    private static final int LOADER_DIRECTORY_ITEMS = 1;

    // Bundle keys
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    // Saved instance state keys
    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String STATE_SCROLL_POSITION = "scroll_position";
    private static final String STATE_CHECKED_ROOMS_COUNT = "checked_rooms_count";
    private static final String STATE_CHECKED_NODE_IDS = "checked_node_ids";

    /**
     * Set in onAttach and nulled in onDetach, so the click, scroll and action listeners below
     * check it for null before calling it.
     */
    protected DirectoryActivity mActivity;
    protected PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;

    protected LinearLayout mInfoContainer;
    protected ImageView mInfoIcon;
    protected TextView mInfoTextView;
    private ListView mListView;
    private NodesListAdapter mListAdapter;
    private GridView mGridView;
    private NodesGridAdapter mGridAdapter;
    /**
     * Points to whichever of mListView or mGridView is visible, so scroll, selection and
     * check-state calls reach only the active view.
     */
    private AbsListView mAbsListView;

    // State
    private long mNodeId;
    private PelladexConstants.LayoutType mLayoutType = PelladexConstants.LayoutType.LIST;
    private PelladexConstants.FileFilter mFileFilter = PelladexConstants.FileFilter.NONE;
    private PelladexConstants.SortMethod mSortMethod = PelladexConstants.SortMethod.NAME;
    /**
     * Set by the directory loader when the node query returns no row, and tested before
     * mIsDirectoryEmpty, so a missing node shows the gone message even when the item load is also
     * empty.
     */
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;
    /**
     * First visible adapter position, captured in onPause and onLayoutChange;
     * mRestoreScrollPosition makes the next item load scroll back to it and is cleared once the
     * posted scroll has run.
     */
    private int mScrollPosition = 0;
    private boolean mRestoreScrollPosition = false;
    /**
     * Number of checked items whose type is room; onItemCheckedStateChanged keeps it current and
     * onDestroyActionMode resets it, and any value above zero hides copy and move.
     */
    private int mCheckedRoomsCount = 0;
    /**
     * Holds node ids rather than positions, so checks survive re-sorting or filtering:
     * restoreSelection looks up each id's new position after a load.
     */
    private long[] mCheckedNodeIds = new long[] {};
    private boolean mRestoreCheckedNodeIds = false;

    // Configuration
    protected boolean mEnableCopyMove;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(LOG_TAG, "STATE: onAttach (" + this + ")");
        try {
            // A host that is not a DirectoryActivity fails here with a ClassCastException whose
            // message names the required type, rather than at its first later use.
            mActivity = ((DirectoryActivity) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + DirectoryActivity.class.getName());
        }
        mApplication = (PelladexApplication) mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate (" + this + ")");
        // Arguments are read before the saved state is applied, and the Bundle overload runs
        // afterwards, so a subclass hook sees the fields already restored.
        onCreateInternally();
        if (savedInstanceState != null) {
            // Reverses the ordinal written in onSaveInstanceState: a stored 0 becomes LIST and any
            // other value becomes GRID, and a missing key also gives LIST.
            mLayoutType = savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0)
                    == 0 ? PelladexConstants.LayoutType.LIST
                    : PelladexConstants.LayoutType.GRID;
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
            mCheckedRoomsCount = savedInstanceState.getInt(STATE_CHECKED_ROOMS_COUNT, 0);
            // These ids are applied only after the next item load, because onStart sets
            // mRestoreCheckedNodeIds.
            mCheckedNodeIds = savedInstanceState.getLongArray(STATE_CHECKED_NODE_IDS);
        }
        onCreateInternally(savedInstanceState);
    }

    protected void onCreateInternally() {
        // Reading the data from the fragment arguments.
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mNodeId keeps its default of 0, and that value is then compared
            // with NodeIds.ROOT and used in every query.
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }
        // Setting configuration values. These may be changed when implementing
        // this class in a subclass.
        mEnableCopyMove = true;
    }

    protected void onCreateInternally(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onCreateView (" + this + ")");

        // Both adapters start with no cursor; swapCursor later gives the loaded cursor to the one
        // that matches the layout, so only one of them holds data at a time.
        mListAdapter = new NodesListAdapter(getActivity(), null, 0);
        mListAdapter.setOnActionClickedListener(mOnActionClickedListener);
        mGridAdapter = new NodesGridAdapter(getActivity(), null, 0);
        mGridAdapter.setOnActionClickedListener(mOnActionClickedListener);

        // Hint: Showing the standard options menu.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        mInfoContainer = (LinearLayout) view.findViewById(R.id.container_info);
        mInfoIcon = (ImageView) view.findViewById(R.id.image_info);
        mInfoTextView = (TextView) view.findViewById(R.id.view_info);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setVisibility(mLayoutType == PelladexConstants.LayoutType.LIST
                ? View.VISIBLE : View.GONE);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setMultiChoiceModeListener(mChoiceModeListener);
        View footer = inflater.inflate(R.layout.footer_view, null);
        // The footer is added as not selectable, so it takes no item clicks or checks.
        mListView.addFooterView(footer, null, false);
        mListView.setFooterDividersEnabled(false);
        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setVisibility(mLayoutType == PelladexConstants.LayoutType.GRID
                ? View.VISIBLE : View.GONE);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setMultiChoiceModeListener(mChoiceModeListener);
        // Registers its column listener only when the grid is already visible; in list mode
        // updateLayoutViews does this on the first switch to grid.
        setGridColumns();
        mAbsListView = mLayoutType == PelladexConstants.LayoutType.LIST ? mListView : mGridView;

        onCreateViewInternally(inflater, container, savedInstanceState);

        return view;
    }

    protected void onCreateViewInternally(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");

        // Registration lets the activity reach the on...Change methods and uncheckItems until
        // onStop unregisters it.
        mActivity.registerCallback(this);
        // The activity holds the current layout, filter and sort, which may have changed while
        // this fragment was stopped, so they are read again before the loaders start.
        PelladexConstants.LayoutType layoutType = mActivity.getLayoutType();
        if (layoutType != mLayoutType) {
            updateLayoutViews(layoutType);
        }
        mFileFilter = mActivity.getFileFilter();
        mSortMethod = mActivity.getSortMethod();

        // Restoring scroll position and selection once the items are loaded.
        mRestoreScrollPosition = true;
        // Both flags are set before onStartInternally starts the loaders, so the first load after
        // each start re-applies the saved position and checked ids.
        mRestoreCheckedNodeIds = true;

        onStartInternally();
    }

    protected void onStartInternally() {
        // Hint: Cleaning up UI. Reset the fragment specific toolbar and hide the
        // placeholder.
        Toolbar toolBar = mActivity.getToolbar();
        FrameLayout toolbarContent = (FrameLayout) toolBar.findViewById(R.id.toolbar_content);
        // Empties the shared toolbar slot and hides it, so content added there earlier does not
        // stay under this fragment's title.
        toolbarContent.removeAllViews();
        toolbarContent.setVisibility(View.GONE);

        // Setting the title to the current node name.
        if (mNodeId == PelladexConstants.NodeIds.ROOT) {
            toolBar.setTitle(R.string.activity_title_node_root);
        } else {
            // getNodeName queries the provider synchronously and falls back to the gone title when
            // no row comes back.
            toolBar.setTitle(getNodeName(mNodeId));
        }

        // Starting the loader for the directory info.
        getLoaderManager().initLoader(LOADER_DIRECTORY, null, this);

        // Starting the loader for the directory content.
        getLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause (" + this + ")");

        // Saving the scroll position.
        mScrollPosition = mAbsListView.getFirstVisiblePosition();

        // Saving the selection.
        mCheckedNodeIds = mAbsListView.getCheckedItemIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");

        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
        outState.putInt(STATE_CHECKED_ROOMS_COUNT, mCheckedRoomsCount);
        outState.putLongArray(STATE_CHECKED_NODE_IDS, mCheckedNodeIds);

        // Subclass state is written before super, next to the keys above.
        onSaveInstanceStateInternally(outState);

        super.onSaveInstanceState(outState);
    }

    protected void onSaveInstanceStateInternally(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");

        mActivity.unregisterCallback(this);

        // Destroying a loader that has delivered data calls onLoaderReset, which for the item
        // loader clears the checks and releases both adapters' cursors.
        onStopInternally();
    }

    protected void onStopInternally() {
        // Destroying the loaders.
        getLoaderManager().destroyLoader(LOADER_DIRECTORY);
        getLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(LOG_TAG, "STATE: onDetach (" + this + ")");
        mActivity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenuInternally(menu, inflater);
        // Tinting runs after the subclass hook has inflated, so the icons it adds also get the
        // branding color.
        setMenuIconColor(menu);
    }

    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_directory_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelectedInternally(item);
    }

    /**
     * Only the search item is consumed; any other id returns false, which leaves the item to other
     * menu handlers.
     */
    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                mActivity.onSearch();
                consumed = true;
                break;
        }
        return consumed;
    }

    protected void onMoreClicked(long nodeId) {
        mActivity.onMoreClicked(nodeId);
    }

    /**
     * Rooms and folders navigate into the node through the activity. Every other type is routed by
     * the file type taken from its extension, and anything that is not audio, image or video goes
     * to onFileClicked.
     */
    protected void onNodeClicked(long parentNodeId, long nodeId, String nodeType,
                                 String nodeName, String extensionName) {
        if (ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.ROOM)
                || ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.FOLDER)) {
            mActivity.onDirectoryChanged(nodeId);
        } else {
            PelladexConstants.FileType fileType =
                    FileUtils.getFileTypeFromExtension(extensionName);
            switch (fileType) {
                case AUDIO:
                    mActivity.onAudioClicked(parentNodeId, nodeId);
                    break;
                case IMAGE:
                    mActivity.onImageClicked(parentNodeId, nodeId);
                    break;
                case VIDEO:
                    mActivity.onVideoClicked(parentNodeId, nodeId);
                    break;
                default:
                    mActivity.onFileClicked(parentNodeId, nodeId);
                    break;
            }
        }
    }

    /**
     * The position must be captured before the views switch, because afterwards mAbsListView
     * points to the other view. Restarting the item loader makes onLoadFinished give the cursor to
     * the new adapter and scroll back to the same first position.
     */
    public void onLayoutChange(PelladexConstants.LayoutType layoutType) {
        // Saving the scroll position.
        mScrollPosition = mAbsListView.getFirstVisiblePosition();

        // Updating layout.
        updateLayoutViews(layoutType);

        // Updating adapter.
        mRestoreScrollPosition = true;
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    public void onFileFilterChange(PelladexConstants.FileFilter fileFilter) {
        // Filter and sort take effect only through onCreateLoader, so each change restarts the
        // item loader to rebuild its selection or order.
        mFileFilter = fileFilter;
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    public void onSortMethodChange(PelladexConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void uncheckItems() {
        // mAbsListView is null before onCreateView. Clearing the stored ids as well means a later
        // restoreSelection finds nothing to check again.
        if (mAbsListView != null) {
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
        mCheckedNodeIds = new long[] {};
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, Bundle args) {
        if (loaderId == LOADER_DIRECTORY) {
            // Queries the single node by its URI; onLoadFinished treats an empty result as the
            // directory being gone.
            return new CursorLoader(getActivity(),
                    PelladexProviderContract.Nodes.buildUri(mNodeId),
                    PelladexProviderContract.Nodes.PROJECTION_BASIC,
                    null,
                    null,
                    null);
        } else if (loaderId == LOADER_DIRECTORY_ITEMS) {
            // With a filter the selection becomes, for example, "parent_id=? AND (extension IN
            // (...) OR type IN ('room', 'folder'))"; with NONE it is just "parent_id=?". The node
            // id is the only bound argument.
            String selection = "parent_id=?" + createFileTypeFilterString();
            String[] selectionArgs = new String[]{Long.toString(mNodeId)};
            // Rows are ordered by type descending first, so nodes of one type stay grouped, and
            // then by the chosen key; for NAME this gives "type DESC, name ASC".
            String sortOrder =
                    "type DESC" + ", " + createSortOrderString();
            return new CursorLoader(getActivity(),
                    PelladexProviderContract.Nodes.CONTENT_URI,
                    PelladexProviderContract.Nodes.PROJECTION_ALL, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DIRECTORY) { // Checking directory.
            // Both loaders report here and share the flags, and a null cursor counts the same as
            // an empty one.
            mIsDirectoryGone = data == null || data.getCount() < 1;
        } else if (loader.getId() == LOADER_DIRECTORY_ITEMS) { // Loading items.
            mIsDirectoryEmpty = data == null || data.getCount() < 1;
            // Scroll and selection are restored only after the adapter holds the new cursor,
            // because both look up positions in the loaded rows.
            swapCursor(data);
            restoreScrollPosition();
            restoreSelection();
        } else {
            return;
        }

        // The panel is recomputed after either loader finishes, using the latest value of both
        // flags. For example, the directory result arriving first with a row leaves
        // mIsDirectoryEmpty at false and hides the panel, and an empty item result arriving later
        // shows the empty message.
        if (mIsDirectoryGone) { // Directory gone.
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_error_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_gone));
        } else if (mIsDirectoryEmpty) { // Directory empty.
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_file_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    protected void swapCursor(Cursor data) {
        // The inactive adapter gets null, so the hidden view holds no cursor.
        if (mLayoutType == PelladexConstants.LayoutType.LIST) {
            mListAdapter.swapCursor(data);
            mGridAdapter.swapCursor(null);
        } else {
            mListAdapter.swapCursor(null);
            mGridAdapter.swapCursor(data);
        }
    }

    protected void restoreScrollPosition() {
        if (mRestoreScrollPosition) {
            Log.d(LOG_TAG, String.format("Scrolling: Position=%s", mScrollPosition));
            // setSelection is posted so that it runs after the view has taken in the new cursor.
            // The flag is cleared inside the runnable, so a load that arrives before it runs
            // schedules the scroll again.
            mAbsListView.post(new Runnable() {
                @Override
                public void run() {
                    mAbsListView.setSelection(mScrollPosition);
                    mRestoreScrollPosition = false;
                }
            });
        }
    }

    protected void restoreSelection() {
        if (mRestoreCheckedNodeIds) {
            // When no ids are stored, leftover checks are cleared. Otherwise each stored id is
            // searched for across all positions, ids no longer present are skipped, and checks
            // already set are kept.
            if (mCheckedNodeIds.length == 0
                    && mAbsListView.getCheckedItemCount() > 0) {
                for (int i = 0; i < mAbsListView.getCount(); i++) {
                    mAbsListView.setItemChecked(i, false);
                }
            } else {
                for (long checkedId : mCheckedNodeIds) {
                    for (int i = 0; i < mAbsListView.getCount(); i++) {
                        long id = mAbsListView.getItemIdAtPosition(i);
                        if (id == checkedId) {
                            mAbsListView.setItemChecked(i, true);
                            break;
                        }
                    }
                }
            }
            // Cleared after one pass, so only the first item load after onStart applies the stored
            // checks.
            mRestoreCheckedNodeIds = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the item loader's reset needs handling, since the directory loader feeds nothing
        // but the gone flag.
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            saveSelection();
            swapCursor();
        }
    }

    protected void swapCursor() {
        mListAdapter.swapCursor(null);
        mGridAdapter.swapCursor(null);
    }

    /**
     * Unchecks every position and leaves mCheckedNodeIds, captured in onPause, as it is so it can
     * still be restored.
     */
    protected void saveSelection() {
        if (mAbsListView != null) {
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
    }

    public void setViewColors() {
    }

    private void setMenuIconColor(Menu menu) {
        int iconNormalColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, iconNormalColor);
    }

    /**
     * Reads column 2 of the first row as the name, and closes the cursor on both the found and the
     * fallback path.
     */
    private String getNodeName(long nodeId) {
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        String name;
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(2);
        } else {
            name = getActivity().getResources().getString(R.string.activity_title_node_gone);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    private void setGridColumns() {
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener stays registered and fires on every layout, but it sets
                            // the count only while the count is still 0.
                            if (mGridAdapter.getColumnCount() == 0) {
                                // Integer division: a 505-pixel-wide grid gives 5 columns, while a
                                // width below 101 gives 0 and leaves the count unset for a later
                                // layout.
                                int columns = mGridView.getWidth() / 101;
                                if (columns > 0) {
                                    mGridAdapter.setColumnCount(columns);
                                }
                            }
                        }
                    });
        }
    }

    protected String createFileTypeFilterString() {
        String filterString = "";
        String[] extensions = null;
        switch (mFileFilter) {
            case AUDIO:
                extensions = PelladexConstants.FileCategories.AUDIO;
                break;
            case DOCUMENT:
                extensions = PelladexConstants.FileCategories.DOCUMENT;
                break;
            case IMAGE:
                extensions = PelladexConstants.FileCategories.IMAGE;
                break;
            case VIDEO:
                extensions = PelladexConstants.FileCategories.VIDEO;
                break;
            case NONE:
            default:
                break;
        }
        // A null or empty extension list returns "", the same as NONE, so only the parent
        // condition applies.
        if (extensions != null && extensions.length != 0) {
            StringBuilder filterStringBuilder = new StringBuilder();
            filterStringBuilder.append(" AND (");
            // Extension filter
            filterStringBuilder.append("extension")
                    .append(" IN ").append("(");
            for (int i = 0; i < extensions.length; i++) {
                // Each extension is lowercased and quoted; for example {"MP3", "Wav"} yields " AND
                // (extension IN ('mp3', 'wav') OR type IN ('room', 'folder'))".
                filterStringBuilder.append("'").append(extensions[i].toLowerCase()).append("'");
                if (i < extensions.length - 1) {
                    filterStringBuilder.append(", ");
                }
            }
            filterStringBuilder.append(")");
            // Small OR filter to show rooms and folders
            filterStringBuilder.append(" OR ");
            // Type filter
            filterStringBuilder.append("type")
                    .append(" IN ").append("(");
            filterStringBuilder.append("'")
                    .append("room").append("'");
            filterStringBuilder.append(", ");
            filterStringBuilder.append("'")
                    .append("folder").append("'");
            // The outer closing parenthesis keeps the OR inside the group, so rooms and folders
            // from other parents do not match the parent_id condition.
            filterStringBuilder.append(")").append(")");

            filterString = filterStringBuilder.toString();
        }
        return filterString;
    }

    protected String createSortOrderString() {
        String sortOrder = "";
        // LAST_MODIFIED and SIZE_USED sort descending, putting the newest or largest first; any
        // unlisted method falls back to name ascending.
        switch (mSortMethod) {
            case NAME:
                sortOrder = "name" + " ASC";
                break;
            case EXTENSION:
                sortOrder = "extension" + " ASC";
                break;
            case LAST_MODIFIED:
                sortOrder = "changed_at" + " DESC";
                break;
            case SIZE_USED:
                sortOrder = "size" + " DESC";
                break;
            default:
                sortOrder = "name" + " ASC";
                break;
        }
        return sortOrder;
    }

    private void updateLayoutViews(PelladexConstants.LayoutType layoutType) {
        mListView.setVisibility(layoutType == PelladexConstants.LayoutType.LIST
                ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == PelladexConstants.LayoutType.GRID
                ? View.VISIBLE : View.GONE);
        mAbsListView = layoutType == PelladexConstants.LayoutType.LIST ? mListView : mGridView;
        // mLayoutType is updated together with mAbsListView, because swapCursor and the click and
        // check listeners choose their adapter from it.
        mLayoutType = layoutType;
        // A fragment created in list mode registered no column listener.
        if (mGridAdapter.getColumnCount() == 0) {
            setGridColumns();
        }
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (mActivity != null) {
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0)
                                ? 0 : view.getChildAt(0).getTop();
                // Refresh is enabled only when the view is scrolled fully to the top: first item 0
                // with its top at 0 or more. A top of -12 after a slight scroll disables it, and
                // an empty view counts as top 0.
                mActivity.setRefreshEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        }
    };

    private ActionCursorAdapter.OnActionClickedListener mOnActionClickedListener =
            new ActionCursorAdapter.OnActionClickedListener() {
                @Override
                public void onAction(long nodeId) {
                    if (mActivity != null) {
                        onMoreClicked(nodeId);
                    }
                }
            };

    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks are ignored while any item is checked.
                    if (mAbsListView.getCheckedItemCount() <= 0) {
                        if (mActivity != null) {
                            CursorAdapter adapter;
                            if (mLayoutType == PelladexConstants.LayoutType.LIST) {
                                adapter = mListAdapter;
                            } else {
                                adapter = mGridAdapter;
                            }
                            // Columns are read by index from PROJECTION_ALL: 0 as the node id, 1
                            // as the type, 2 as the name, 3 as the extension and 8 as the parent
                            // id.
                            Cursor cursor = (Cursor)adapter.getItem(position);
                            long parentId = cursor.getLong(8);
                            long nodeId = cursor.getLong(0);
                            String nodeType =
                                    cursor.getString(1);
                            String nodeName =
                                    cursor.getString(2);
                            String extensionName =
                                    cursor.getString(3);
                            onNodeClicked(parentId, nodeId, nodeType, nodeName, extensionName);
                        }
                    }
                }
            };

    private AbsListView.MultiChoiceModeListener mChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Disabling direct open more on long click.
            mActivity.onSelectionStateChanged(true);
            mListAdapter.setMoreActionAvailable(false);
            mGridAdapter.setMoreActionAvailable(false);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_directory_context, menu);
            mode.setTitle(String.valueOf(mAbsListView.getCheckedItemCount()));
            boolean selectionHasRoom = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_copy).setVisible(mEnableCopyMove && !selectionHasRoom);
            menu.findItem(R.id.action_move).setVisible(mEnableCopyMove && !selectionHasRoom);
            setMenuIconColor(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again after each mode.invalidate, so copy and move visibility follows the
            // current room count.
            boolean selectionHasRoom = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_copy).setVisible(mEnableCopyMove && !selectionHasRoom);
            menu.findItem(R.id.action_move).setVisible(mEnableCopyMove && !selectionHasRoom);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean consumed = false;
            long[] checkedNodeIds = mAbsListView.getCheckedItemIds();
            // If the activity is detached or nothing is checked, the mode is finished and the
            // click is not consumed; delete is shown even when a room hides copy and move.
            if (mActivity != null && checkedNodeIds != null && checkedNodeIds.length != 0) {
                switch (item.getItemId()) {
                    case R.id.action_copy:
                        mActivity.onNodeCopy(checkedNodeIds);
                        consumed = true;
                        break;
                    case R.id.action_delete:
                        mActivity.onNodeDelete(checkedNodeIds);
                        consumed = true;
                        break;
                    case R.id.action_move:
                        mActivity.onNodeMove(checkedNodeIds);
                        consumed = true;
                        break;
                }
            } else {
                mode.finish();
            }
            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting here stops a room checked in an earlier mode from hiding copy and move the
            // next time.
            mCheckedRoomsCount = 0;
            mActivity.onSelectionStateChanged(false);
            mListAdapter.setMoreActionAvailable(true);
            mGridAdapter.setMoreActionAvailable(true);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int checkedItemCount = mAbsListView.getCheckedItemCount();
            CursorAdapter adapter;
            if (mLayoutType == PelladexConstants.LayoutType.LIST) {
                adapter = mListAdapter;
            } else {
                adapter = mGridAdapter;
            }
            // The position is resolved through the current layout's adapter; a null cursor leaves
            // nodeType null and the room count unchanged.
            Cursor cursor = (Cursor) adapter.getItem(position);
            String nodeType = null;
            if (cursor != null) {
                nodeType = cursor.getString(1);
            }
            if (ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.ROOM)) {
                if (checked) {
                    mCheckedRoomsCount++;
                } else {
                    mCheckedRoomsCount--;
                }
            }
            mode.setTitle(String.valueOf(checkedItemCount));
            // The menu is prepared again when the count becomes 1 or 2 or a room is toggled. For
            // example, checking one room raises mCheckedRoomsCount to 1, and invalidate then hides
            // copy and move.
            if (checkedItemCount == 1 || checkedItemCount == 2
                    || ObjectUtils.equals(nodeType, PelladexConstants.NodeTypes.ROOM)) {
                mode.invalidate();
            }
        }
    };

}
