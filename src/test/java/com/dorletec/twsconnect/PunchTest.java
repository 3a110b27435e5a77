/*
 * Robolectric tests of punching. punch types an employee ID and password and clicks a punch
 * button. The tests then read what the local TwsServer took: server.punches holds one map of
 * request values per recorded punch, in order. They also read the rows of the app's workstack
 * table through workstack, and the dialogs and toasts shown. The cases cover the four punch
 * actions, refusals before registration and for unknown users, the out-of-sequence reason list,
 * offline queuing, and the photo upload to S3Server with a failed upload recorded in the photos
 * table. The location fields sent with a punch are covered too.
 */
package com.dorletec.twsconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.webservices.FetchS3Credentials;
import com.evnobex.twsconnect.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PunchTest extends TwsTestCase {

	/**
	 * Current text of the employee field; each completed or refused punch is expected to leave it
	 * empty.
	 */
	private static String userField(MainActivity main) {
		return ((EditText) main.findViewById(R.id.userName)).getText().toString();
	}

	/** Gives the device a front camera under this ID. */
	private void addFrontCamera(int id) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(id, front);
	}

	@Test
	public void beginBreakMealAndEndAreStoredSentAndAnswered() {
		MainActivity main = startRegistered();
		// The three arrays run in parallel: button i must be stored in the workstack as module
		// modules[i] and sent with action code actions[i]. For example, the break button is stored
		// as break and sent as action 3.
		int[] buttons = { R.id.beginButton, R.id.breakButton, R.id.mealButton, R.id.endButton };
		String[] modules = { "begin", "break", "meal", "end" };
		String[] actions = { "1", "3", "5", "2" };
		for (int i = 0; i < buttons.length; i++) {
			punch(main, buttons[i], "42", "ann42");
			// row copies i into an effectively final variable for the lambda; the wait holds until
			// row i exists and carries a response.
			int row = i;
			waitFor(() -> workstack("server_response").length > row && workstack("server_response")[row] != null);
			String response = workstack("server_response")[i];
			assertTrue(response, response.startsWith("Ann Smith: " + modules[i] + " recorded at "));
			// dialog returns the newest Server Response dialog, so each pass compares against the
			// reply to its own punch.
			assertEquals(response, message(dialog("Server Response")));
			// The i-th entry in server.punches is the i-th punch the server took, so it lines up
			// with workstack row i.
			assertEquals(actions[i], server.punches.get(i).get("action"));
			assertEquals(modules[i], workstack("action")[i]);
			assertEquals("", userField(main));
		}
	}

	@Test
	public void punchBeforeRegistrationIsRefused() {
		storeCompany("NOPE", false);
		MainActivity main = start();
		waitFor(() -> ((TextView) main.findViewById(R.id.companyName)).getText().toString().equals("No valid registration."));
		punch(main, R.id.beginButton, "42", "ann42");
		assertEquals("The App has not registered with the TWS Server.\n\nReconnect, then try again.", message(dialog("Not Registered")));
		// A punch refused before registration writes no workstack row.
		assertEquals(0, workstack("_id").length);
	}

	@Test
	public void unknownUserAndWrongPasswordAreRefused() {
		MainActivity main = startRegistered();
		// Employee 99 is not among the registered users, so the punch is refused at once with a
		// dialog, the field is cleared and no row is written.
		punch(main, R.id.beginButton, "99", "ann42");
		assertEquals("No such user exists for this Company.", message(dialog("No such User")));
		assertEquals("", userField(main));
		assertEquals(0, workstack("_id").length);

		// A known user with a wrong password is stored and sent. The server's refusal becomes the
		// row's response and is shown, and server.punches gets no entry for it.
		punch(main, R.id.beginButton, "42", "wrong");
		waitFor(() -> workstack("server_response").length == 1 && workstack("server_response")[0] != null);
		assertEquals("Wrong employee ID or password.", workstack("server_response")[0]);
		assertEquals("Wrong employee ID or password.", message(dialog("Server Response")));
		assertTrue(server.punches.isEmpty());
	}

	@Test
	public void outOfSequencePunchAsksForAReasonAndIsSentAgainWithIt() {
		MainActivity main = startRegistered();
		// End as a first punch is out of sequence: the server's reply is shown, and a Choose a
		// Reason list with three items opens.
		punch(main, R.id.endButton, "42", "ann42");
		AlertDialog reasons = dialog("Choose a Reason");
		assertEquals("Punch out of sequence: choose a reason.", message(dialog("Server Response")));
		List<CharSequence> items = Arrays.asList(shadowOf(reasons).getItems());
		assertEquals(3, items.size());
		// Picking Schedule changed sends the punch again with reason 2. The resend is a second
		// workstack row, whose punch_url ends with &reason=2, and it is the only entry in
		// server.punches.
		shadowOf(reasons).clickOnItem(items.indexOf("Schedule changed"));
		waitFor(() -> server.punches.size() == 1);
		assertEquals("2", server.punches.get(0).get("reason"));
		assertEquals("end", server.punches.get(0).get("module"));
		assertTrue(workstack("punch_url")[1].endsWith("&reason=2"));
		waitFor(() -> message(dialog("Server Response")).startsWith("Ann Smith: end recorded at "));
	}

	@Test
	public void offlinePunchIsQueuedAndSoIsThatUsersNextOne() {
		MainActivity main = startRegistered();
		// Without an active network, the begin punch is queued and a toast says so; nothing is
		// sent.
		setOnline(false);
		punch(main, R.id.beginButton, "42", "ann42");
		assertEquals("No connection to Server. Queued for Offline", ShadowToast.getTextOfLatestToast());

		setOnline(true);
		// Back online, the next punch by employee 42 is still queued because 42 already has an
		// unanswered one, while user 7's punch goes out. The server then sees only 7's punch, and
		// rows 0 and 1 keep null responses.
		punch(main, R.id.endButton, "42", "ann42");
		assertEquals("This punch was queued because there were already queued events for this user.", ShadowToast.getTextOfLatestToast());
		punch(main, R.id.beginButton, "7", "bob7");
		waitFor(() -> server.punches.size() == 1);
		assertEquals("7", server.punches.get(0).get("u"));
		assertArrayEquals(new String[] { "42", "42", "7" }, workstack("emp_id"));
		assertNull(workstack("server_response")[0]);
		assertNull(workstack("server_response")[1]);
	}

	@Test
	public void punchTheServerDoesNotAnswerStaysQueued() {
		MainActivity main = startRegistered();
		// With the server stopped, the request fails: the dialog shows the queued message and the
		// row keeps a null response for later syncing.
		server.stop();
		punch(main, R.id.beginButton, "42", "ann42");
		assertEquals("No connection to Server. Queued for Offline", message(dialog("Server Response")));
		assertNull(workstack("server_response")[0]);
	}

	@Test
	public void photoPunchIsSavedUploadedAndAFailedUploadIsRecorded() throws Exception {
		// A front camera, mounted external storage and useCamera Y make the begin punch take a
		// photo; before punching, the test also waits for the S3 keys to be fetched.
		addFrontCamera(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storeCompany("ACME", true);
		MainActivity main = start();
		waitFor(() -> MainActivity.companyInfo != null && FetchS3Credentials.getInstance(app).getS3AccessKey() != null);

		punch(main, R.id.beginButton, "42", "ann42");
		idleFor(1);
		waitFor(() -> server.punches.size() == 1);
		Calendar now = Calendar.getInstance();
		String a = server.punches.get(0).get("a");
		// a is the photo path sent with the punch: /year/month/ for now, then a name ending in
		// _<employee>_ci.jpg for begin; the meal punch below ends in _me.jpg.
		assertTrue(a, a.startsWith(String.format("/%tY/%tm/", now, now)) && a.endsWith("_42_ci.jpg"));
		assertEquals(a, workstack("photo_url")[0]);
		// The photo is kept under the app's external Pictures folder at path a. S3Server stores
		// the object under s3Folder as the bucket plus the prefix in object plus a, with a private
		// canned ACL, and the two files must match byte for byte.
		File photo = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorletec.twsconnect/files/Pictures" + a);
		String object = Globals.S3_BUCKET + "/punchclock.example/images/action_users/acme" + a;
		File uploaded = new File(s3Folder, object);
		waitFor(() -> photo.exists() && uploaded.exists() && uploaded.length() == photo.length());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
		assertEquals("private", s3.acls.get("/" + object));

		// With S3Server stopped, the meal photo's upload fails. The photos table then holds the
		// local file path and the object key without the bucket name.
		s3.stop();
		punch(main, R.id.mealButton, "42", "ann42");
		idleFor(1);
		String[] failed = new String[2];
		// Polls the photos table; failed is an array so the lambda can fill it with the first
		// row's two columns.
		waitFor(() -> {
			Cursor c = new PhotoDbHelper(app).getReadableDatabase().rawQuery("SELECT fileURI, photo_url FROM photos", null);
			if (c.moveToFirst()) {
				failed[0] = c.getString(0);
				failed[1] = c.getString(1);
			}
			c.close();
			return failed[0] != null;
		});
		String meal = server.punches.get(1).get("a");
		assertTrue(meal, meal.endsWith("_42_me.jpg"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorletec.twsconnect/files/Pictures" + meal).getPath(), failed[0]);
		assertEquals("punchclock.example/images/action_users/acme" + meal, failed[1]);
	}

	@Test
	public void punchWithTheCameraOffLeavesTheFrontCameraClosed() {
		// Camera 0 has a default CameraInfo, which faces back, and camera 1 faces front. With
		// useCamera N, the punch must be sent without camera 1 being the last one opened.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		addFrontCamera(1);
		MainActivity main = startRegistered();
		punch(main, R.id.beginButton, "42", "ann42");
		waitFor(() -> server.punches.size() == 1);
		assertNotEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void knownLocationIsAddedToThePunch() {
		// Location permissions are granted before start, and the simulated GPS fix must reach
		// main.mLatitude before the punch.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity main = startRegistered();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-74.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		waitFor(() -> main.mLatitude != 0);

		punch(main, R.id.beginButton, "42", "ann42");
		waitFor(() -> server.punches.size() == 1);
		// The coordinates are sent as lat and lng and appended in that order to the stored
		// punch_url, here &lat=40.5&lng=-74.25.
		assertEquals("40.5", server.punches.get(0).get("lat"));
		assertEquals("-74.25", server.punches.get(0).get("lng"));
		assertTrue(workstack("punch_url")[0].endsWith("&lat=40.5&lng=-74.25"));
	}
}
