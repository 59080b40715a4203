/*
 * Reuses the node list binding for a picker. It hides the more action and inflates a picker row
 * whose holder adds an overlay container. After the parent has bound the row's icons, name and
 * details, it sets the overlay's opacity from the node type.
 */
package com.pelladex.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.ObjectUtils;

public class PickerListAdapter extends NodesListAdapter {

    public PickerListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        // Must follow super, because the parent constructor sets the flag to true; the inherited
        // getView then keeps the more icon INVISIBLE.
        mIsMoreActionAvailable = false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.list_item_picker, parent, false);

        // Must be the picker holder, since bindView casts the tag to it; the parent's bindView
        // also accepts it because it extends the parent holder.
        ViewHolder holder = new PickerListAdapter.ViewHolder();
        holder.typeIcon = (ImageView) row.findViewById(R.id.icon_type);
        holder.typeImage = (ImageView) row.findViewById(R.id.image_type);
        holder.nameView = (TextView) row.findViewById(R.id.view_name);
        holder.downloadStatusIcon = (ImageView) row.findViewById(R.id.icon_download_status);
        holder.favoriteIcon = (ImageView) row.findViewById(R.id.icon_favorite);
        holder.uploadShareIcon = (ImageView) row.findViewById(R.id.icon_upload_share);
        holder.downloadShareIcon = (ImageView) row.findViewById(R.id.icon_download_share);
        holder.informationView = (TextView) row.findViewById(R.id.view_information);
        holder.moreIcon = (ImageView) row.findViewById(R.id.icon_more);
        holder.overlayView = (FrameLayout) row.findViewById(R.id.container_overlay);

        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent binds all shared views first; only the overlay is handled here.
        super.bindView(view, context, cursor);

        PickerListAdapter.ViewHolder holder = (PickerListAdapter.ViewHolder) view.getTag();
        final String type = cursor.getString(1);

        // The overlay is drawn at 80% opacity over file rows and fully transparent over every
        // other type.
        if (ObjectUtils.equals(type, PelladexConstants.NodeTypes.FILE)) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0.0f);
        }
    }

    private static class ViewHolder extends NodesListAdapter.ViewHolder {

        FrameLayout overlayView;
    }
}
