/*
 * Runs a folder picker that lets the user browse the node tree and return one folder id, used as
 * the target for the nodes passed in EXTRA_NODE_IDS. A stack of node ids mirrors the fragment back
 * stack: onDirectoryChanged pushes an id and adds a PickerFragment with a back stack entry, and
 * onBackPressed pops both, then asks the services to refresh the folder now on top. The top of the
 * stack is the current folder, and the FAB returns it as EXTRA_TARGET_NODE_ID. The FAB is enabled
 * only below the root, outside the given parent folder and outside any of the picked nodes
 * themselves. Layout changes from the menu are saved to settings and forwarded to every registered
 * PickerFragment.
 */
package com.pelladex.client.activity.directory;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.service.node.NodeFetchService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PickerActivity extends AppLockSecuredActivity
{
    /**
     * Required extra: the string resource shown as the toolbar title.
     */
    public static final String EXTRA_TITLE_TEXT_ID = "title_text_id";
    /**
     * Required extra: the drawable resource used as the FAB icon.
     */
    public static final String EXTRA_ACTION_DRAWABLE_ID = "action_drawable_id";

    /**
     * Optional extra; its id disables the FAB while it is the current folder, and it defaults to 0
     * when absent.
     */
    public static final String EXTRA_PARENT_NODE_ID = "parent_node_id";
    /**
     * Optional extra; entering any of these ids sets mInIllegalNode, and it is treated as an empty
     * array when absent.
     */
    public static final String EXTRA_NODE_IDS = "node_ids";
    public static final String EXTRA_TARGET_NODE_ID = "target_node_id";

    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";

    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_IN_ILLEGAL_NODE = "in_illegal_node";

    private static final String LOG_TAG = PickerActivity.class.getSimpleName();

    private PelladexApplication mApplication;
    private BrandingHelper mBrandingHelper;

    // UI components
    private FloatingActionButton mFab;

    private PelladexConstants.LayoutType mLayoutType;

    /**
     * Fragments register and unregister themselves here so a layout toggle can reach every live
     * PickerFragment.
     */
    private List<PickerFragment> mPickerFragments = new ArrayList<>();

    private long mParentNodeId;
    private long[] mNodeIds;
    /**
     * Path from the root to the current folder, with the current folder on top; it must stay in
     * step with the fragment back stack.
     */
    private Stack<Long> mPathNodeIds;

    /**
     * True while the browsed path has entered one of mNodeIds, which keeps the FAB disabled.
     */
    private boolean mInIllegalNode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (PelladexApplication) getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        mLayoutType = mApplication.getSettings().getLayoutType();

        // Get extras
        Intent intent = getIntent();
        // Both resource ids are needed to build the toolbar and FAB, so the activity fails right
        // away instead of using the 0 defaults below.
        if (!intent.hasExtra(EXTRA_TITLE_TEXT_ID) || !intent.hasExtra(EXTRA_ACTION_DRAWABLE_ID))
        {
            throw new IllegalStateException("Extras '" + EXTRA_TITLE_TEXT_ID + "' and '" +
                    EXTRA_ACTION_DRAWABLE_ID + "' must be provided!");
        }

        int titleTextId = intent.getIntExtra(EXTRA_TITLE_TEXT_ID, 0);
        int actionDrawableId = intent.getIntExtra(EXTRA_ACTION_DRAWABLE_ID, 0);

        mParentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
        mNodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);
        if (mNodeIds == null)
        {
            mNodeIds = new long[0]; // Nothing to do, but prevent NullPointerExceptions
        }

        // Check for saved state
        mPathNodeIds = new Stack<>();
        if (savedInstanceState == null)
        {
            // Push root id
            mPathNodeIds.push(PelladexConstants.NodeIds.ROOT);
        }
        else
        {
            // Restore path
            long[] pathNodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
            if (pathNodeIds != null)
            {
                // Stack.get(i) in onSaveInstanceState writes ids from bottom to top, so pushing
                // them back in array order rebuilds the same path with the same top.
                for (long nodeId : pathNodeIds)
                {
                    mPathNodeIds.push(nodeId);
                }
            }
            // Restore state
            mInIllegalNode = savedInstanceState.getBoolean(STATE_IN_ILLEGAL_NODE);
        }

        // Set status bar color for LOLLIPOP+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_color_grey_primary_dark));
        }

        // Set content
        setContentView(R.layout.activity_picker);

        // Set tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar)
        {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_color_grey_primary));
            toolbar.setTitle(titleTextId);
            setSupportActionBar(toolbar);
        }

        // Activate back button
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup FAB
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        if (null != mFab)
        {
            mFab.setImageResource(actionDrawableId);
            mFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Create result intent and add target node id as extra
                    Intent resultIntent = new Intent();
                    // peek returns the current folder; the FAB is only enabled below the root, so
                    // the stack is not empty when this runs.
                    resultIntent.putExtra(EXTRA_TARGET_NODE_ID, mPathNodeIds.peek());

                    PickerActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    PickerActivity.this.finish();
                }
            });
        }

        // Add fragments
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putLong(PickerFragment.BUNDLE_KEY_NODE_ID, PelladexConstants.NodeIds.ROOT);
            PickerFragment fragment = new PickerFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                    .commit();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Update UI state, if layout type has changed
        PelladexConstants.LayoutType currentLayoutType = mApplication.getSettings().getLayoutType();
        // Settings may have been changed by another screen while this activity was stopped;
        // rebuilding the menu makes the layout icon match the new type.
        if (currentLayoutType != mLayoutType)
        {
            mLayoutType = currentLayoutType;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(LOG_TAG, "STATE: onResume");
        // The FAB state is derived from the path and the flag, so it is worked out again on every
        // resume, including after the state has been restored.
        updateFabState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(LOG_TAG, "STATE: onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // Save path state
        long[] pathNodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++)
        {
            pathNodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, pathNodeIds);
        // Save state
        outState.putBoolean(STATE_IN_ILLEGAL_NODE, mInIllegalNode);
    }

    @Override
    public void onBackPressed()
    {
        Log.v(LOG_TAG, "STATE: onBackPressed");
        // super pops the fragment back stack, or finishes the activity when the stack is empty;
        // the path stack is then popped to match it.
        super.onBackPressed();

        // At the root the activity is finishing, and this pop leaves the stack empty, so the peek
        // below is skipped and updateFabState sees size 0.
        long prevNodeId = mPathNodeIds.pop();
        // Refresh current directory
        if(!mPathNodeIds.isEmpty())
        {
            executeNodeFetch(mPathNodeIds.peek());
        }

        // Check illegal state
        for (long nodeId : mNodeIds)
        {
            if (nodeId == prevNodeId)
            {
                mInIllegalNode = false;
                break;
            }
        }
        updateFabState();
    }

    private void updateFabState()
    {
        // At the root (size 1) or with an empty stack the FAB stays disabled.
        if (mPathNodeIds.size() <= 1)
        {
            setFabEnabled(false);
        }
        else if (mPathNodeIds.peek().equals(mParentNodeId) || mInIllegalNode)
        {
            setFabEnabled(false);
        }
        else
        {
            setFabEnabled(true);
        }
    }

    private void setFabEnabled(boolean status)
    {
        mFab.setEnabled(status);
        setFabBgColor(mFab, status);
    }

    public PelladexConstants.LayoutType getLayoutType()
    {
        return mLayoutType;
    }

    public void registerCallback(PickerFragment callback)
    {
        mPickerFragments.add(callback);
    }

    public void unregisterCallback(PickerFragment callback)
    {
        mPickerFragments.remove(callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_picker_action, menu);

        // Set button name and icon for layout change
        MenuItem changeLayoutItem = menu.findItem(R.id.action_change_layout);
        // The icon and title describe the layout the user would switch to: in LIST mode the grid
        // icon and grid title are shown, and in GRID mode the list ones.
        int changeLayoutDrawableId = (mLayoutType == PelladexConstants.LayoutType.LIST) ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int changeLayoutTitleId = (mLayoutType == PelladexConstants.LayoutType.LIST) ? R.string.action_change_layout_grid : R.string.action_change_layout_list;
        changeLayoutItem.setIcon(changeLayoutDrawableId);
        changeLayoutItem.setTitle(changeLayoutTitleId);

        setMenuIconColor(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;
        switch (id)
        {
            case R.id.action_change_layout:
            {
                // Toggle layout type
                mLayoutType = (mLayoutType == PelladexConstants.LayoutType.LIST) ? PelladexConstants.LayoutType.GRID : PelladexConstants.LayoutType.LIST;

                int changeLayoutDrawableId = (mLayoutType == PelladexConstants.LayoutType.LIST) ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
                int changeLayoutTitleId = (mLayoutType == PelladexConstants.LayoutType.LIST) ? R.string.action_change_layout_grid : R.string.action_change_layout_list;

                // Update UI
                item.setIcon(changeLayoutDrawableId);
                item.setTitle(changeLayoutTitleId);
                setMenuItemIconColor(item);
                updateNodesLayout(mLayoutType);

                // Save setting
                mApplication.getSettings().setLayoutType(mLayoutType);

                handled = true;
                break;
            }
            default:
            {
                // Other items, such as the up button enabled in onCreate, are left to the
                // superclass.
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    public void onDirectoryChanged(long nodeId)
    {
        // Pushed before the transaction so that the path and the back stack entry added below each
        // grow by one, matching the two pops in onBackPressed.
        mPathNodeIds.push(nodeId);

        // Replace fragment
        Bundle arguments = new Bundle();
        arguments.putLong(PickerFragment.BUNDLE_KEY_NODE_ID, nodeId);
        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();

        executeNodeFetch(nodeId);

        // Check illegal state
        for (long id : mNodeIds)
        {
            if (id == nodeId)
            {
                mInIllegalNode = true;
                break;
            }
        }
        updateFabState();
    }

    /**
     * Asks NodeFetchService to load the children of the given node with thumbnails, then starts a
     * general sync through NodeSyncService.
     */
    private void executeNodeFetch(long nodeId)
    {
        // Start node fetch and sync services
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        fetchIntent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        fetchIntent.putExtra(NodeFetchService.EXTRA_CREATE_THUMBNAILS, true);
        startService(fetchIntent);

        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction(NodeSyncService.ACTION_SYNC);
        startService(syncIntent);
    }

    private void setFabBgColor(final FloatingActionButton fab, boolean status)
    {
        int colorEnabled = mBrandingHelper.getAccentColor();
        int colorDisabled = ContextCompat.getColor(this, R.color.fab_bg_color_disabled);
        // Enabled uses the branding accent color and disabled uses a fixed grey resource, so the
        // FAB's look follows its enabled state.
        UiUtils.setFabBgColor(fab, status ? colorEnabled : colorDisabled);
    }

    private void setMenuIconColor(Menu menu)
    {
        int toolBarIconTextColor = ContextCompat.getColor(this, R.color.action_bar_dark_text_color);
        UiUtils.setToolbarMenuIconColor(menu, toolBarIconTextColor);
    }

    private void setMenuItemIconColor(MenuItem item)
    {
        int toolBarIconTextColor = ContextCompat.getColor(this, R.color.action_bar_dark_text_color);
        UiUtils.setToolbarMenuItemIconColor(item, toolBarIconTextColor);
    }

    private void updateNodesLayout(PelladexConstants.LayoutType layoutType)
    {
        for (PickerFragment callback : mPickerFragments)
        {
            callback.onLayoutChange(layoutType);
        }
    }
}
