/*
 * Reads the device's email contacts into ContactInfo objects for the callback.
 * buildFilteredEmailCursor queries email rows of contacts in visible groups, sorted by display
 * name, and getDeviceContacts walks that cursor, builds a label for each row and closes the
 * cursor.
 */
package com.meldevo.android.asyncTasks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.ContactInfo;

import java.util.ArrayList;

public class GetEmailContactsAsyncTask extends MeldevoAsyncTask {
	private final String TAG = getClass().getName();
		
	@Override
	protected Void doInBackground(Void... params) {
		setResult(getDeviceContacts());
		
		return null;
	}
	
	public GetEmailContactsAsyncTask(Callback cb) {
		super(cb);
	}

	public ArrayList<ContactInfo> getDeviceContacts() {
		Cursor cursor = buildFilteredEmailCursor();
		// Sized to the row count up front, so the list does not grow while it fills.
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>(cursor.getCount());
		while (cursor.moveToNext()) {
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
			contactInfo.address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			contactInfo.photo_id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
			contactInfo.displayName = contactInfo.name.equals(contactInfo.address) ? contactInfo.name : (contactInfo.name + " (" + contactInfo.address + ")");
			if (contactInfo.photo_id != null) {
				Log.d(TAG, "");
			}
			contacts.add(contactInfo);
		}
		
		cursor.close();
		return contacts;
	}
	
    public Cursor buildFilteredEmailCursor() {
    	// Keeps only rows whose contact is in a visible group; the sort orders display names by
    	// the device locale's collation, ascending.
    	String my_selection = ContactsContract.CommonDataKinds.GroupMembership.IN_VISIBLE_GROUP + " = '1'";

        String eproj[] = {
        	ContactsContract.CommonDataKinds.Email._ID,
        	ContactsContract.CommonDataKinds.Email.PHOTO_ID,
        	ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
        	ContactsContract.CommonDataKinds.Email.DATA,
        };
        
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        
        return GlobalData.getInstance().getContext().getContentResolver().query(uri, eproj, my_selection, null,
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); 
    }
}
