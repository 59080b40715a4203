/*
 * Binds rows of a node cursor to list rows that show more detail than the grid tiles. newView
 * caches every child view in a ViewHolder tag. bindView reads the row by column index, parses the
 * stored dates and passes each value to an overridable update method. These methods set the type
 * icon or thumbnail, the name, a download status icon, favourite and share markers, a size and
 * change date line, and the more icon. A tap on the more icon reports the row's node id to the
 * listener, if one is set.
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
import com.pelladex.client.util.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NodesListAdapter extends CursorAdapter implements ActionCursorAdapter {

    /**
     * Protected so subclasses can replace the default set in the constructor; bindView and getView
     * read it to show or hide the more icon.
     */
    protected boolean mIsMoreActionAvailable;

    private final ThumbnailFetcher mThumbnailFetcher;
    /**
     * Reads database date strings as UTC; shared across all binds instead of created per row.
     */
    private final SimpleDateFormat mDatePars;
    /**
     * Formats parsed dates in the device's default time zone, so a stored UTC time is shown as
     * local time.
     */
    private final SimpleDateFormat mDateForm;
    /**
     * May stay null; the click handler checks it at click time, so it can be set after rows are
     * bound.
     */
    private OnActionClickedListener mOnActionClickedListener;

    public NodesListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        mThumbnailFetcher = new ThumbnailFetcher(context);
        mDatePars = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_DB, Locale.getDefault());
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateForm = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_VIEW_LONG, Locale.getDefault());
        mDateForm.setTimeZone(TimeZone.getDefault());
        mIsMoreActionAvailable = true;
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
        View row = inflater.inflate(R.layout.list_item_node, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.typeIcon = (ImageView) row.findViewById(R.id.icon_type);
        holder.typeImage = (ImageView) row.findViewById(R.id.image_type);
        holder.nameView = (TextView) row.findViewById(R.id.view_name);
        holder.downloadStatusIcon = (ImageView) row.findViewById(R.id.icon_download_status);
        holder.favoriteIcon = (ImageView) row.findViewById(R.id.icon_favorite);
        holder.uploadShareIcon = (ImageView) row.findViewById(R.id.icon_upload_share);
        holder.downloadShareIcon = (ImageView) row.findViewById(R.id.icon_download_share);
        holder.informationView = (TextView) row.findViewById(R.id.view_information);
        holder.moreIcon = (ImageView) row.findViewById(R.id.icon_more);

        // bindView casts this tag back to ViewHolder, so each row made here must carry one; the
        // child views are then found once per row, not once per bind.
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Columns are read by fixed index, so the projection must keep id at 0, type at 1, name at
        // 2, extension at 3, size at 4, the creation date at 11, the change date at 13, the share
        // counts at 17 and 18, the encryption and favourite flags at 19 and 20, the download state
        // at 21 and the thumbnail status at 22.
        final long id = cursor.getLong(0);
        final String type = cursor.getString(1);
        String name = cursor.getString(2);
        final String extension = cursor.getString(3);
        // A null extension leaves the name unchanged; otherwise name "report" with extension "pdf"
        // shows "report.pdf".
        if (extension != null) {
            name = name + '.' + extension;
        }
        final long size = cursor.getLong(4);
        final int downloadState = cursor.getInt(21);
        final int countUploadShares = cursor.getInt(17);
        final int countDownloadShares = cursor.getInt(18);
        // For both flags, any positive value counts as set; 0 or a negative value does not.
        final boolean isEncrypted = cursor.getInt(19) > 0;
        final boolean isFavorite = cursor.getInt(20) > 0;
        final int thumb = cursor.getInt(22);

        Date dateCreated = null;
        Date dateChanged = null;
        // Each date is parsed on its own. One that fails to parse stays null.
        try {
            dateCreated = mDatePars.parse(cursor.getString(11));
        } catch (ParseException e) {
            // Do nothing
        }
        try {
            dateChanged = mDatePars.parse(cursor.getString(13));
        } catch (ParseException e) {
            // Do nothing
        }

        updateTypeView(holder.typeIcon, holder.typeImage, id, type, extension, isEncrypted, thumb);
        updateNameView(holder.nameView, name);
        updateDownloadStateView(holder.downloadStatusIcon, downloadState);
        updateFavoriteView(holder.favoriteIcon, isFavorite);
        updateUploadShareView(holder.uploadShareIcon, countUploadShares);
        updateDownloadShareView(holder.downloadShareIcon, countDownloadShares);
        updateInformationView(holder.informationView, size, dateCreated, dateChanged);
        updateMoreView(holder.moreIcon, mIsMoreActionAvailable);

        // Each bind sets a new listener, so a recycled row reports the id of the row it now shows.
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
        View row = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) row.getTag();

        updateMoreView(holder.moreIcon, mIsMoreActionAvailable);

        return row;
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
            typeIcon.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
            typeIcon.setImageResource(iconDrawableId);
        }
    }

    protected void updateNameView(TextView nameView, String name) {
        nameView.setText(name);
    }

    protected void updateDownloadStateView(ImageView downloadStateIcon, int downloadState) {
        // The three states before completion share the running icon and FINISHED gets the complete
        // icon; any other value hides the icon with GONE, so the row leaves no gap for it.
        switch (downloadState) {
            case PelladexConstants.DownloadStatus.CREATED:
            case PelladexConstants.DownloadStatus.STARTED:
            case PelladexConstants.DownloadStatus.RUNNING:
                downloadStateIcon.setImageResource(R.drawable.ic_download_running_black_24dp);
                downloadStateIcon.setVisibility(View.VISIBLE);
                break;
            case PelladexConstants.DownloadStatus.FINISHED:
                downloadStateIcon.setImageResource(R.drawable.ic_download_complete_black_24dp);
                downloadStateIcon.setVisibility(View.VISIBLE);
                break;
            default:
                downloadStateIcon.setVisibility(View.GONE);
                break;
        }
    }

    protected void updateFavoriteView(ImageView favoriteIcon, boolean isFavorite) {
        // GONE removes the marker from the layout, so the markers that remain sit next to each
        // other.
        favoriteIcon.setVisibility((isFavorite) ? View.VISIBLE : View.GONE);
    }

    protected void updateUploadShareView(ImageView uploadShareIcon, int countUploadShares) {
        // Only the count's sign matters: 1 and 25 both show the icon, while 0 or a negative count
        // hides it.
        uploadShareIcon.setVisibility((countUploadShares > 0) ? View.VISIBLE : View.GONE);
    }

    protected void updateDownloadShareView(ImageView downloadShareIcon, int countDownloadShares) {
        downloadShareIcon.setVisibility((countDownloadShares > 0) ? View.VISIBLE : View.GONE);
    }

    protected void updateInformationView(TextView informationView, long size, Date dateCreated,
            Date dateChanged) {
        // The size text is built by FormatUtils from the raw byte count in column 4.
        String sizeValue = FormatUtils.createReadableByteCountString(size);

        String changedValue;
        // A change date that failed to parse in bindView is null here, so the row shows the
        // unknown-date text instead.
        if (dateChanged != null) {
            String date = mDateForm.format(dateChanged);
            changedValue = mContext.getResources().getString(R.string.item_changed_at) + " " + date;
        } else {
            changedValue = mContext.getResources().getString(R.string.item_changed_at_unknown);
        }

        // The result is "size - label date", or "size - unknown label" when no change date was
        // parsed.
        informationView.setText(String.format("%s - %s", sizeValue, changedValue));
    }

    protected void updateMoreView(ImageView moreIcon, boolean moreActionAvailable) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // the action is turned off.
        moreIcon.setVisibility(moreActionAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    protected static class ViewHolder {

        ImageView typeIcon;
        ImageView typeImage;
        TextView nameView;
        ImageView downloadStatusIcon;
        ImageView favoriteIcon;
        ImageView uploadShareIcon;
        ImageView downloadShareIcon;
        TextView informationView;
        ImageView moreIcon;
    }
}
