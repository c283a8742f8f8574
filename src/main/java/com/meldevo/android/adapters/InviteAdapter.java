/*
 * Shows the chosen contacts, each with a remove button. The adapter never changes the list; it
 * reports the tapped row's position to its Listener, which must remove the entry and refresh. Row
 * views are reused through Holder.
 */
package com.meldevo.android.adapters;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.ContactInfo;
import com.dortevex.android.layout.LayoutUtils;

import java.util.ArrayList;

public class InviteAdapter extends BaseAdapter {
	public final String TAG = this.getClass().getName();
	
	public ArrayList<ContactInfo> mSelectedContacts;
	public Listener mListener;
	
	public InviteAdapter(ArrayList<ContactInfo> list) {
		// The list is held by reference, so the caller's changes show after notifyDataSetChanged.
		mSelectedContacts = list;
	}

	@Override
	public int getCount() {
		return mSelectedContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mSelectedContacts.get(position);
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

		final ContactInfo item = (ContactInfo) getItem(position);
		holder.name.setText(item.name);
		// The address is hidden when it equals the name.
		holder.email.setText(item.name.equals(item.address) ? "" : item.address);
		if (item.photo_id == null) {
			holder.icon.setImageResource(R.drawable.audience);
		} else {
			long photoid = Long.parseLong(item.photo_id);
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoid);
			holder.icon.setImageURI(photoUri);
		}
		
		// The listener is made anew on each bind so it captures this bind's position; a reused row
		// would otherwise report its old position.
		holder.remove_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, taps on remove do nothing.
				if (mListener != null) {
					mListener.onRemoveClick(position);
				}
			}
		});
		
		return convertView;
	}

	public void setListener(Listener l) {
		mListener = l;
	}
	
	/**
	 * The position passed is an index in mSelectedContacts.
	 */
	public static interface Listener {
		void onRemoveClick(int position);
	}
	
	private class Holder {
		View content;
		TextView name;
		TextView email;
		ImageView icon;
		ImageButton remove_btn;
		
		public Holder(ViewGroup parent) {
			content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, null);
			LayoutUtils.setFont(content, GlobalData.getInstance().mFontRegular);
			name = (TextView) content.findViewById(R.id.name);
			email = (TextView) content.findViewById(R.id.email);
			icon = (ImageView) content.findViewById(R.id.icon);
			remove_btn = (ImageButton) content.findViewById(R.id.remove_btn);
		}
	}
}
