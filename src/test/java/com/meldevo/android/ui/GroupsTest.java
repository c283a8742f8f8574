/*
 * These Robolectric tests cover the groups drawer and the screens it starts: SearchGroupActivity
 * to find, join, invite to, leave and preview a group, and NewGroupActivity's wizard to create
 * one. Robolectric does not start child activities, so each test builds the child from the started
 * intent. It then hands the child's result code and intent back to MainActivity's shadow with that
 * same request intent. Test data is created straight on the server with post, which InviteTest
 * also uses. Each test logs in a fresh user and finds drawer rows through the adapter.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The groups drawer, group search (join, invite, leave, preview) and the new-group wizard. */
public class GroupsTest extends AppTestCase {

	/** Posts a multipart form to an app URL resource as the logged-in user, as the app's tasks do. */
	static AppWebHelper.JSONObjectResult post(int url, String... parts) throws Exception {
		// The parts must come in name, value pairs. For example, post(url, "a", "1", "b", "2")
		// adds the form fields a=1 and b=2.
		MultipartEntity entity = new MultipartEntity();
		for (int i = 0; i < parts.length; i += 2) {
			entity.addPart(parts[i], new StringBody(parts[i + 1]));
		}
		AppWebHelper web = AppWebHelper.getInstance();
		// url is a string resource id; its text is appended to the server URL.
		return web.JSONObjectfromUrlPost(web.getServerUrl() + RuntimeEnvironment.getApplication().getString(url), entity);
	}

	/** The logged-in user's MainActivity once the drawer lists the default group and its two action rows. */
	private MainActivity openMain() throws Exception {
		connectServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		waitFor(() -> drawer.getAdapter().getCount() == 3);
		return main;
	}

