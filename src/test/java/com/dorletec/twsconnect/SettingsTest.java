/*
 * Robolectric tests of the Settings screen. Settings is opened either from the registered main
 * screen's preferences button, using the for-result intent that MainActivity starts, or built
 * directly over stored preferences. The tests read its company field, camera toggle, employee list
 * and dialogs, and then the preferences it writes: companyID and useCamera ("Y" or "N"). The
 * camera choice is expected to be saved even when the company ID is refused or unchanged.
 */
package com.dorletec.twsconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.Activities.Settings;
import com.evnobex.twsconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends TwsTestCase {

	/** Opens Settings from the registered main screen's button, as its user would. */
	private Settings openSettings() {
		// startRegistered stores ACME with the camera off, which the fields are then expected to
		// show.
		MainActivity main = startRegistered();
		main.findViewById(R.id.prefsButton).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Settings.class, request).setup().get();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Globals.PREFS_DOMAIN, Context.MODE_PRIVATE);
	}

	@Test
	public void showsStoredSettingsAndListsEmployees() {
		Settings settings = openSettings();
		assertEquals("ACME", ((EditText) settings.findViewById(R.id.typedCompanyID)).getText().toString());
		assertFalse(((ToggleButton) settings.findViewById(R.id.toggleCamera)).isChecked());

		ListView users = (ListView) settings.findViewById(R.id.usersList);
		// populateItems lays out the list's rows so that getChildAt can reach them; the loop finds
		// Ann Smith's row by name instead of assuming a position, and her second line shows her
		// employee ID.
		shadowOf(users).populateItems();
		assertEquals(3, users.getCount());
		int ann = -1;
		for (int i = 0; i < users.getChildCount(); i++) {
			if (((TextView) users.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals("Ann Smith")) {
				ann = i;
			}
		}
		assertEquals("Employee ID: 42", ((TextView) users.getChildAt(ann).findViewById(android.R.id.text2)).getText().toString());
		shadowOf(users).performItemClick(ann);
		// Tapping a row shows a dialog with this title, whose message holds the employee's name
		// and ID.
		AlertDialog tapped = dialog("ListView OnClick");
		assertTrue(message(tapped), message(tapped).contains("Ann Smith") && message(tapped).contains("Employee ID: 42"));
	}

	@Test
	public void emptyCompanyIDIsRefusedButTheCameraChoiceIsSaved() {
		Settings settings = openSettings();
		((ToggleButton) settings.findViewById(R.id.toggleCamera)).setChecked(true);
		((EditText) settings.findViewById(R.id.typedCompanyID)).setText("");
		// An empty ID is refused with a dialog and Settings stays open, yet useCamera is already
		// saved as Y while companyID keeps ACME.
		settings.findViewById(R.id.saveSettings).performClick();
		assertEquals("You need to specify a Company ID.", message(dialog("Nothing typed in!")));
		assertFalse(settings.isFinishing());
		assertEquals("Y", prefs().getString("useCamera", null));
		assertEquals("ACME", prefs().getString("companyID", null));
	}

	@Test
	public void unchangedCompanyIDCancelsAndSavesTheCameraChoice() {
		// With ACME and the camera on stored, saving the same ID finishes Settings with
		// RESULT_CANCELED and still saves the toggle's new state as N.
		storeCompany("ACME", true);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertTrue(((ToggleButton) settings.findViewById(R.id.toggleCamera)).isChecked());
		((ToggleButton) settings.findViewById(R.id.toggleCamera)).setChecked(false);
		settings.findViewById(R.id.saveSettings).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
		assertEquals("N", prefs().getString("useCamera", null));
	}
}
