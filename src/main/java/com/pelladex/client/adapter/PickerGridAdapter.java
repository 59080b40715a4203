/*
 * Reuses the node grid binding for a picker. It hides the more action, inflates a picker tile with
 * an extra overlay container, and after the parent has bound a tile it sets that overlay's opacity
 * from the node type.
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

public class PickerGridAdapter extends NodesGridAdapter {

    public PickerGridAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        // Must follow super, because the parent constructor sets the flag to true.
        mIsMoreActionAvailable = false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View tile = inflater.inflate(R.layout.grid_item_picker, parent, false);

        // Must be the picker holder, since bindView casts the tag to it; the parent's bindView
        // also accepts it because it extends the parent holder.
        ViewHolder holder = new PickerGridAdapter.ViewHolder();
        holder.typeIcon = (ImageView) tile.findViewById(R.id.icon_type);
        holder.typeImage = (ImageView) tile.findViewById(R.id.image_type);
        holder.nameView = (TextView) tile.findViewById(R.id.view_name);
        holder.moreIcon = (ImageView) tile.findViewById(R.id.icon_more);
        holder.overlayView = (FrameLayout) tile.findViewById(R.id.container_overlay);

        tile.setTag(holder);
        return tile;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent binds all shared views first; only the overlay is handled here.
        super.bindView(view, context, cursor);

        PickerGridAdapter.ViewHolder holder = (PickerGridAdapter.ViewHolder) view.getTag();
        String type = cursor.getString(1);

        // The overlay is drawn at 80% opacity over file tiles and fully transparent over every
        // other type.
        if (ObjectUtils.equals(type, PelladexConstants.NodeTypes.FILE)) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0.0f);
        }
    }

    protected static class ViewHolder extends NodesGridAdapter.ViewHolder {

        FrameLayout overlayView;
    }
}
