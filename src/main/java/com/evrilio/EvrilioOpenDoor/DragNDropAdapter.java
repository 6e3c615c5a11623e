/*
 * Serves a list of strings to a ListView and applies the remove and drop callbacks directly to
 * that same list object. As a result, getCount, getItem and getView read the new order on their
 * next call, and the caller's list holds it too.
 */
package com.evrilio.EvrilioOpenDoor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of the door list that is reordered by dragging: it works on the caller's own list, so
 * the moves and removals stand in it.
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	private final int[] mIds;
	private final int[] mLayouts;
	private final LayoutInflater mInflater;
	private final ArrayList<String> mContent;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content) {
		mInflater = LayoutInflater.from(context);
		mLayouts = itemLayouts;
		mIds = itemIDs;
		mContent = content;
	}

	public int getCount() {
		return mContent.size();
	}

	public String getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		// The id is the current position, so a row's id changes whenever a row above it is moved
		// or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only the first entry of each array is used. A recycled row is reused as it is, so
			// every row must share that one layout.
			convertView = mInflater.inflate(mLayouts[0], parent, false);
		}
		((TextView) convertView.findViewById(mIds[0])).setText(mContent.get(position));
		return convertView;
	}

	public void onRemove(int which) {
		mContent.remove(which);
	}

	public void onDrop(int from, int to) {
		// Removes the item, then inserts it, so to counts in the shortened list. For example,
		// moving 0 to 2 in [A,B,C] removes A to give [B,C], then inserts it at 2 to give [B,C,A].
		mContent.add(to, mContent.remove(from));
	}
}
