/*
 * Tests of OfflinePunchSyncService. Punches are queued while the device is offline, then the
 * service start that MainActivity queued is built and its onHandleIntent is run directly on the
 * test thread. The outcome is read from the workstack rows, server.punches, and the log messages
 * that report each run's result: sent, failed or nothing to do.
 */
package com.dorletec.twsconnect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.TwsTestCase;
import com.evnobex.twsconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflinePunchSyncServiceTest extends TwsTestCase {

	/** Runs the service that the main screen's tick started, handling its intent as the host's worker thread would. */
	private void runStartedService() {
		// Each call consumes one start request queued on the application.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(OfflinePunchSyncService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void sendsTheFirstQueuedPunchAndBroadcastsTheResult() {
		MainActivity main = startRegistered();
		setOnline(false);
		punch(main, R.id.beginButton, "42", "ann42");
		punch(main, R.id.endButton, "42", "ann42");

		// Offline, the run sends nothing, and row 0 keeps a null response.
		runStartedService();
		assertNull(workstack("server_response")[0]);
		assertTrue(server.punches.isEmpty());

		setOnline(true);
		// Online, one run sends only the oldest queued punch: row 0 gets its reply, row 1 (42's
		// end) stays unanswered, and the server has one punch.
		runStartedService();
		waitFor(() -> workstack("server_response")[0] != null);
		String response = workstack("server_response")[0];
		assertTrue(response, response.startsWith("Ann Smith: begin recorded at "));
		assertNull(workstack("server_response")[1]);
		waitFor(() -> logged("Did some offline processing. Result: Successfully processed a background punch:\n" + response));
		assertEquals(1, server.punches.size());
	}

	@Test
	public void aPunchTheServerDoesNotAnswerStaysQueued() {
		MainActivity main = startRegistered();
		setOnline(false);
		punch(main, R.id.beginButton, "42", "ann42");
		setOnline(true);
		server.stop();
		runStartedService();
		// Nothing follows the newline in the failure message because no reply arrived, and the row
		// stays queued.
		waitFor(() -> logged("Did some offline processing. Result: Failed to process a background punch:\n"));
		assertNull(workstack("server_response")[0]);
	}

	@Test
	public void nothingQueuedBroadcastsNothingToDo() {
		startRegistered();
		runStartedService();
		waitFor(() -> logged("Did some offline processing. Result: Nothing to do in background"));
	}
}
