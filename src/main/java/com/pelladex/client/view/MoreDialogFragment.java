/*
 * Shows a bottom sheet of actions for one node, built from values that newInstance packs into the
 * fragment arguments. onCreateView unpacks them, binds the hosting activity as the
 * MoreDialogListener, fills the header with the type icon and full name, and routes every action
 * row to onClick. onClick turns a tap into a listener call carrying the stored node id. It closes
 * the sheet for every action except the favorite toggle, which leaves the sheet open so the switch
 * stays visible. updateInfo lets the host redraw the header and switch later, so it only works
 * after onCreateView has bound the views.
 */
package com.pelladex.client.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.BrandingUtils;

public class MoreDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Argument keys that newInstance writes and onCreateView reads back, so both sides must use
     * these same constants.
     */
    public static final String BUNDLE_KEY_NODE_ID = "node_id";
    public static final String BUNDLE_KEY_TYPE = "type";
    public static final String BUNDLE_KEY_NAME = "name";
    public static final String BUNDLE_KEY_EXTENSION = "extension";
    public static final String BUNDLE_KEY_IS_ENCRYPTED = "is_encrypted";
    public static final String BUNDLE_KEY_IS_FAVORITE = "is_favorite";

    public interface MoreDialogListener {
        void onNodeEdit(long nodeId);
        void onNodeShare(long nodeId);
        void onNodeCopy(long nodeId);
        void onNodeMove(long nodeId);
        void onNodeDelete(long nodeId);
        void onNodeShowInfo(long nodeId);
        void onNodeMarkFavorite(long nodeId, boolean mark);
    }

    private ImageView mTypeIcon;
    private TextView mNameView;
    private ImageView mInfoIcon;
    private Switch mFavoriteSwitch;

    /**
     * Hosting activity, cast in onCreateView; onClick forwards every action here.
     */
    private MoreDialogListener mListener;

    /**
     * Id of the node the sheet acts on, read once from the arguments and passed to each listener
     * callback.
     */
    private long mNodeId;

    /**
     * Extension may be null, in which case the header shows the bare name. isEncrypted only
     * changes the icon of a room, and isFavorite sets the starting state of the switch.
     */
    public static MoreDialogFragment newInstance(long nodeId, String type, String name, String extension, boolean isEncrypted, boolean isFavorite) {

        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_NODE_ID, nodeId);
        args.putString(BUNDLE_KEY_TYPE, type);
        args.putString(BUNDLE_KEY_NAME, name);
        args.putString(BUNDLE_KEY_EXTENSION, extension);
        args.putBoolean(BUNDLE_KEY_IS_ENCRYPTED, isEncrypted);
        args.putBoolean(BUNDLE_KEY_IS_FAVORITE, isFavorite);

        MoreDialogFragment fragment = new MoreDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Read args
        Bundle args = getArguments();

        // Without arguments there is no node to act on, so the sheet fails at once instead of
        // showing empty data.
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        String type = args.getString(BUNDLE_KEY_TYPE);
        String name = args.getString(BUNDLE_KEY_NAME);
        String extension = args.getString((BUNDLE_KEY_EXTENSION));
        boolean isEncrypted = args.getBoolean(BUNDLE_KEY_IS_ENCRYPTED);
        boolean isFavorite = args.getBoolean(BUNDLE_KEY_IS_FAVORITE);

        // Connect listener
        try {
            // Only the activity is tried as listener; if it does not implement the interface, the
            // cast fails and is rethrown with a message naming the activity.
            mListener = (MoreDialogListener) getActivity();
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + MoreDialogListener.class.getName() + "!");
        }

        View view = inflater.inflate(R.layout.dialog_more, container);

        mTypeIcon = (ImageView) view.findViewById(R.id.icon_type);
        mNameView = (TextView) view.findViewById(R.id.view_name);
        mInfoIcon = (ImageView) view.findViewById(R.id.icon_show_info);
        mFavoriteSwitch = (Switch) view.findViewById(R.id.switch_favorite);

        // These four calls use the view fields bound just above, so they must come after the
        // findViewById lookups.
        initHeader();
        updateHeader(type, name, extension, isEncrypted);
        initActions(view, type);
        updateActions(isFavorite);

        return view;
    }

    private void initHeader() {
        mInfoIcon.setOnClickListener(this);
    }

    /**
     * Picks icon and tint from the node type: FILE asks BrandingUtils for the extension's drawable
     * and colour, ROOM uses the lock icon when isEncrypted is true, and any other type falls back
     * to the error icon in the primary colour.
     */
    private void updateHeader(String type, String name, String extension, boolean isEncrypted) {
        // Determine icon
        int iconDrawableId;
        int iconColorId;

        switch (type) {
            case PelladexConstants.NodeTypes.FILE:
                iconDrawableId = BrandingUtils.getFileDrawableId(extension);
                iconColorId = BrandingUtils.getFileColorId(extension);
                break;
            case PelladexConstants.NodeTypes.FOLDER:
                iconDrawableId = R.drawable.ic_folder_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
            case PelladexConstants.NodeTypes.ROOM:
                if (isEncrypted) {
                    iconDrawableId = R.drawable.ic_room_lock_black_24px;
                } else {
                    iconDrawableId = R.drawable.ic_room_black_24dp;
                }
                iconColorId = R.color.icon_color_primary;
                break;
            default:
                iconDrawableId = R.drawable.ic_error_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
        }

        // The colour id is resolved against the current context before tinting, so this needs the
        // fragment to be attached.
        mTypeIcon.setColorFilter(ContextCompat.getColor(getContext(), iconColorId));
        mTypeIcon.setImageResource(iconDrawableId);
        // Prepare name
        String nameWithExtension = extension != null ? name + "." + extension : name;

        // Name "report" with extension "pdf" becomes "report.pdf"; a null extension leaves the
        // name unchanged.
        mNameView.setText(nameWithExtension);
    }

    /**
     * The favorite row and the switch inside it both get this listener, so onClick sees two
     * different view ids for what the user sees as one control.
     */
    private void initActions(View view, String nodeType) {
        View rename = view.findViewById(R.id.container_edit);
        rename.setOnClickListener(this);
        View share = view.findViewById(R.id.container_share);
        share.setOnClickListener(this);
        View favorite = view.findViewById(R.id.container_favorite);
        favorite.setOnClickListener(this);
        mFavoriteSwitch.setOnClickListener(this);
        View copy = view.findViewById(R.id.container_copy);
        copy.setOnClickListener(this);
        View move = view.findViewById(R.id.container_move);
        move.setOnClickListener(this);
        View delete = view.findViewById(R.id.container_delete);
        delete.setOnClickListener(this);

        // Check for Room
        boolean isRoom = nodeType.equals(PelladexConstants.NodeTypes.ROOM);
        // Rooms offer no copy or move here, so those two rows are hidden; edit, share, favorite
        // and delete stay visible.
        if (isRoom) {
            copy.setVisibility(View.GONE);
            move.setVisibility(View.GONE);
        }
    }

    /**
     * setChecked only changes the view and does not go through onClick, so filling the sheet sends
     * no favorite callback.
     */
    private void updateActions(boolean isFavorite) {
        mFavoriteSwitch.setChecked(isFavorite);
    }

    @Override
    public void onClick(View v) {
        // Stays false for both favorite cases, so toggling a favorite keeps the sheet open; every
        // other listed action dismisses it after its callback.
        boolean closeDialog = false;

        switch (v.getId()) {
            case R.id.container_edit:
                mListener.onNodeEdit(mNodeId);
                closeDialog = true;
                break;
            case R.id.container_share:
                mListener.onNodeShare(mNodeId);
                closeDialog = true;
                break;
            case R.id.container_favorite: {
                // Inverse favorite state
                boolean isNodeMarked = !mFavoriteSwitch.isChecked();
                mFavoriteSwitch.setChecked(isNodeMarked);
                mListener.onNodeMarkFavorite(mNodeId, isNodeMarked);
                break;
            }
            case R.id.switch_favorite: {
                // Switch has already toggled itself
                boolean isNodeMarked = mFavoriteSwitch.isChecked();
                mListener.onNodeMarkFavorite(mNodeId, isNodeMarked);
                break;
            }
            case R.id.container_copy:
                mListener.onNodeCopy(mNodeId);
                closeDialog = true;
                break;
            case R.id.container_move:
                mListener.onNodeMove(mNodeId);
                closeDialog = true;
                break;
            case R.id.container_delete:
                mListener.onNodeDelete(mNodeId);
                closeDialog = true;
                break;
            case R.id.icon_show_info:
                mListener.onNodeShowInfo(mNodeId);
                closeDialog = true;
                break;
            // Clicks from any view not listed above are ignored and keep the sheet open.
            default:
                break;
        }

        if (closeDialog) {
            dismiss();
        }
    }

    /**
     * Redraws the header and switch in place, for example after a rename or favorite change. The
     * node id stays the one read from the arguments.
     */
    public void updateInfo(String type, String name, String extension, boolean isEncrypted, boolean isFavorite) {
        updateHeader(type, name, extension, isEncrypted);
        updateActions(isFavorite);
    }
}