	/** Taps a drawer row and returns what it started for a result, if anything. */
	private ShadowActivity.IntentForResult tapDrawer(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The position is passed as the item id too, and the row view is built new from the
		// adapter.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		// Gives null if the tap started nothing for a result.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The group search row showing the group, once the list has laid it out. */
	private View row(SearchGroupActivity search) throws Exception {
		ListView list = (ListView) search.findViewById(R.id.list_view);
		// The search must narrow to exactly one row. The nanoTime suffix on the group name makes
		// only this test's group match.
		waitFor(() -> list.getChildCount() == 1);
		return list.getChildAt(0);
	}

	@Test
	public void searchJoinInviteLeaveAndPreviewAGroup() throws Exception {
		// The first user creates the group and a poll through the server; the second user works
		// through the screens.
		logInNewUser(); // the group's owner
		String name = "Chess club " + System.nanoTime();
		Group chess = ObjectParser.getInstance().parseGroup(post(R.string.groups_url, "group[name]", name,
				"group[kind]", "0", "group[default_role]", "answerer").JSONObjectContent);
		// The poll is posted into the new group with a sample size of 1, and its id is kept so it
		// can be found among the group's polls later.
		int poll = post(R.string.send_poll_url, "poll[group_id]", "" + chess.id, "poll[sample_size]", "1",
				"poll[question]", "Open on Sundays?").JSONObjectContent.getInt("poll_id");
		logInNewUser();
		MainActivity main = openMain();

		// Drawer row 1 starts the search screen for a result with request code 17.
		ShadowActivity.IntentForResult started = tapDrawer(main, 1);
		assertEquals(17, started.requestCode);
		SearchGroupActivity search = Robolectric.buildActivity(SearchGroupActivity.class, started.intent).setup().get();
		// Every keystroke searches; the text has a space.
		((EditText) search.findViewById(R.id.search_src_text)).setText(name);
		View row = row(search);
		assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());

		row.findViewById(R.id.join_btn).performClick();
		// Joining is confirmed in two places: GroupsManager holds the group, and the row shows its
		// member buttons. row() runs again inside each wait because the list may have rebuilt its
		// child.
		waitFor(() -> GroupsManager.getInstance().get(chess.id) != null && row(search).findViewById(R.id.member_buttons_wrapper).isShown());
		row(search).findViewById(R.id.invite_btn).performClick();
		Intent invite = shadowOf(search).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(chess.id, ((Group) invite.getSerializableExtra(Group.class.getName())).id);

		row(search).findViewById(R.id.delete_btn).performClick();
		waitFor(() -> GroupsManager.getInstance().get(chess.id) == null && row(search).findViewById(R.id.not_member_buttons_wrapper).isShown());
		// Leaving leaves no dialog showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Preview: the group's polls on the main screen, as choosing it in the drawer shows.
		row(search).findViewById(R.id.preview_btn).performClick();
		// Preview finishes the search screen with a result. Delivering that result makes the group
		// active in MainActivity, which then shows a progress dialog while the polls load.
		assertTrue(search.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals(chess.id, GroupsManager.getInstance().getActiveGroupId());
		waitFor(() -> !main.getProgressDialog().isShowing());
		// The community list stored on the device must then hold the owner's poll.
		PollIDsList community = new PollIDsList(PollListDataType.MOST_RECENT_COMMUNITY_POLLS);
		community.load();
		assertTrue(community.contains(poll));
	}

	@Test
	public void createAGroupThenSwitchBackInTheDrawer() throws Exception {
		logInNewUser();
		MainActivity main = openMain();
		// The first group is kept, so the test can switch back to it at the end.
		Group first = GroupsManager.getInstance().getGroupAt(0);
		// Drawer row 2 starts the wizard for a result with request code 15. The controller is kept
		// so that recreate can turn the screen.
		ShadowActivity.IntentForResult started = tapDrawer(main, 2);
		assertEquals(15, started.requestCode);
		ActivityController<NewGroupActivity> turned = Robolectric.buildActivity(NewGroupActivity.class, started.intent).setup();
		turned.get().findViewById(R.id.browse_existing_groups).performClick();
		assertEquals(SearchGroupActivity.class.getName(), shadowOf(turned.get()).getNextStartedActivity().getComponent().getClassName());

		turned.get().findViewById(R.id.private_group).performClick();
		turned.get().findViewById(R.id.type2).performClick();
		// The screen turns: the wizard's steps are made again, with their choices.
		NewGroupActivity wizard = turned.recreate().get();
		// The two choices moved the pager to index 2, and it stays there after recreate.
		assertEquals(2, ((ViewPager) wizard.findViewById(R.id.view_pager)).getCurrentItem());
		EditText groupName = (EditText) wizard.findViewById(R.id.group_name);
		groupName.setText("ab");
		wizard.findViewById(R.id.done).performClick();
		// A two-letter name gets the group_name_is_empty message. No progress dialog appears, so
		// nothing was sent.
		assertEquals(wizard.getString(R.string.group_name_is_empty), groupName.getError());
		assertFalse(wizard.getProgressDialog().isShowing());

		String name = "Café club " + System.nanoTime();
		groupName.setText(name);
		((EditText) wizard.findViewById(R.id.group_description)).setText("Wir lesen Bücher");
		// The camera locks the rotation, and its result (here cancelled) releases it.
		Robolectric.setupContentProvider(AskingTest.MediaProvider.class, MediaStore.AUTHORITY);
		wizard.findViewById(R.id.group_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wizard.getRequestedOrientation());
		// The wizard's camera intent is read with getNextStartedActivity and answered straight
		// away as cancelled.
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, wizard.getRequestedOrientation());
		wizard.findViewById(R.id.group_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 is the gallery. A real 400×300 JPEG is written to the cache directory, so the
		// picked Uri points at an image file that exists.
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		wizard.findViewById(R.id.done).performClick();
		// Done completes later; the wizard has finished once it has set its result intent.
		waitFor(() -> shadowOf(wizard).getResultIntent() != null);

		// MainActivity case 15: the new group is active and the invite screen opens.
		shadowOf(main).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		// The created group keeps the wizard's choices. The picked image has been uploaded, so the
		// icon URL is an http one.
		Group created = GroupsManager.getInstance().getActiveGroup();
		assertEquals(name, created.name);
		assertEquals("Wir lesen Bücher", created.description);
		assertEquals(Group.KindType.PRIVATE, created.kind);
		assertEquals(Group.RoleType.ANSWERER, created.default_role);
		assertTrue(created.icon_url.startsWith("http"));
		assertEquals(name, main.getActionBar().getTitle());
		// Request 16 opens the invite screen for the new group.
		ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(16, invite.requestCode);
		assertEquals(created.id, ((Group) invite.intent.getSerializableExtra(Group.class.getName())).id);

		// The drawer now lists both groups; choosing the first switches title, credits and lists.
		assertEquals(4, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
		tapDrawer(main, 0);
		assertEquals(first.id, GroupsManager.getInstance().getActiveGroupId());
		assertEquals(first.name, main.getActionBar().getTitle());
		// The credits view shows the first group's credits as plain text.
		assertEquals("" + first.credits, ((TextView) main.getActionBar().getCustomView().findViewById(R.id.num_of_credits)).getText().toString());
		waitFor(() -> !main.getProgressDialog().isShowing());
	}
}
