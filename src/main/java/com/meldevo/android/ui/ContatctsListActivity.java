/*
 * Lets the user pick email contacts from a list that the action bar's search text filters, and
 * returns the picks to the caller. GetEmailContactsAsyncTask loads the contacts. Any contact whose
 * display name matches one in the preselected list from the intent is marked selected. finish
 * packs the selected contacts into the result. Both the incoming and outgoing extras use the
 * list's class name as key.
 */
package com.meldevo.android.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldevo.android.R;
import com.meldevo.android.adapters.ContactsListAdapter;
import com.meldevo.android.asyncTasks.GetEmailContactsAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.persistence.ContactInfo;

import java.util.ArrayList;

public class ContatctsListActivity extends AppActivity {

	private ListView mListView;
	/**
	 * Null until the loading task completes, which finish and the search filter both allow for.
	 */
	private ArrayList<ContactInfo> mContacts;
	private ContactsListAdapter mContactsListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contatcs_list);
		setupTitle();
		mListView= (ListView) findViewById(R.id.list_view);
		GetEmailContactsAsyncTask getEmailContactsAsyncTask= new GetEmailContactsAsyncTask(new MeldevoAsyncTask.Callback() {
			
			@Override
			public void onComplete(Object result, int error) {
				// A null result leaves the list without an adapter, which afterTextChanged checks
				// before filtering.
				if (result != null) {
					mContacts= (ArrayList<ContactInfo>)result;
					ArrayList<ContactInfo> selectedContacts= 
							(ArrayList<ContactInfo>)getIntent().getSerializableExtra(mContacts.getClass().getName());
					if (selectedContacts != null) {
						for (ContactInfo selectedContact: selectedContacts) {
							for (ContactInfo contact: mContacts) {
								// Matching is by display name only, so every contact sharing a
								// selected name gets marked.
								if (contact.displayName.equals(selectedContact.displayName)) {
									contact.isSelected= true;
								}
							}
						}
					}
					mContactsListAdapter= new ContactsListAdapter(mContacts);
					mListView.setAdapter(mContactsListAdapter);
				}
			}
		});
		getEmailContactsAsyncTask.execute();
	}
	
    private void setupTitle() {
    	ActionBar actionBar= getActionBar();
    	
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        actionBar.setDisplayShowCustomEnabled(true);
        ViewGroup actionBarLayout= (ViewGroup)getLayoutInflater().inflate(R.layout.search_view, null);
        ActionBar.LayoutParams layoutParams= new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(actionBarLayout, layoutParams);

        ViewSearch searchViewAdapter= new ViewSearch(actionBarLayout);
        searchViewAdapter.setListener(new ViewSearch.Listener() {
			
			@Override
			public void searchOnClick(String searchText) {// do nothjng				
			}
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
		        // Search text filters the adapter after each edit; before loading ends there is
		        // nothing to filter.
		        if (mContactsListAdapter != null)
		        	mContactsListAdapter.getFilter().filter(s);
			}

			@Override
			public void cancelOnClick() {
			}
		});
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void finish() {
		// Built even when nothing has loaded, so the caller always receives a list, possibly
		// empty.
		ArrayList<ContactInfo> result= new ArrayList<ContactInfo>(20);
		// contacts may not be loaded yet
		if (mContacts != null) {
			for (ContactInfo contact: mContacts) {
				if (contact.isSelected) {
					result.add(contact);
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra(result.getClass().getName(), result);
		setResult(RESULT_OK, intent);
		super.finish();
		// Slides back the opposite way from entry.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
