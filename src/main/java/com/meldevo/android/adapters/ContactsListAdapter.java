/*
 * Lists contacts with a checkbox each and writes the check state back into each ContactInfo's
 * isSelected, so choices survive row reuse and filtering. Both lists start as the same list
 * object. The filter builds a new shown list from the full one by a case-insensitive substring
 * match on displayName, and the full list is kept for the next filter. Row views are reused
 * through Holder.
 */
package com.meldevo.android.adapters;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.ContactInfo;
import com.dortevex.android.layout.LayoutUtils;

import java.util.ArrayList;

public class ContactsListAdapter extends BaseAdapter {
	public final String TAG = this.getClass().getName();

	private Filter mFilter;
	/**
	 * The full list is the only source the filter reads, while getCount and getItem read the
	 * filtered one.
	 */
	public ArrayList<ContactInfo> mAllContacts;
	public ArrayList<ContactInfo> mFilteredContacts;
	
	public ContactsListAdapter(ArrayList<ContactInfo> list) {
		mFilteredContacts = list;
		mAllContacts = list;
		mFilter = new ItemFilter();
	}

	@Override
	public int getCount() {
		return mFilteredContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the index in the current filtered list, so it changes whenever the filter
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			holder = new Holder(parent);
			convertView = holder.content;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final ContactInfo item = (ContactInfo) getItem(position);
		final Holder checkHolder = holder;
		
		holder.name.setText(item.name);
		// The second line is blank when the address equals the name.
		holder.email.setText(item.name.equals(item.address) ? "" : item.address);
		if (item.photo_id == null) {
			holder.icon.setImageResource(R.drawable.audience);
		} else {
			// photo_id must parse as a long, or this throws; it is appended as a row id to the
			// contacts data URI.
			long photoid = Long.parseLong(item.photo_id);
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoid);
			holder.icon.setImageURI(photoUri);
		}
		// The state is set on every bind because a reused row still shows the last contact's
		// check.
		holder.check_box.setChecked(item.isSelected);
		
		// A click listener, not a change listener, so the setChecked above does not write back. It
		// is replaced on each bind so a reused row updates its current contact.
		holder.check_box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.isSelected = checkHolder.check_box.isChecked();
			}
		});
		
		return convertView;
	}	
	
	public Filter getFilter() {
		return mFilter;
	}

	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			if (constraint == null || constraint.length() == 0) { // No filter implemented we return all the list
				results.values = mAllContacts;
				results.count = mAllContacts.size();
			} else {
				String filterString = constraint.toString().toLowerCase();
				// The initial capacity is size divided by filter length, e.g. 100 contacts and
				// "ab" give 50; it only sizes the list.
				ArrayList<ContactInfo> filteredContacts = new ArrayList<ContactInfo>(mAllContacts.size()/filterString.length());

				for(ContactInfo contact :mAllContacts ) {
					// The match uses displayName, though rows show name.
					String filterableName = contact.displayName.toLowerCase();
					if(filterableName.contains(filterString)) {
						filteredContacts.add(contact);
					}
				}

				results.values = filteredContacts;
				results.count = filteredContacts.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// The shown list is swapped before notifying, so the list view reads the new size and
			// items.
			mFilteredContacts = (ArrayList<ContactInfo>)results.values;
			notifyDataSetChanged();
		}
	}
	
	private class Holder {
		View content;
		TextView name;
		TextView email;
		ImageView icon;
		CheckBox check_box;
		
		public Holder(ViewGroup parent) {
			content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contacts, null);
			LayoutUtils.setFont(content, GlobalData.getInstance().mFontRegular);
			name = (TextView) content.findViewById(R.id.name);
			email = (TextView) content.findViewById(R.id.email);
			icon = (ImageView) content.findViewById(R.id.icon);
			check_box = (CheckBox) content.findViewById(R.id.check_box);
			
			//make all the row clickable as the checkbox itself
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row clicks the checkbox, which toggles it and runs the
					// listener set in getView.
					check_box.performClick();
				}
			}); 
		}
	}
}
