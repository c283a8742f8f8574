/*
 * Exercises the general Android helpers of the utility library one by one under Robolectric. They
 * are: AES with a raw key and with a password plus salt, cleanable background tasks, object files,
 * the app's certificate hash, country-code tables, file tools, the location singleton, a priority
 * thread, multipart SMS sending and EXIF-aware bitmap loading. Each test builds its own inputs,
 * often by planting state through Robolectric shadows, and then checks the helper's result. Tests
 * that start background work poll with waitFor, which also runs the main looper so that callbacks
 * posted to the UI thread are delivered.
 */
package com.dortevex.android.utilslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.meldevo.android.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.imageio.ImageIO;

public class UtilsLibTest extends AppTestCase {

	/**
	 * Robolectric's application, used as the Context for every helper in this class.
	 */
	private final Application mContext = RuntimeEnvironment.getApplication();

	@Test
	public void aesRoundTripsWithARawKeyAndWithASaltedPassword() throws Exception {
		String text = "Is it raining in Haifa?";
		// The raw key is 16 characters, which is 16 bytes and a valid AES-128 key length. That is
		// why this call succeeds and the 9-byte key below is refused with InvalidKeyException.
		String sealed = AEScrypto.encrypt("0123456789abcdef", text);
		// The unsalted variant zero-fills to whole blocks and drops the fill again.
		assertEquals(text, AEScrypto.decrypt("0123456789abcdef", sealed));
		try {
			AEScrypto.encrypt("short key", text);
			fail("a 9-byte AES key was taken");
		} catch (InvalidKeyException expected) {
		}

		// The same salt string must be given to encrypt and to decrypt along with the password.
		String salt = "c2FsdC1zYWx0LXNhbHQ";
		String salted = AEScrypto.encrypt("password", salt, text);
		assertEquals(text, AEScrypto.decrypt("password", salt, salted));
		assertNotEquals(salted, AEScrypto.encrypt("password", salt, text)); // a fresh IV each time
		try {
			// A wrong password may end either in BadPaddingException or in output that differs
			// from the text; both outcomes pass.
			assertNotEquals(text, AEScrypto.decrypt("wrong password", salt, salted));
		} catch (BadPaddingException expected) {
		}
	}

