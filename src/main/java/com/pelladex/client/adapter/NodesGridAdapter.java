/*
 * Binds rows of a node cursor to grid tiles. newView inflates a tile once and caches its child
 * views in a ViewHolder tag. bindView reads the row by column index and passes each value to an
 * overridable update method. The type area shows either a fetched thumbnail or a tinted icon
 * chosen from the node type and extension. The more icon's visibility follows a flag, and a tap on
 * it reports the row's node id to the listener, if one is set.
 */
package com.pelladex.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.BrandingUtils;

import java.util.Arrays;

public class NodesGridAdapter extends CursorAdapter implements ActionCursorAdapter {

    /**
     * Protected so subclasses can replace the default set in the constructor; bindView and getView
     * read it to show or hide the more icon.
     */
    protected boolean mIsMoreActionAvailable;

    private int mColumnCount;
    /**
     * Created once per adapter and used only for rows whose thumbnail status says a thumbnail
     * exists.
     */
    private final ThumbnailFetcher mThumbnailFetcher;
    /**
     * May stay null; the click handler checks it at click time, so it can be set after rows are
     * bound.
     */
    private OnActionClickedListener mOnActionClickedListener;

    public NodesGridAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        mThumbnailFetcher = new ThumbnailFetcher(context);
        mIsMoreActionAvailable = true;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    @Override
    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mOnActionClickedListener = listener;
    }

    public void setMoreActionAvailable(boolean moreActionAvailable) {
        this.mIsMoreActionAvailable = moreActionAvailable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View tile = inflater.inflate(R.layout.grid_item_node, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.typeIcon = (ImageView) tile.findViewById(R.id.icon_type);
        holder.typeImage = (ImageView) tile.findViewById(R.id.image_type);
        holder.nameView = (TextView) tile.findViewById(R.id.view_name);
        holder.moreIcon = (ImageView) tile.findViewById(R.id.icon_more);

        // bindView casts this tag back to ViewHolder, so each tile made here must carry one; the
        // child views are then found once per tile, not once per bind.
        tile.setTag(holder);
        return tile;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Columns are read by fixed index, so the cursor's projection must keep id at 0, type at
        // 1, name at 2, extension at 3, the encryption flag at 19 and the thumbnail status at 22.
        final long id = cursor.getLong(0);
        final String type = cursor.getString(1);
        String name = cursor.getString(2);
        final String extension = cursor.getString(3);
        // A null extension leaves the name unchanged; otherwise it is appended, so name "report"
        // with extension "pdf" shows "report.pdf".
        if (extension != null) {
            name = name + '.' + extension;
        }
        final boolean isEncrypted = cursor.getInt(19) > 0;
        final int thumb = cursor.getInt(22);

        updateTypeView(holder.typeIcon, holder.typeImage, id, type, extension, isEncrypted, thumb);
        updateNameView(holder.nameView, name);
        updateMoreView(holder.moreIcon, mIsMoreActionAvailable);

        // Each bind sets a new listener, so a recycled tile reports the id of the row it now
        // shows, not the row it was created for.
        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionClickedListener != null) {
                    mOnActionClickedListener.onAction(id);
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) tile.getTag();

        updateMoreView(holder.moreIcon, mIsMoreActionAvailable);

        return tile;
    }

    protected void updateTypeView(ImageView typeIcon, ImageView typeImage, long id, String type,
            String extension, boolean isEncrypted, int thumb) {

        int iconDrawableId;
        int iconColorId;

        // A switch on a String throws NullPointerException when type is null, so every row needs a
        // type; unknown types get the error icon.
        switch (type) {
            case PelladexConstants.NodeTypes.ROOM:
                if (isEncrypted) {
                    iconDrawableId = R.drawable.ic_room_lock_black_24px;
                } else {
                    iconDrawableId = R.drawable.ic_room_black_24dp;
                }
                iconColorId = R.color.icon_color_primary;
                break;
            case PelladexConstants.NodeTypes.FOLDER:
                iconDrawableId = R.drawable.ic_folder_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
            case PelladexConstants.NodeTypes.FILE:
                iconDrawableId = BrandingUtils.getFileDrawableId(extension);
                iconColorId = BrandingUtils.getFileColorId(extension);
                break;
            default:
                iconDrawableId = R.drawable.ic_error_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
        }

        // Thumbnail status: 1 = thumbnail available, -1 = thumbnail could not be created
        if (thumb == PelladexConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            // A thumbnail takes precedence over the type icon for any node type; the icon view is
            // hidden so only the fetched image shows.
            typeIcon.setVisibility(View.GONE);
            typeImage.setVisibility(View.VISIBLE);
            mThumbnailFetcher.fetchThumbnail(typeImage, id);
        } else if (thumb == PelladexConstants.ThumbnailStatus.CORRUPTED_IMAGE
                && Arrays.asList(PelladexConstants.SupportedFileExtensions.IMAGE)
                        .contains(extension)) {
            // Taken only for a failed thumbnail whose extension is in the image list; a null
            // extension never matches, so such rows get the plain type icon below.
            typeImage.setVisibility(View.GONE);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.ic_photo_corrupt_black_24dp);
            typeIcon.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
        } else {
            // All other cases, such as status -1 with an extension outside the image list, show
            // the icon from the switch.
            typeImage.setVisibility(View.GONE);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(iconDrawableId);
            typeIcon.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
        }
    }

    protected void updateNameView(TextView nameView, String name) {
        nameView.setText(name);
    }

    protected void updateMoreView(ImageView moreIcon, boolean moreActionAvailable) {
        // INVISIBLE rather than GONE keeps the icon's space, so the tile layout does not shift
        // when the action is turned off.
        moreIcon.setVisibility(moreActionAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    protected static class ViewHolder {

        ImageView typeIcon;
        ImageView typeImage;
        TextView nameView;
        ImageView moreIcon;
    }
}
