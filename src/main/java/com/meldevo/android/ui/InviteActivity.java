/*
 * Lets the user pick contacts and invite them to a group. The group is taken from the intent when
 * one is passed, or else it is the active group. Two lists share the contacts. mContacts holds
 * those not yet picked and feeds the text field's suggestions. mSelectedContacts holds the picked
 * ones and is shown in the list view. Adding or removing a contact moves it between the two lists.
 * Contacts come from typed input or from a separate contacts screen, whose result is merged in
 * onActivityResult. The done button sends every selected contact with InviteAsyncTask, then
 * finishes on success or shows an error dialog.
 */
package com.meldevo.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.adapters.InviteAdapter;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.asyncTasks.GetEmailContactsAsyncTask;
import com.meldevo.android.asyncTasks.InviteAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.persistence.ContactInfo;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.EditTextErrorCleaner;
import com.dortevex.android.layout.LayoutUtils;

import java.util.ArrayList;

public class InviteActivity extends AppActivity {

	/**
	 * Must be set before setupTitle runs, because the title shows this group's name.
	 */
	private Group mGroup;
	private ListView mListView;
	private View mAddCountactBtn;
	private AutoCompleteTextView mCountactEditText;
	private EditTextErrorCleaner mEditTextErrorCleaner;
	private InviteAdapter mSelcetedContactsAdapter;
	/**
	 * Newest picks come first; this same list object backs mSelcetedContactsAdapter, so it is only
	 * changed in place and the adapter is then notified.
	 */
	private ArrayList<ContactInfo> mSelectedContacts;

	/**
	 * Contacts not yet picked; null until loading finishes, and after each change the suggestion
	 * adapter is rebuilt around it.
	 */
	private ArrayList<ContactInfo> mContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		mGroup = GroupsManager.getInstance().getActiveGroup();
		// The extra is keyed by the Group class name; when it is present it replaces the active
		// group.
		Group group = (Group) getIntent().getSerializableExtra(Group.class.getName());
		if (group != null) {
			mGroup = group;
		}

		setupTitle();

