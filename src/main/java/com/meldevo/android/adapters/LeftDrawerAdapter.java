/*
 * Feeds the side drawer with the groups held by GroupsManager, followed by two fixed rows for
 * searching and adding a group. Counts and items are read from the manager on every call, so group
 * changes show after a notify. Group icons with web URLs load through the image loader, and all
 * other rows use local drawables.
 */
package com.meldevo.android.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.persistence.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LeftDrawerAdapter extends BaseAdapter {
	public final String TAG = this.getClass().getName();
	
	/**
	 * The singleton is captured once, when the adapter is built.
	 */
	private GroupsManager mGroupsManager = GroupsManager.getInstance();
	/**
	 * Images are cached in memory and on disc, and the launcher icon shows while loading, on
	 * failure and for empty URLs. The reset keeps a reused row from showing the previous group's
	 * icon.
	 */
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
															  .cacheOnDisc(true)
															  .cacheInMemory(true)
															  .resetViewBeforeLoading(true)
															  .showImageForEmptyUri(R.drawable.ic_launcher)
															  .showImageOnFail(R.drawable.ic_launcher)
															  .showStubImage(R.drawable.ic_launcher)
													          .build();
	
	@Override
	public int getCount() {
		// The two extra rows are the fixed actions, so 3 groups give 5 rows, with the actions at 3
		// and 4.
		return mGroupsManager.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		Object item;
		if (position < mGroupsManager.size()) {
			item = mGroupsManager.getGroupAt(position);
		} else {
			// The fixed rows get a new empty Group rather than null.
			item = new Group();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			holder = new Holder(parent);
			convertView = holder.content;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final int groupsManagerSize = mGroupsManager.size();
		if (position < groupsManagerSize) { //Real group
			Group item = (Group) getItem(position);
			holder.title.setText(item.name);
	        // Only URLs starting with "http" are loaded; any other value shows the launcher icon.
	        if (item.icon_url != null && item.icon_url.startsWith("http")) {
	        	ImageLoader.getInstance().displayImage(item.icon_url, holder.icon, mDisplayImageOptions);
	        } else {
	        	holder.icon.setImageResource(R.drawable.ic_launcher);
	        }
		} else {
			// i is the index among the fixed rows, so with 3 groups, position 4 gives i = 1, the
			// add-group row.
			int i = position - groupsManagerSize;

			switch (i) {
			case 0:
				holder.icon.setImageResource(R.drawable.action_search_grey);
	    		holder.title.setText(R.string.search_group);
				break;
			case 1: 
				holder.icon.setImageResource(R.drawable.create_new_group);
	    		holder.title.setText(R.string.add_group);
				break;
			// Reached only for a position past both fixed rows.
			default:
				Log.e(TAG, "Invalid list position:" + i);
				break;
			}
		} 
		
		return convertView;
	}	
	
	private class Holder {
		View content;
		TextView title;
		ImageView icon;
		
		public Holder(ViewGroup parent) {
			content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_left_drawer, null);
			title = (TextView) content.findViewById(R.id.title);
			icon = (ImageView) content.findViewById(R.id.icon);
		}
	}
}
