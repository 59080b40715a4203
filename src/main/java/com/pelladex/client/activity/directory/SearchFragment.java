/*
 * Searches nodes by name under one folder and all its subfolders, and shows the results in the
 * inherited directory list. The search field is an EditText created once per fragment instance and
 * placed into the activity's shared toolbar slot on each start. Each text change stores the string
 * and restarts the loader, and onCreateLoader turns it into a LIKE filter on parent path, name
 * and, when present, extension. mInitialized and the field state are saved so the keyboard opens
 * only on the first start and the typed text survives recreation.
 */
package com.pelladex.client.activity.directory;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.DbUtils;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.UiUtils;

public class SearchFragment extends DirectoryFragment implements TextWatcher, TextView.OnEditorActionListener
{
    public static final String BUNDLE_KEY_SEARCH_NODE_ID = "node_id";

    private static final String STATE_SEARCH_STRING = "search_string";
    private static final String STATE_INITIALIZED = "initialized";
    private static final String STATE_EDIT_TEXT = "edit_text";

    private static final int LOADER_SEARCH_ITEMS = 1;

    // Store search path
    private String mSearchPath;

    // UI
    private EditText mEditText;

    // Main states
    private String mSearchString = "";
    /**
     * Saved in the instance state so the keyboard is shown on the first start only, not again
     * after a rotation.
     */
    private boolean mInitialized = false;

    public SearchFragment()
    {
        // Required empty public constructor
    }

    @Override
    protected void onCreateInternally()
    {
        // Get search path
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            long searchNodeId = arguments.getLong(BUNDLE_KEY_SEARCH_NODE_ID);
            // Without arguments mSearchPath stays null.
            mSearchPath = getSearchPath(searchNodeId);
        }