		mListView = (ListView) findViewById(R.id.list_view);
		mAddCountactBtn = findViewById(R.id.add_contact_btn);
		mAddCountactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addContactToSelectedList();
			}
		});

		mCountactEditText = (AutoCompleteTextView) findViewById(R.id.contact_editText);
		mEditTextErrorCleaner = new EditTextErrorCleaner(mCountactEditText);
		mCountactEditText.addTextChangedListener(mEditTextErrorCleaner);
		
		// Contacts load asynchronously. Until the callback sets mContacts,
		// addContactToSelectedList and the contacts list's result do nothing. If the result is
		// null, the field gets no suggestions.
		GetEmailContactsAsyncTask getEmailContactsAsyncTask = new GetEmailContactsAsyncTask(new MeldevoAsyncTask.Callback() {

			@Override
			public void onComplete(Object result, int error) {
				if (result != null) {
					// The result is cast unchecked to a contact list.
					mContacts = (ArrayList<ContactInfo>) result;
					ArrayAdapter<ContactInfo> textAdapter = new ArrayAdapter<ContactInfo>(InviteActivity.this, android.R.layout.simple_dropdown_item_1line,
							mContacts);
					mCountactEditText.setAdapter(textAdapter);
				}
			}
		});
		getEmailContactsAsyncTask.execute();

		mSelectedContacts = new ArrayList<ContactInfo>();
		mSelcetedContactsAdapter = new InviteAdapter(mSelectedContacts);
		mSelcetedContactsAdapter.setListener(new InviteAdapter.Listener() {

			@Override
			public void onRemoveClick(int position) {
				// The removed contact goes back to the front of the suggestions, so the next
				// dropdown offers it first.
				ContactInfo selected_contact = mSelectedContacts.remove(position);
				mContacts.add(0,selected_contact);
				ArrayAdapter<ContactInfo> textAdapter = new ArrayAdapter<ContactInfo>(InviteActivity.this, android.R.layout.simple_dropdown_item_1line,
						mContacts);
				mCountactEditText.setAdapter(textAdapter);
				mSelcetedContactsAdapter.notifyDataSetChanged();
			}
		});
		mListView.setAdapter(mSelcetedContactsAdapter);

		findViewById(R.id.select_contacts_from_list).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContatctsListActivity.class);
				if (mSelectedContacts != null) {
					// The current selection is passed under the ArrayList class name, the same key
					// onActivityResult reads back.
					intent.putExtra(mSelectedContacts.getClass().getName(), mSelectedContacts);
				}				
				startActivityForResult(intent, GlobalData.CONTACTS_LIST_ACTIVITY);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	private void setupTitle() {
		TextView naveTitleTextView = (TextView) findViewById(R.id.title);
		naveTitleTextView.setText(mGroup.name);

		TextView rightButtonTextView = (TextView) findViewById(R.id.done);
		LayoutUtils.setFont(rightButtonTextView, GlobalData.getInstance().mFontBold);
		rightButtonTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected the button does nothing.
				if (mSelectedContacts.size() > 0) {
					InviteAsyncTask inviteAsyncTask = new InviteAsyncTask(mGroup, mSelectedContacts, new MeldevoAsyncTask.Callback() {

						@Override
						public void onComplete(Object result, int error) {
							getActivity().getProgressDialog().hide();
							// On failure a non-null result is shown as the error text; otherwise a
							// generic connection message is used.
							if (error != ErrorID.None) {
								AlertDialog dialog = getActivity().getAlertDialog();
								if (result == null) {
									dialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
								}
								else {
									dialog.setMessage(result.toString());
								}
								dialog.show();
							}
							else {
								getActivity().finish();
							}
						}
					});
					inviteAsyncTask.execute();
				}
			}
		});

		findViewById(R.id.title_left_buttons).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Does nothing until contacts have loaded. Typed text that is not an email must be at least 2
	 * characters and is matched case-sensitively against the start of display names; the first
	 * match wins, so "Jo" picks "John Smith" if that comes first. A single character or no match
	 * sets the invalid-address error.
	 */
	private void addContactToSelectedList() {
		if (mContacts != null){
			String contact_str = mCountactEditText.getText().toString().trim();
			ContactInfo selected_contact = null;
					
			// For an email, a known contact with that exact address is used. Otherwise a new
			// contact is built with the address as its name, address and display name. An address
			// already selected is only cleared from the field.
			if (Patterns.EMAIL_ADDRESS.matcher(contact_str).matches()) {
				for(ContactInfo contact : mSelectedContacts){
					if (contact.address.equals(contact_str)){
						mCountactEditText.setText("");
						return;
					}
				}
				for(ContactInfo contact : mContacts){
					if (contact.address.equals(contact_str)){
						selected_contact = contact;
						break;
					}
				}
				if (selected_contact == null){
					selected_contact = new ContactInfo();
					selected_contact.name = contact_str;
					selected_contact.address = contact_str;
					selected_contact.displayName = contact_str;
				}
			}
			else if (contact_str.length() > 1){
				for(ContactInfo contact : mContacts){
					if (contact.displayName.startsWith(contact_str)){
						selected_contact = contact;
						break;
					}
				}
			}
	
			// Removing a typed address that was built new leaves mContacts unchanged. The field is
			// cleared only on success, so a failed entry stays for editing.
			if (selected_contact != null){
				mContacts.remove(selected_contact);
				mSelectedContacts.add(0, selected_contact);
							
				ArrayAdapter<ContactInfo> textAdapter = new ArrayAdapter<ContactInfo>(InviteActivity.this, android.R.layout.simple_dropdown_item_1line, mContacts);
				mCountactEditText.setAdapter(textAdapter);
				mSelcetedContactsAdapter.notifyDataSetChanged();
				
				mCountactEditText.setText("");
			}
			else {
				mCountactEditText.setError(getString(R.string.invalid_address));
			}
		}		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned intent is handled, whatever its request or result code.
		if (data != null){
			ArrayList<ContactInfo> selectedContacts = (ArrayList<ContactInfo>) data.getSerializableExtra(mSelectedContacts.getClass().getName()); 
			if (selectedContacts != null && mContacts != null){
				int selectedContactIndex;
				for ( ContactInfo resultSelectedContact : selectedContacts){
					selectedContactIndex = -1;
					// The search runs from the end by display name, so the last match is taken;
					// contacts not found in mContacts are skipped. For example, a contact already
					// picked is no longer in mContacts.
					for(int i=mContacts.size() -1 ; i>= 0; i--){
						if (resultSelectedContact.displayName.equals(mContacts.get(i).displayName)){
							selectedContactIndex = i;
							break;
						}
					}
					
					if (selectedContactIndex >= 0){
						// Each match goes to the front, so the last returned contact ends up
						// first.
						mSelectedContacts.add(0, mContacts.get(selectedContactIndex));
						mContacts.remove(selectedContactIndex);
					}
				}
							
				ArrayAdapter<ContactInfo> textAdapter = new ArrayAdapter<ContactInfo>(InviteActivity.this, android.R.layout.simple_dropdown_item_1line, mContacts);
				mCountactEditText.setAdapter(textAdapter);
				mSelcetedContactsAdapter.notifyDataSetChanged();
				
				mCountactEditText.setText("");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The watcher added in onCreate is detached here.
		mCountactEditText.removeTextChangedListener(mEditTextErrorCleaner);
		super.onDestroy();
	}
}
