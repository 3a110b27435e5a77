/*
 * Tests of FetchS3Credentials, the singleton whose getters return S3 keys fetched from the TWS
 * server and kept in the preferences under PREF_S3_ACCESS_KEY and PREF_S3_SECRET_KEY. One test
 * lets MainActivity's start trigger the fetch. The other restarts TwsServer on altered data and
 * calls syncS3Credentials directly, checking that stored keys survive a reply that yields none.
 */
package com.dorletec.twsconnect.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorletec.twsconnect.Globals;
import com.dorletec.twsconnect.TwsTestCase;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import twsstub.TwsServer;

public class FetchS3CredentialsTest extends TwsTestCase {

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Globals.PREFS_DOMAIN, Context.MODE_PRIVATE);
	}

	@Test
	public void startFetchesTheKeysIntoThePreferences() {
		// startRegistered alone leads to the fetch; once the access key appears, both getters and
		// both preferences must agree.
		startRegistered();
		FetchS3Credentials credentials = FetchS3Credentials.getInstance(app);
		waitFor(() -> credentials.getS3AccessKey() != null);
		assertEquals("STANDINACCESSKEY", credentials.getS3AccessKey());
		assertEquals("standinSecretKey", credentials.getS3SecretKey());
		assertEquals("STANDINACCESSKEY", prefs().getString(Globals.PREF_S3_ACCESS_KEY, null));
		assertEquals("standinSecretKey", prefs().getString(Globals.PREF_S3_SECRET_KEY, null));
	}

	@Test
	public void aReplyWithoutTwoPartsChangesNothingAndStoredKeysAreKept() throws Exception {
		// The server restarts on a copy of its data whose appid entry names another app, and the
		// test expects the reply for this app to leave the keys unset.
		server.stop();
		File data = File.createTempFile("tws-data", ".txt");
		String text = new String(Files.readAllBytes(new File("stubs/tws-data.txt").toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), text.replace("appid|" + Globals.APP_ID, "appid|ANOTHER_APP").getBytes(StandardCharsets.UTF_8));
		// logo.png is copied beside the new data file, matching its place beside tws-data.txt in
		// stubs/.
		Files.copy(new File("stubs/logo.png").toPath(), new File(data.getParentFile(), "logo.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = TwsServer.start(URI.create(Globals.SERVER).getPort(), data);

		FetchS3Credentials credentials = FetchS3Credentials.getInstance(app);
		credentials.syncS3Credentials();
		// The log line shows the reply was handled; without this wait, the null check could pass
		// before the fetch ran.
		waitFor(() -> logged("Splitting server response."));
		assertNull(credentials.getS3AccessKey());
		assertFalse(prefs().contains(Globals.PREF_S3_ACCESS_KEY));

		// With keys already stored, a second sync over the same reply must keep returning them
		// instead of clearing them.
		prefs().edit().putString(Globals.PREF_S3_ACCESS_KEY, "KEPT").putString(Globals.PREF_S3_SECRET_KEY, "kept").commit();
		credentials.syncS3Credentials();
		assertEquals("KEPT", credentials.getS3AccessKey());
		assertEquals("kept", credentials.getS3SecretKey());
	}
}
