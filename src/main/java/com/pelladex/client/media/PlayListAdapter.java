/*
 * Lists playlist items, marks the item whose node id equals playedNode with a play icon, and sends
 * a play request to PlayerService when any other row is tapped. getView binds rows through
 * ViewHolders, and each newly inflated row's holder is kept in holders. setPlayedNode walks those
 * holders to move the icon. The selected flag allows only one play request until the played node
 * is bound or matched again.
 */
package com.pelladex.client.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.R;

import java.util.ArrayList;

/**
 * Adapter for list of media
 * 
 */
class PlayListAdapter extends ArrayAdapter<PlayListItem> {

	private long playedNode;

	/**
	 * Grows by one holder per inflated row; recycled rows reuse their tagged holder.
	 */
	private ArrayList<ViewHolder> holders;

	private Context mContext;
	/**
	 * Holder now showing the play icon, so setPlayedNode can clear it.
	 */
	private ViewHolder checkedHolder;

	/**
	 * True after a play request is sent; reset when the played node's row is bound or matched.
	 */
	private boolean selected = false;
	
	/**
	 * Create an instance
	 * @param resource The ID for the layout to display the items
	 * @param playList The items
	 * @param playedNode The node id that should be marked
	 */
	PlayListAdapter(Context context, int resource, ArrayList<PlayListItem> playList, long playedNode) {
		super(context, resource, playList);
		this.playedNode = playedNode;
		mContext = context;
		Log.d("PlayListAdapter", "played Node " +playedNode);
		holders=new ArrayList<PlayListAdapter.ViewHolder>();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_player, null);
			holder.nameView = (TextView) v.findViewById(R.id.view_name);
			holder.playView = (ImageView) v.findViewById(R.id.image_playing);
			v.setTag(holder);
			
			holders.add(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final PlayListItem item = getItem(position);
		if (item.getNodeId() == playedNode) {
			selected=false;
			holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
			checkedHolder = holder;
		} else {
			// Resource 0 clears the icon a recycled row may still carry.
			holder.playView.setImageResource(0);
		}
		holder.nameView.setText(item.getName());
		holder.nodeId=item.getNodeId();

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// playedNode is read at click time, so a tap on the row that became the playing
				// one later is ignored.
				if (item.getNodeId() != playedNode) {
					itemSelected(item);
				}
			}
		});
		return v;
	}

	private void itemSelected(PlayListItem item) {
		if (!selected) {
			selected=true;
			Intent i = new Intent(getContext(), PlayerService.class);
			i.setAction(PlayerService.ACTION_PLAY);
			i.putExtra(PlayerService.EXTRA_NODE_ID, item.getNodeId());
			mContext.startService(i);
			Log.d("PlayListAdapter", "selected " + item.getName() + ", node " + item.getNodeId());
		}
	}


	private static class ViewHolder {
		TextView nameView;
		ImageView playView;
		long nodeId;
	}


	void setPlayedNode(long node) {
		if (playedNode != node) {
			playedNode = node;

			for (int i=0;i<holders.size();i++) {
				ViewHolder h = holders.get(i);
				// For node 7, the first holder with nodeId 7 gets the icon and the old one is
				// cleared; with no match only playedNode changes.
				if (h.nodeId==node) {
					h.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
					if (checkedHolder!=null) {
						checkedHolder.playView.setImageResource(0);
					}
					checkedHolder = h;
					selected=false;
					Log.d("PlayListAdapter", "set played node "+ node);
					break;
				}
			}
			
			// Rebinding makes getView redraw visible rows against the new playedNode.
			notifyDataSetChanged();
		}
	}

}