	@Test
	public void aesDecryptionPrintsNoText() throws Exception {
		String salt = "c2FsdC1zYWx0LXNhbHQ";
		String salted = AEScrypto.encrypt("password", salt, "Is it raining in Haifa?");
		// System.out is swapped for a buffer so that anything decrypt prints can be searched for
		// the plain text.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			AEScrypto.decrypt("password", salt, salted);
		} finally {
			// Restored in finally so that later tests keep the real console even if decrypt
			// throws.
			System.setOut(out);
		}
		// The captured output is the assertion message, so a failure shows what was printed.
		assertFalse(printed.toString(), printed.toString().contains("Haifa"));
	}

	/**
	 * Records each callback of the task in order. With mActivityGone set, doExecute throws
	 * ActivityAccessException; the test then expects no "after" step but still a "clean" step.
	 */
	private static class Steps extends CleanableAsyncTask {
		final List<String> mSteps = new ArrayList<String>();
		final boolean mActivityGone;

		Steps(boolean activityGone) {
			mActivityGone = activityGone;
		}

		@Override
		protected void doBeforeExecute() {
			mSteps.add("before");
		}

		@Override
		protected Integer doExecute(Object... params) throws ActivityAccessException {
			mSteps.add("execute " + params[0]);
			if (mActivityGone) {
				throw new ActivityAccessException();
			}
			return 7;
		}

		@Override
		protected void doAfterExecute(Integer result) {
			mSteps.add("after " + result);
		}

		@Override
		public void cleanData() {
			mSteps.add("clean");
		}
	}

	/**
	 * Bound to an Activity through the super constructor. The test expects a task on a finished
	 * activity to record only "clean".
	 */
	private static class ActivitySteps extends ActivityCleanableAsyncTask {
		final List<String> mSteps = new ArrayList<String>();

		ActivitySteps(Activity activity) {
			super(activity);
		}

		@Override
		protected void doBeforeExecute() {
			mSteps.add("before");
		}

		@Override
		protected Long doExecute(Object... params) {
			mSteps.add("execute");
			return 5L;
		}

		@Override
		protected void doAfterExecute(Long result) {
			mSteps.add("after " + result);
		}

		@Override
		public void cleanData() {
			mSteps.add("clean");
		}
	}

	@Test
	public void cleanableTasksRunTheirStepsAndStopWhenTheActivityIsGone() throws Exception {
		Steps ok = new Steps(false);
		Steps gone = new Steps(true);
		ok.execute("x");
		gone.execute("y");
		Activity live = Robolectric.buildActivity(Activity.class).setup().get();
		Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
		// Finished before its task is executed, so the task starts against an activity that is
		// already gone.
		finished.finish();
		ActivitySteps onLive = new ActivitySteps(live);
		ActivitySteps onFinished = new ActivitySteps(finished);
		onLive.execute();
		onFinished.execute();
		// These sizes are the lengths of the expected lists below: 4 for a normal run (before,
		// execute, after, clean), 3 when execute throws, and 1 when the activity is finished.
		// Waiting for the counts lets the background threads and the main-looper callbacks finish
		// first.
		waitFor(() -> ok.mSteps.size() == 4 && gone.mSteps.size() == 3 && onLive.mSteps.size() == 4 && onFinished.mSteps.size() == 1);
		assertEquals(Arrays.asList("before", "execute x", "after 7", "clean"), ok.mSteps);
		assertEquals(Arrays.asList("before", "execute y", "clean"), gone.mSteps);
		assertEquals(Arrays.asList("before", "execute", "after 5", "clean"), onLive.mSteps);
		assertEquals(Arrays.asList("clean"), onFinished.mSteps);
	}

	@Test
	public void objectFilesAndRawTextAreReadBack() {
		// Save and Load of one handler go through the same named file, so the list read back is
		// the one just written.
		AndroidObjectFileHandler<ArrayList<String>> handler = new AndroidObjectFileHandler<ArrayList<String>>(mContext, "list.bin");
		handler.Save(new ArrayList<String>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("a", "b"), handler.Load());
		// A file name that was never saved gives null from Load rather than an exception.
		assertNull(new AndroidObjectFileHandler<String>(mContext, "never-saved").Load());
		// A raw resource is read whole as text. The expected start is the CSV header line followed
		// by the first data row.
		assertTrue(AndroidObjectFileHandler.readRawTextFile(mContext, R.raw.countrycode_org_csv).startsWith("Country,ISO Codes,Country Code\nAfghanistan,"));
	}

	@Test
	public void aFailedObjectFileSaveKeepsThePreviousFile() {
		AndroidObjectFileHandler<ArrayList<Object>> handler = new AndroidObjectFileHandler<ArrayList<Object>>(mContext, "kept.bin");
		assertTrue(handler.Save(new ArrayList<Object>(Arrays.asList("a"))));
		// A list holding a plain Object cannot be serialized, so Save returns false.
		assertFalse(handler.Save(new ArrayList<Object>(Arrays.asList(new Object())))); // cannot be serialized
		// The previous file survives the failed Save.
		assertEquals(Arrays.asList("a"), handler.Load());
	}

	@Test
	public void applicationDataCollectorGivesTheCertificateHashAndTheMainProcess() throws Exception {
		Signature signature = new Signature("0a0b0c");
		// Robolectric's package-manager shadow lets the test plant the signing certificate that
		// the collector will read.
		shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName()).signatures = new Signature[] {signature};
		// The expected value is built the same way the helper is expected to build it: SHA-1 of
		// the signature bytes (20 bytes), Base64-encoded into 28 characters.
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
		assertEquals(expected, ApplicationDataCollector.getApplicationCertificateSignature(mContext, "signature.txt"));
		// The second argument names a file in external storage that receives the same hash as
		// text.
		assertEquals(expected, new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "signature.txt").toPath())));
		// Under Robolectric the test runs in the app's only process, so it counts as the main one.
		assertTrue(ApplicationDataCollector.isMainProcess(mContext));
	}

	@Test
	public void countryCodesAreReadAndLookedUp() {
		CountryCodes codes = new CountryCodes();
		codes.readCountryCodesFromCSV(mContext);
		CountryCodes.Country israel = codes.getCountryByName("Israel");
		assertEquals("972", israel.Code);
		// A code given with a leading "+" still finds the country stored as "972".
		assertEquals(israel, codes.getCountryByCode("+972"));
		// Two-letter lowercase and three-letter uppercase ISO codes both resolve to the same
		// entry; an unknown code gives null.
		assertEquals(israel, codes.getCountryByIsoCode("il"));
		assertEquals(israel, codes.getCountryByIsoCode("ISR"));
		assertNull(codes.getCountryByIsoCode("XX"));

		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The current country follows the network ISO set on the telephony shadow. An empty ISO
		// gives null.
		shadowOf(telephony).setNetworkCountryIso("il");
		assertEquals(israel, codes.getCurrentCountry(mContext));
		shadowOf(telephony).setNetworkCountryIso("");
		assertNull(codes.getCurrentCountry(mContext));

		// The workbook holds the same countries, without the CSV's header line.
		CountryCodes fromXls = new CountryCodes();
		fromXls.readCountryCodesFromExcelWorkbook(mContext);
		String[] names = codes.getCountryNamesList();
		// The CSV list is compared from index 1, so its entry at index 0 is left out.
		assertArrayEquals(Arrays.copyOfRange(names, 1, names.length), fromXls.getCountryNamesList());
		// ISO_code keeps the two-letter and three-letter codes together in one string, as the
		// first workbook entry shows.
		assertEquals("AF/AFG", fromXls.getCountries()[0].ISO_code);
	}

	@Test
	public void fileToolsCopyMoveReadAndDeleteOldFiles() throws Exception {
		File dir = new File(mContext.getFilesDir(), "tools");
		dir.mkdirs();
		File source = new File(dir, "a.txt");
		Files.write(source.toPath(), "data".getBytes());
		File copy = new File(dir, "b.txt");
		assertTrue(FileTools.copyFile(source, copy));
		assertArrayEquals("data".getBytes(), FileTools.read(copy));
		assertFalse(FileTools.moveFile(source, copy)); // never overwrites
		File moved = new File(dir, "c.log");
		assertTrue(FileTools.moveFile(source, moved));
		assertFalse(source.exists());
		// The source was moved away above, so copying it now fails and returns false.
		assertFalse(FileTools.copyFile(source, new File(dir, "d.txt")));

		// 3 days in milliseconds is 259,200,000. The 1000L keeps the product in long arithmetic.
		// Both files end up older than the 2-day limit used below.
		long old = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		copy.setLastModified(old);
		moved.setLastModified(old);
		// The last argument is a regular expression on file names: b.txt matches and is deleted,
		// while c.log does not match.
		FileTools.deleteFilesOlderThanNdays(2, dir.getPath(), ".*\\.txt");
		assertFalse(copy.exists());
		assertTrue(moved.exists()); // does not match
		// A directory that does not exist must not make the call throw.
		FileTools.deleteFilesOlderThanNdays(2, new File(dir, "missing").getPath(), ".*");
	}

	@Test
	public void myLocationFollowsItsDocumentedUsage() throws Exception {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled on the shadow, locationServicesEnabled is true and fixes can be
		// simulated on that provider.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// MyLocation is a shared singleton, so it is reset before each phase and again in finally
		// to keep state out of other tests.
		MyLocation location = MyLocation.Instance;
		try {
			// onPause, then onResume
			location.reset();
			assertTrue(location.locationServicesEnabled(activity));
			location.getLocation(activity, false);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(32.1234567);
			fix.setLongitude(34.9876543);
			shadowOf(manager).simulateLocation(fix);
			waitFor(() -> location.getUpdatedLocation() != null);
			// The formatted value has five decimals, rounded: 32.1234567 becomes 32.12346 and
			// 34.9876543 becomes 34.98765.
			assertEquals("32.12346", location.getFormattedLatitude());
			assertEquals("34.98765", location.getFormattedLongitude());
			// The fix already received is returned at once, with exactly the simulated latitude
			// (delta 0).
			assertEquals(fix.getLatitude(), location.getLocation(1).getLatitude(), 0);

			// With no fix, the timeout falls back to the last known location; a wait of 0 returns null.
			location.reset();
			assertNull(location.getLocation(0));
			location.getLocation(activity, false);
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			// Even though no fix arrives here, the test expects the last known GPS location to be
			// returned.
			location.setLocationSearchTimeout(10);
			assertEquals("32.12346", location.getFormattedLatitude(location.getLocation(5)));

			location.reset();
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
			// With both GPS and network providers off, location services count as disabled.
			assertFalse(location.locationServicesEnabled(activity));
		} finally {
			location.reset();
		}
	}

	@Test
	public void priorityThreadRunsAtItsPriority() throws Exception {
		final int[] seen = new int[1];
		// The runnable reads the priority from inside the new thread. A one-element array holds
		// the result because a lambda cannot assign a local variable.
		PriorityThread thread = new PriorityThread(() -> seen[0] = Process.getThreadPriority(Process.myTid()));
		// Set before start so the priority is in force when the runnable executes.
		thread.setProcessPriority(Process.THREAD_PRIORITY_LOWEST);
		thread.start();
		thread.join();
		assertEquals(Process.THREAD_PRIORITY_LOWEST, seen[0]);
	}

	@Test
	public void smsHelperSendsALongTextInPartsAndToastsItsResult() throws Exception {
		StringBuilder text = new StringBuilder();
		// Thirty words "word0 " to "word29 " give 10×6 + 20×7 = 200 characters. That is more than
		// one 160-character SMS, so the text is split into the two parts checked below.
		for (int i = 0; i < 30; i++) {
			text.append("word").append(i).append(' ');
		}
		// A radio that answers every SMS-service call with subscription 1 and no extra features.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) java.lang.reflect.Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? false : method.getName().equals("asBinder") ? new android.os.Binder() : null));
		SmsHelper.sendSMS(mContext, "+972501234567", text.toString());
		// Robolectric's SmsManager shadow records the parameters of the last multipart send
		// instead of sending anything.
		ShadowSmsManager.TextMultipartParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+972501234567", sent.getDestinationAddress());
		assertEquals(2, sent.getParts().size());
		// Joining the two parts gives back the whole text, so the split loses no characters.
		assertEquals(text.toString(), sent.getParts().get(0) + sent.getParts().get(1));

		// Fires the sent PendingIntent with RESULT_OK, as the radio would. Idling the main looper
		// runs the receiver, which shows the toast.
		sent.getSentIntents().get(0).send(mContext, Activity.RESULT_OK, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
		// A delivery report with RESULT_CANCELED makes the receiver show the failure toast.
		sent.getDeliveryIntents().get(0).send(mContext, Activity.RESULT_CANCELED, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("SMS not delivered", ShadowToast.getTextOfLatestToast());
		// Each receiver handles one broadcast only.
		sent.getSentIntents().get(0).send(mContext, Activity.RESULT_OK, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Two toasts come from the sent and not-delivered reports; the repeated sent report added
		// none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void bitmapUtilTurnsAndScalesPhotosByTheirExif() throws Exception {
		File photo = new File(mContext.getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// ORIENTATION_ROTATE_90 turns the 400×200 picture upright into 200×400. Scaled to width
		// 100, that gives the 100×200 asserted below.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap upright = BitmapUtil.getFixedOrientationBitmap(mContext, photo, 100, 0);
		assertEquals(100, upright.getWidth());
		assertEquals(200, upright.getHeight());

		File copy = new File(mContext.getCacheDir(), "copy.jpg");
		// The Uri variant also writes the image to the given file. Here the test expects exactly
		// the asked 50×60.
		Bitmap fromUri = BitmapUtil.getFixedOrientationBitmap(mContext, Uri.fromFile(photo), copy, 50, 60);
		assertEquals(50, fromUri.getWidth());
		assertEquals(60, fromUri.getHeight());
		assertTrue(copy.length() > 0);

		File missing = new File(mContext.getCacheDir(), "missing.jpg");
		// For a missing file, the File variant gives null.
		assertNull(BitmapUtil.getFixedOrientationBitmap(mContext, missing, 100, 0));
		try {
			// For the same missing file, the Uri variant throws IOException instead of returning
			// null.
			BitmapUtil.getFixedOrientationBitmap(mContext, Uri.fromFile(missing), copy, 100, 0);
			fail("read a missing file");
		} catch (IOException expected) {
		}
	}
}