        // Disable copy & move
        mEnableCopyMove = false;
    }

    @Override
    protected void onCreateInternally(Bundle savedInstanceState)
    {
        // Restore saved state
        if (savedInstanceState != null)
        {
            mSearchString = savedInstanceState.getString(STATE_SEARCH_STRING);
            mInitialized = savedInstanceState.getBoolean(STATE_INITIALIZED);
        }
    }

    @Override
    protected void onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create search edit text
        if (mEditText == null)
        {
            mEditText = createSearchEditText();
            mEditText.addTextChangedListener(this);
            mEditText.setOnEditorActionListener(this);
            setEditTextBgColor();
        }

        // Restore saved state
        if (savedInstanceState != null)
        {
            // Restores the field's own state, such as its text, from the parcel written by
            // onSaveInstanceStateInternally.
            mEditText.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_EDIT_TEXT));
        }
    }

    private EditText createSearchEditText()
    {
        EditText editText = new EditText(getContext());
        editText.setId(ViewCompat.generateViewId());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editText.setBackground(null);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        editText.setHint(R.string.hint_search);
        editText.setImeActionLabel(getResources().getString(R.string.action_search), EditorInfo.IME_ACTION_SEARCH);

        return editText;
    }

    @Override
    protected void onStartInternally()
    {
        // Set tool bar
        Toolbar toolBar = mActivity.getToolbar();
        FrameLayout toolbarContent = (FrameLayout) toolBar.findViewById(R.id.toolbar_content);
        // The slot is shared with other fragments, and the kept EditText may still be attached
        // from an earlier start; addView throws if the child already has a parent, so the slot is
        // cleared first.
        toolbarContent.removeAllViews();
        toolbarContent.addView(mEditText);
        toolbarContent.setVisibility(View.VISIBLE);
        mEditText.requestFocus();

        // Show keyboard on first start
        if (!mInitialized)
        {
            mActivity.showKeyboard(mEditText);
            mInitialized = true;
        }

        // The loader reads mSearchString, which may have been restored from saved state, so a
        // restarted fragment shows the same results.
        getLoaderManager().initLoader(LOADER_SEARCH_ITEMS, null, this);
    }

    @Override
    protected void onSaveInstanceStateInternally(Bundle outState)
    {
        // Save current search string, init and edit text
        outState.putString(STATE_SEARCH_STRING, mSearchString);
        outState.putBoolean(STATE_INITIALIZED, mInitialized);
        outState.putParcelable(STATE_EDIT_TEXT, mEditText.onSaveInstanceState());
    }

    @Override
    protected void onStopInternally()
    {
        getLoaderManager().destroyLoader(LOADER_SEARCH_ITEMS);
    }

    @Override
    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_search_action, menu);
    }

    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item)
    {
        // Not handled: Use inherited methods
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Set new search string
        mSearchString = (s != null) ? s.toString() : "";

        // Restart search loader
        getLoaderManager().restartLoader(LOADER_SEARCH_ITEMS, null, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Hide keyboard on search request
        boolean searchAction = (actionId == EditorInfo.IME_ACTION_SEARCH);
        if (searchAction)
        {
            mActivity.hideKeyboard();
        }

        // Returning true consumes only the search action; other editor actions keep their default
        // handling.
        return searchAction;
    }

    @Override
    protected void onNodeClicked(long parentNodeId, long nodeId, String nodeType, String name, String extension)
    {
        // Hide keyboard on opening any kind of node
        mActivity.hideKeyboard();

        super.onNodeClicked(parentNodeId, nodeId, nodeType, name, extension);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader;
        switch (id)
        {
            case LOADER_SEARCH_ITEMS:
            {
                // Create search loader
                if (!mSearchString.isEmpty() && !mSearchString.equals("."))
                {
                    // Split name and extension and add wildcards
                    String searchName = getSearchName(mSearchString);
                    String searchExtension = getSearchExtension(mSearchString);

                    // Create filter and filter arguments
                    StringBuilder filterBuilder = new StringBuilder();
                    // The ESCAPE clause makes a backslash in an argument mark the next character
                    // as literal; the patterns passed in use it that way, and their added '%'
                    // signs stay wildcards.
                    filterBuilder.append("parent_path").append(" LIKE ? ESCAPE '\\'");
                    filterBuilder.append(" AND ");
                    filterBuilder.append("name").append(" LIKE ? ESCAPE '\\'");
                    // The extension clause and its argument are added together, so the number of
                    // '?' placeholders always matches filterArguments.
                    if (searchExtension != null)
                    {
                        filterBuilder.append(" AND ");
                        filterBuilder.append("extension").append(" LIKE ? ESCAPE '\\'");
                    }
                    filterBuilder.append(createFileTypeFilterString());

                    String filter = filterBuilder.toString();

                    String[] filterArguments;
                    if (searchExtension != null)
                    {
                        filterArguments = new String[]{mSearchPath, searchName, searchExtension};
                    }
                    else
                    {
                        filterArguments = new String[]{mSearchPath, searchName};
                    }

                    // Create sort order
                    StringBuilder sortOrderBuilder = new StringBuilder();
                    // Type descending comes first, so nodes of the same type stay grouped before
                    // the user's sort order applies.
                    sortOrderBuilder.append("type").append(" DESC, ");
                    sortOrderBuilder.append(createSortOrderString());

                    String sortOrder = sortOrderBuilder.toString();

                    // Create loader
                    loader = new CursorLoader(getActivity(), PelladexProviderContract.Nodes.CONTENT_URI, PelladexProviderContract.Nodes.PROJECTION_ALL, filter, filterArguments, sortOrder);

                }
                else
                {
                    loader = new CursorLoader(getActivity(), Uri.EMPTY, null, null, null, null);
                }
                break;
            }
            default:
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == LOADER_SEARCH_ITEMS)
        {
            // Swap and select cursor
            swapCursor(data);
            restoreScrollPosition();
            restoreSelection();

            // Set visibility
            boolean isSearchEmpty = (data == null || data.getCount() < 1);
            if (isSearchEmpty)
            {
                mInfoContainer.setVisibility(View.VISIBLE);
                mInfoIcon.setImageResource(R.drawable.ic_search_black_24dp);
                mInfoTextView.setText(getResources().getString(R.string.search_empty));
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
        if (loader.getId() == LOADER_SEARCH_ITEMS)
        {
            saveSelection();
            swapCursor();
        }
    }

    @Override
    public void setViewColors()
    {
        setEditTextBgColor();
    }

    private void setEditTextBgColor()
    {
        int textColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarEditTextTextColor(mEditText, textColor);
    }

    private String getSearchPath(long searchNodeId)
    {
        // Fallback when the node is not found or the cursor is null: the pattern becomes "/%",
        // which covers every path under the root.
        String searchPath = "/";

        // Get path of the given search node id
        Cursor cursor = getActivity().getContentResolver().query(PelladexProviderContract.Nodes.buildUri(searchNodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext())
        {
            // Column 8 holds the parent path, column 2 the name
            searchPath = DbUtils.escapeString(cursor.getString(8)
                    + cursor.getString(2) + "/");
        }

        // Close cursor
        if (cursor != null)
        {
            cursor.close();
        }

        // The '%' is added after escaping so it stays a wildcard; "/docs/work/%" matches that
        // folder and any depth below it.
        return searchPath + "%";
    }

    private String getSearchName(String searchString)
    {
        // Escape and replace wildcard character
        String preparedString = DbUtils.escapeString(searchString).replace('*', '%');

        // Split string
        String[] nameAndExtension = FileUtils.getNameAndExtension(preparedString);
        String name = nameAndExtension[0];

        // Add wildcards
        name += '%';

        return name;
    }

    private String getSearchExtension(String searchString)
    {
        // Escape and replace wildcard character
        String preparedString = DbUtils.escapeString(searchString).replace('*', '%');

        // Split string
        String[] nameAndExtension = FileUtils.getNameAndExtension(preparedString);
        String extension = nameAndExtension[1];

        // Add wildcards
        if (extension != null)
        {
            extension += '%';
        }

        return extension;
    }
}
