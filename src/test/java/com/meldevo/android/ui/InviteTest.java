/*
 * These Robolectric tests cover InviteActivity. The device's contacts come from the Contacts
 * provider; each test sets its rows through sContacts and can hold its query back with sLoading.
 * openInvite creates a private group on the server with GroupsTest.post and opens the invite
 * screen for it. The first test adds contacts by name, by a typed address and from
 * ContatctsListActivity, sends the invitations, then checks on the server that the invited user
 * can join. The second test delivers a list choice before the device contacts have loaded and
 * checks that it is left out.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.ContactInfo;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Inviting contacts and typed addresses to a group. */
public class InviteTest extends AppTestCase {

	/**
	 * Static, because the provider is created by Robolectric and must read these rows. openInvite
	 * sets them before it creates the provider.
	 */
	private static String[][] sContacts;
	/** Holds the contacts' query back until counted down. */
	private static CountDownLatch sLoading = new CountDownLatch(0);

	/** The device's contacts: each row a display name and an e-mail address. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			try {
				// While the latch is at 0 this returns at once. A test that sets it to 1 blocks
				// the query until countDown, or for 15 seconds at most. The result of the wait is
				// ignored, so a timeout still goes on to return the rows.
				sLoading.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < sContacts.length; i++) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					row[c] = projection[c].equals(ContactsContract.CommonDataKinds.Email._ID) ? (Object) i
							: projection[c].equals(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME) ? sContacts[i][0]
							: projection[c].equals(ContactsContract.CommonDataKinds.Email.DATA) ? sContacts[i][1] : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static ListView selected(InviteActivity invite, int rows) throws Exception {
		ListView list = (ListView) invite.findViewById(R.id.list_view);
		// Waits until the list of chosen invitees shows exactly this many rows.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	/** The invite screen for a new private group of a new user, with the given contacts on the device. */
	private static InviteActivity openInvite(String[]... contacts) throws Exception {
		sContacts = contacts;
		// The provider is registered under the contacts authority, so the screen's contact queries
		// reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		logInNewUser();
		Group group = ObjectParser.getInstance().parseGroup(GroupsTest.post(R.string.groups_url,
				"group[name]", "Secret club", "group[kind]", "1", "group[default_role]", "admin").JSONObjectContent);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class).putExtra(Group.class.getName(), group);
		return Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
	}

	@Test
	public void inviteContactsAndAnAddressToAPrivateGroup() throws Exception {
		// The friend is a real signed-up user, so the join at the end can be checked on the
		// server.
		String friend = newEmail();
		signUp(friend, false, 25, "Haifa", "Israel");
		InviteActivity invite = openInvite(new String[] {"Dana Levi", "dana@example.com"}, new String[] {"Omer Cohen", friend});
		Group group = (Group) invite.getIntent().getSerializableExtra(Group.class.getName());
		AutoCompleteTextView field = (AutoCompleteTextView) invite.findViewById(R.id.contact_editText);
		// Two suggestions, one for each device contact, once the query has loaded.
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 2);

		// Neither an e-mail address nor the start of a contact's name.
		field.setText("Zed");
		invite.findViewById(R.id.add_contact_btn).performClick();
		assertEquals(invite.getString(R.string.invalid_address), field.getError());
		// "Dana" is accepted as the start of a contact's name, and the address is accepted as
		// typed, with no error left.
		field.setText("Dana");
		invite.findViewById(R.id.add_contact_btn).performClick();
		field.setText("new@example.com");
		invite.findViewById(R.id.add_contact_btn).performClick();
		assertNull(field.getError());
		// Remove Dana (the older row), who goes back to the suggestions.
		selected(invite, 2).getChildAt(1).findViewById(R.id.remove_btn).performClick();
		// Removing Dana brings the suggestions back to both contacts.
		assertEquals(2, field.getAdapter().getCount());

		// Choose Omer from the contacts list by tapping his row.
		invite.findViewById(R.id.select_contacts_from_list).performClick();
		ShadowActivity.IntentForResult started = shadowOf(invite).getNextStartedActivityForResult();
		ContatctsListActivity contacts = Robolectric.buildActivity(ContatctsListActivity.class, started.intent).setup().get();
		ListView rows = (ListView) contacts.findViewById(R.id.list_view);
		waitFor(() -> rows.getChildCount() == 2);
		// Child 1 is Omer. Finishing the list screen fixes its result, which is then handed to the
		// invite screen.
		rows.getChildAt(1).performClick();
		contacts.finish();
		shadowOf(invite).receiveResult(started.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		// Two chosen rows again: the typed address and Omer.
		selected(invite, 2);

		invite.findViewById(R.id.done).performClick();
		// Done sends the invitations and then finishes the screen.
		waitFor(() -> invite.isFinishing());

		// The invited friend may now join the private group.
		logIn(friend);
		AppWebHelper web = AppWebHelper.getInstance();
		// The friend's join request must return an ErrorCode of -1, which this test expects for a
		// join the invitation allows.
		assertEquals(-1, web.JSONObjectfromUrlPost(String.format(web.getServerUrl() + invite.getString(R.string.join_url), group.id),
				new ArrayList<NameValuePair>()).ErrorCode);
	}

	@Test
	public void contactsChosenBeforeTheScreensOwnListLoadsAreLeftOut() throws Exception {
		// A count of 1 holds the contacts query, so the screen's own contacts are not yet loaded
		// when the list result arrives.
		sLoading = new CountDownLatch(1);
		InviteActivity invite = openInvite(new String[] {"Dana Levi", "dana@example.com"});
		invite.findViewById(R.id.select_contacts_from_list).performClick();
		// The chosen contact is named in the "Name (address)" form. The result list goes under the
		// key ArrayList's class name.
		ContactInfo dana = new ContactInfo();
		dana.displayName = "Dana Levi (dana@example.com)";
		ArrayList<ContactInfo> chosen = new ArrayList<ContactInfo>(Arrays.asList(dana));
		shadowOf(invite).receiveResult(shadowOf(invite).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(ArrayList.class.getName(), chosen));
		// Releasing the query loads one suggestion, and no chosen row is shown, so the early
		// choice was dropped.
		sLoading.countDown();
		AutoCompleteTextView field = (AutoCompleteTextView) invite.findViewById(R.id.contact_editText);
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
		selected(invite, 0);
	}
}
