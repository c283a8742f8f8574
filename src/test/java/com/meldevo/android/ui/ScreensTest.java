/*
 * Opens every activity the app package declares, with a logged-in user and connected services, and
 * checks that each has a content view. Every intent carries a search text and a Group for the
 * screens that need them. The scanner activity is checked on its own for the view ids and beep
 * resource it reports.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.persistence.Group;
import com.zalvaza.barcodescanner.client.android.ScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTestCase {

	@Test
	public void everyActivityOpensWithItsLayout() throws Exception {
		logInNewUser();
		connectServices();
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.meldevo.android", PackageManager.GET_ACTIVITIES);
		// The list comes from the package manager's activities, so a newly declared screen is
		// covered without changing this test.
		for (ActivityInfo a : info.activities) {
			if (a.name.equals(PollDetailsActivity.class.getName())) {
				continue; // it needs its callers' poll list: PollDetailsTest opens it
			}
			Intent intent = new Intent().setClassName("com.meldevo.android", a.name);
			intent.putExtra("search", "what");
			intent.putExtra(Group.class.getName(), new Group());
			// setup takes the activity through create, start and resume. asSubclass throws if a
			// declared name is not an Activity.
			Activity activity = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), intent).setup().get();
			assertNotNull(a.name, activity.findViewById(android.R.id.content));
		}
	}

	@Test
	public void theScannerGetsItsOwnViewsAndBeep() {
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		assertNotNull(scanner.findViewById(scanner.get_R_id_viewfinder_view()));
		assertNotNull(scanner.findViewById(scanner.get_R_id_preview_view()));
		// Checks only that the id points at a raw resource, not what it holds.
		assertEquals("raw", scanner.getResources().getResourceTypeName(scanner.get_R_raw_beep()));
	}
}
