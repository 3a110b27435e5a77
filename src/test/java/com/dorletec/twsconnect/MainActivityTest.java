/*
 * Robolectric tests of the main screen's start. Each test builds MainActivity through
 * TwsTestCase's start, or through startRegistered, which first stores the ACME company ID. It then
 * reads views, the static MainActivity.companyInfo, started intents and toasts. Background results
 * are awaited with waitFor, which idles the main looper until a condition holds. The first-start
 * test follows the Settings round trip: the for-result intent that MainActivity starts is fed to a
 * Settings activity, and Settings' result is handed back with receiveResult.
 */
package com.dorletec.twsconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.Activities.Settings;
import com.dorletec.twsconnect.services.OfflinePunchSyncService;
import com.dorletec.twsconnect.utilities.TWSServerUtilities;
import com.evnobex.twsconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends TwsTestCase {

	/**
	 * Text of the TextView with this id as a String, so it can be compared or matched.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Resource id that the ImageView's current drawable was created from, as Robolectric's shadow
	 * reports it; the tests compare it with R.drawable.online and offline to read the status icon.
	 */
	private static int imageRes(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsClockOnlineStatusAndUsersAndTicksStartTheSyncService() {
		MainActivity main = startRegistered();
		// The clock must read a two-digit hour and minute, AM or PM, two spaces, a month word, a
		// two-digit day, a comma and a four-digit year; the actual text is the failure message.
		assertTrue(text(main, R.id.dateTime), text(main, R.id.dateTime).matches("\\d\\d:\\d\\d [AP]M  \\w+ \\d\\d, \\d{4}"));
		assertEquals(R.drawable.online, imageRes(main, R.id.imgOnlineStatus));
		// The count is shown with a leading space; 3 agrees with numberOfRegisteredUsers in
		// registrationSetsCompanyEmployeesAndLogo.
		assertEquals(" 3", text(main, R.id.txtAvailableUsers));

		// The sync service is started once at start, and after 59 more seconds of looper time a
		// further start of it is queued, so the start repeats on a timer.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(OfflinePunchSyncService.class.getName(), sync.getComponent().getClassName());
		idleFor(59);
		assertEquals(OfflinePunchSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void firstStartOpensSettingsAndRegistersWithTheNewCompanyID() {
		MainActivity main = start();
		// With no company ID stored, start shows this toast, opens Settings for a result, and
		// companyName shows the unregistered text meanwhile.
		assertEquals("No preferences found or not valid. You need to specify an API Key.", ShadowToast.getTextOfLatestToast());
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), request.getComponent().getClassName());
		waitFor(() -> text(main, R.id.companyName).equals("No valid registration."));

		// Settings is built from the exact request intent so that its result can be routed back to
		// main.
		Settings settings = Robolectric.buildActivity(Settings.class, request).setup().get();
		((EditText) settings.findViewById(R.id.typedCompanyID)).setText("ACME");
		settings.findViewById(R.id.saveSettings).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Main receives the result as the framework would deliver it, then registers with the
		// saved ID; the company name comes from the server's data.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		waitFor(() -> text(main, R.id.companyName).equals("Acme Corp"));
		assertEquals(R.drawable.online, imageRes(main, R.id.imgOnlineStatus));
	}

	@Test
	public void registrationSetsCompanyEmployeesAndLogo() throws Exception {
		MainActivity main = startRegistered();
		waitFor(() -> text(main, R.id.companyName).equals("Acme Corp"));
		// companyInfo[3] holds the employees as a map from employee ID to name; for example, 42
		// maps to Ann Smith.
		assertEquals("Ann Smith", ((java.util.Map<?, ?>) MainActivity.companyInfo[3]).get("42"));
		assertEquals(3, TWSServerUtilities.numberOfRegisteredUsers());

		ImageView logo = (ImageView) main.findViewById(R.id.companyLogo);
		// The logo arrives from background work, so the test waits until the view holds a
		// BitmapDrawable that is 80 pixels wide instead of the packaged drawable.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 80);
		// an empty logo URL fails quietly, and the task finishes
		main.new fetchLogoInBackground().execute("").get();
	}

	@Test
	public void unknownCompanyIsNotRegistered() {
		// NOPE is an ID that the test expects registration to reject, which leaves companyInfo
		// null and the status icon offline.
		storeCompany("NOPE", false);
		MainActivity main = start();
		waitFor(() -> text(main, R.id.companyName).equals("No valid registration."));
		assertEquals(null, MainActivity.companyInfo);
		assertEquals(R.drawable.offline, imageRes(main, R.id.imgOnlineStatus));
	}

	@Test
	public void optionsMenuSettingsOpensSettings() {
		storeCompany("ACME", false);
		MainActivity main = start();
		// PopupMenu supplies a Menu instance for onCreateOptionsMenu to inflate into, since the
		// test runs without an action bar.
		Menu menu = new PopupMenu(main, null).getMenu();
		main.onCreateOptionsMenu(menu);
		// The menu_settings item must be consumed (true) and must start Settings for a result.
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.menu_settings)));
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
