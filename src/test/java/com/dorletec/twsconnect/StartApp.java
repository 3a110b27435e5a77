/*
 * Drives one launch and reports the main screen on standard output instead of asserting. If start
 * opened Settings, the toast is printed; when the company system property is given, that ID is
 * saved in Settings and the result is returned to MainActivity. The test then waits for a company
 * name and, when registration succeeded, for the logo to change from the default TWS drawable.
 * Finally it prints each view's text or state.
 */
package com.dorletec.twsconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.Activities.Settings;
import com.evnobex.twsconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: starts the stand-ins from stubs/, launches the manifest's launcher
 * activity in Robolectric and prints what the main screen shows. On a first start Settings opens;
 * with -Dcompany=ID that ID is typed into Settings and saved, as the user would.
 * Run: mvn -q test -Dtest=StartApp [-Dcompany=ACME]
 */
public class StartApp extends TwsTestCase {

	@Test
	public void launch() {
		MainActivity main = start();
		// null when start opened no activity for a result, so Settings is skipped.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		Intent settings = opened == null ? null : opened.intent;
		String company = System.getProperty("company");
		if (settings != null) {
			System.out.println("Settings opened: " + ShadowToast.getTextOfLatestToast());
			if (company != null) {
				Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
				((EditText) screen.findViewById(R.id.typedCompanyID)).setText(company);
				screen.findViewById(R.id.saveSettings).performClick();
				System.out.println("Saved company ID " + company);
				// Settings' own result code is passed on, so a refused or unchanged ID reaches
				// main the way the screen set it.
				shadowOf(main).receiveResult(settings, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
		}
		// Any text in companyName means registration has finished, showing either the company's
		// name or the unregistered message.
		waitFor(() -> text(main, R.id.companyName).length() > 0);
		ImageView logo = (ImageView) main.findViewById(R.id.companyLogo);
		if (MainActivity.companyInfo != null) {
			// Only a registered company has a logo to fetch; if it never arrives, waitFor fails
			// after 20 seconds.
			waitFor(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.twslogo);
		}
		ImageView status = (ImageView) main.findViewById(R.id.imgOnlineStatus);
		System.out.println("TWSConnect main screen:");
		System.out.println("  company:          " + text(main, R.id.companyName));
		System.out.println("  logo:             " + (shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.twslogo ? "TWS" : "the company's"));
		System.out.println("  clock:            " + text(main, R.id.dateTime));
		System.out.println("  status:           " + (shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.online ? "online" : "offline"));
		System.out.println("  registered users:" + text(main, R.id.txtAvailableUsers));
		System.out.println("  buttons:          " + text(main, R.id.beginButton) + ", " + text(main, R.id.endButton) + ", "
				+ text(main, R.id.breakButton) + ", " + text(main, R.id.mealButton) + ", " + text(main, R.id.prefsButton));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
