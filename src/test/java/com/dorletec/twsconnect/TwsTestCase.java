/*
 * Base for the Robolectric tests. Before each test it clears MainActivity's static company fields
 * and the FetchS3Credentials singleton, so nothing carries over between tests in one JVM. It then
 * starts TwsServer and S3Server on the ports in Globals.SERVER and Globals.S3_ENDPOINT, and stops
 * both after the test. The helpers build MainActivity from the launch intent and type and click
 * punches. Among the readers, waitFor polls for background work while idling the main looper,
 * dialog finds a shown AlertDialog by title, and workstack reads one column of the app's database.
 */
package com.dorletec.twsconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.webservices.FetchS3Credentials;
import com.evnobex.twsconnect.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twsstub.S3Server;
import twsstub.TwsServer;

/** Starts the stand-ins on the ports that the app's settings name, and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class TwsTestCase {

	/**
	 * Some tests stop this server and assign a new one, and stopStandIns then stops whichever
	 * instance the field holds.
	 */
	protected TwsServer server;
	protected S3Server s3;
	/**
	 * Temporary folder under which S3Server writes each object as <bucket>/<key>.
	 */
	protected File s3Folder;
	protected Application app;
	/**
	 * The network saved by setOnline(false) for setOnline(true) to restore. It stays null until
	 * then, so calling setOnline(true) first leaves the device without a network.
	 */
	private NetworkInfo network;

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MainActivity.companyInfo = null;
		MainActivity.companyID = null;
		// sInstance is private; clearing it by reflection keeps the next getInstance from
		// returning the previous test's object.
		Field instance = FetchS3Credentials.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// getPort returns -1 when an address names no port, so the twsconnect.server and
		// twsconnect.s3endpoint properties must give a URL with host and port.
		server = TwsServer.start(URI.create(Globals.SERVER).getPort(), new File("stubs/tws-data.txt"));
		s3Folder = Files.createTempDirectory("s3").toFile();
		s3 = S3Server.start(URI.create(Globals.S3_ENDPOINT).getPort(), s3Folder);
	}

	@After
	public void stopStandIns() {
		server.stop();
		s3.stop();
	}

	/** Takes the device's network away, or gives it back. */
	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/**
	 * Writes the two preferences that MainActivity and Settings read; commit writes synchronously,
	 * so a start right after sees them.
	 */
	protected void storeCompany(String companyID, boolean useCamera) {
		app.getSharedPreferences(Globals.PREFS_DOMAIN, Context.MODE_PRIVATE).edit()
				.putString("companyID", companyID).putString("useCamera", useCamera ? "Y" : "N").commit();
	}

	/** Starts the manifest's launcher activity and lets its registration (3 s after start) run. */
	protected MainActivity start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idleFor(3);
		return main;
	}

	protected MainActivity startRegistered() {
		storeCompany("ACME", false);
		MainActivity main = start();
		// Registration's reply comes from background work, so this waits past the three idled
		// seconds until companyInfo is set.
		waitFor(() -> MainActivity.companyInfo != null);
		return main;
	}

	protected static void idleFor(int seconds) {
		// Advances the main looper's clock and runs the work that falls due in that span, such as
		// the sync start 59 seconds later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Idles the main looper until the background work makes cond true. */
	protected static void waitFor(BooleanSupplier cond) {
		// Gives up after 20 seconds of wall time with a failed assertion. Each pass idles the
		// looper so that callbacks posted by background threads run, then sleeps 20 ms before
		// testing again.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static boolean logged(String message) {
		// True only for an exact match of a whole message logged under APP_TAG.
		return ShadowLog.getLogsForTag(Globals.APP_TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	/** The newest shown dialog with this title, waiting for it to appear. */
	protected static AlertDialog dialog(String title) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// The loop keeps the last match in the shown list, so a repeated title yields the
			// newest dialog.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void punch(MainActivity main, int button, String user, String password) {
		((EditText) main.findViewById(R.id.userName)).setText(user);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(button).performClick();
	}

	/** Column values of the workstack rows, oldest first. */
	protected String[] workstack(String column) {
		// column is pasted into the SQL, so callers pass a column name. Ordering by _id, the
		// ROWID, gives the rows in insertion order.
		Cursor c = new DbHelper(app).getReadableDatabase().rawQuery("SELECT " + column + " FROM workstack ORDER BY _id", null);
		String[] values = new String[c.getCount()];
		// An empty table yields an empty array, which the tests check by length 0.
		for (int i = 0; c.moveToNext(); i++) {
			values[i] = c.getString(0);
		}
		c.close();
		return values;
	}
}
