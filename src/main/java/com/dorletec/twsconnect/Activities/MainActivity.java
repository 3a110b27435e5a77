/*
 * Runs a time-clock screen. On creation it either registers with the server or reuses the company
 * data already held in static fields, and it starts a repeating tick that refreshes the clock and
 * the connectivity icon and launches OfflinePunchSyncService. Each of the four punch buttons
 * checks the typed username against the registered employee map, bcrypt-hashes the password with
 * the server-supplied salt and calls punchIt. punchIt builds a GET URL from the current time and
 * location, can take a front-camera photo that is saved and handed to S3Upload, and inserts a row
 * into the local workstack table. When the device is online and nothing is queued for that user,
 * fetchPunchXML sends the punch and stores the reply on that row; getXMLPunchResponse may then
 * show a reason picker that calls punchIt again with a reason code.
 */
package com.dorletec.twsconnect.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dorletec.twsconnect.DbHelper;
import com.dorletec.twsconnect.Globals;
import com.dorletec.twsconnect.PhotoDbHelper;
import com.dorletec.twsconnect.services.OfflinePunchSyncService;
import org.mindrot.jbcrypt.BCrypt;

import com.dorletec.twsconnect.utilities.TWSServerUtilities;
import com.dorletec.twsconnect.webservices.FetchS3Credentials;
import com.evnobex.twsconnect.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("DefaultLocale")
public class MainActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Read from preferences by readPreferences; it is the c= parameter of every request URL and
	 * part of the S3 object key.
	 */
	public static String companyID;
	/**
	 * Holds the array returned by getXMLRegisterResponse: [0] company name, [1] bcrypt salt, [2]
	 * logo URL, [3] a HashMap from employee ID to name. Null means not registered; the button
	 * handlers and setConnectivityStatus test for that. Because the field is static it outlives an
	 * activity instance inside the same process, which is why onCreate skips registration when it
	 * is already set.
	 */
	public static Object[] companyInfo;
	/**
	 * Holds one of the action codes "1", "2", "3" or "5" set by the buttons, so the watchdog
	 * reason dialog in getXMLPunchResponse can repeat the same punch with a reason attached.
	 */
	public static String lastPunchId; // the ID of the punch we are performing
	/**
	 * Defaults to Globals.APP_ID when preferences lack "appID". Only the registration URL uses it;
	 * punchIt declares a local with the same name that reads Globals.APP_ID directly.
	 */
	public static String appID;
	/**
	 * Checked at the end of each tick: while false the tick schedules itself again.
	 */
	public boolean isPaused = false;
	/**
	 * Becomes true once the tick chain has been posted, so onActivityResult starts a second chain
	 * only if none is running. The local variable of the same name in onOptionsItemSelected
	 * shadows it and leaves it unchanged.
	 */
	public boolean handled = false;
	public boolean offlineHandled = false;
	/**
	 * True only when the stored "useCamera" preference is exactly "Y"; punchIt opens the camera
	 * and records photo_url only when it is set.
	 */
	public boolean useCamera;
	public int onResumeCount = 0;
	/**
	 * Written by the location listener. Zero stands for "no fix yet", and punchIt leaves out
	 * lat/lng while either coordinate is still 0.
	 */
	public double mLatitude = 0;
	public double mLongitude = 0;

	private Bitmap bmp;
	/**
	 * Used only by surfaceCreated; punchIt opens its own local camera rather than using this
	 * field.
	 */
	private Camera mCamera; // Camera
	private ImageView iv_image; // Image View
	private SurfaceHolder sHolder; // Surface Holder
	private SurfaceView sv; // Surface View
	/**
	 * Created while the activity is being constructed on the main thread, so everything posted to
	 * it (the tick and the delayed registration) runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();
	private LocationListener locationListener;
	/**
	 * Runs once a second after onCreate, then every 59 seconds for as long as isPaused stays
	 * false. It keeps the clock text and the online/offline indicator current and gives the sync
	 * service another start on each pass.
	 */
	private Runnable updateTime = new Runnable() {

		public void run() {

			Log.d(Globals.APP_TAG, "\nTick...");

			// now update the UI.
			TextView tvDateTime = (TextView) findViewById(R.id.dateTime);
			Calendar cal = Calendar.getInstance();

			// %tI gives a two-digit 12-hour hour, %Tp an uppercase AM/PM and %tB the full month
			// name. At 9:05 pm on day 7 the text becomes "09:05 PM  <Month> 07, <year>", with two
			// spaces before the month.
			String hour = String.format(Locale.getDefault(), "%tI", cal);
			String minute = String.format(Locale.getDefault(), "%tM", cal);
			String amPM = String.format(Locale.getDefault(), "%Tp", cal);
			String day = String.format(Locale.getDefault(), "%td", cal);
			String month = String.format(Locale.getDefault(), "%tB", cal);
			String year = String.valueOf(cal.get(Calendar.YEAR));
			String mydate = hour + ":" + minute + " " + amPM + "  " + month + " " + day + ", " + year;

			tvDateTime.setText(mydate);

			// Set up connectivity indicator and other stuff
			// which is dependent on having this company's data
			// locally.

			setConnectivityStatus();

			// Calling startService on a service that is already running delivers one more start
			// command rather than creating a second instance, so a tick every 59 seconds keeps
			// prompting the offline sync.
			Log.i(Globals.APP_TAG, "Launching sync service.");
			Intent syncIntent = new Intent(MainActivity.this, OfflinePunchSyncService.class);
			startService(syncIntent);

			// The chain continues only through this repost; onDestroy removes any pending repost.
			if (!isPaused)
				handler.postDelayed(updateTime, 59000);
		}
	};

	/**
	 * Receives broadcasts sent under Globals.BROADCAST_KEY, which presumably report sync results,
	 * and only logs the Globals.BROADCAST_RESPONSE extra. It is registered in onResume and
	 * unregistered in onPause; the two calls must stay paired because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				Log.i(Globals.APP_TAG, "Did some offline processing. Result: " + bundle.getString(Globals.BROADCAST_RESPONSE));
			}

		}

	};

	/**
	 * Shows the online icon only when the network is up and registration has succeeded
	 * (companyInfo non-null); if either is missing it shows offline. It also writes the
	 * registered-user count with a leading space, for example " 12", when that view is present in
	 * the current layout.
	 */
	public void setConnectivityStatus() {
		ImageView imgConnectivity = (ImageView) findViewById(R.id.imgOnlineStatus);

		if (TWSServerUtilities.isConnected(MainActivity.this) && (companyInfo != null)) {
			imgConnectivity.setImageDrawable(getResources().getDrawable(R.drawable.online));
		} else {
			imgConnectivity.setImageDrawable(getResources().getDrawable(R.drawable.offline));
		}

		TextView txtUsers = (TextView) findViewById(R.id.txtAvailableUsers);

		if (txtUsers != null) {
			txtUsers.setText(String.format(" %1$d", TWSServerUtilities.numberOfRegisteredUsers()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(receiver);
		// The keep-screen-on flag added in onResume is removed here, so the screen can sleep only
		// while the activity is not in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i(Globals.APP_TAG, "Allowing Sleep Mode.");
	}

	@Override
	public void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i(Globals.APP_TAG, "Preventing Sleep Mode, also: paused: " + isPaused + ", handled: " + handled);

		registerReceiver(receiver, new IntentFilter(Globals.BROADCAST_KEY));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels the pending tick so it can no longer reach into views after destruction, and
		// stops the GPS and network updates that getLocation registered with the same listener.
		handler.removeCallbacks(updateTime);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	/** Create and run when the program is started. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		setTitle("TimeWellScheduled");

		// determine screens available
		boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);

		// The orientation lock comes from a boolean resource, so resource qualifiers can give
		// different device classes portrait-only or landscape-only layouts.
		if (isPortraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Marks the tick chain as started; the first tick runs one second from now.
		handled = true;
		handler.postDelayed(updateTime, 1000);
		// Location updates start before registration, so coordinates may already be available when
		// the first punch is made.
		getLocation();

		// If we haven't registered with the server yet,
		// get our preferences.
		if (companyInfo == null) {
			// This path runs when no registration is held in this process.
			Log.v(Globals.APP_TAG, "Company Info is Null.");

			// If preferences lack a companyID, this opens Settings and leaves companyID null;
			// registerWithServer then returns false and the company-name field reports no valid
			// registration.
			readPreferences();

			// After 3 seconds it sends the verify request, for example
			// "<endpoint>?action=0&module=verify&appid=A1&c=C9". The reply is parsed by
			// fetchRegistrationXML.onPostExecute through registerWithServer.
			handler.postDelayed(new Runnable() {
				public void run() {

					final String registerString = String.format("%s?action=0&module=verify&appid=%s&c=%s", Globals.API_ENDPOINT, appID, companyID);
					Log.v(Globals.APP_TAG, "Register String:\n" + registerString);
					new fetchRegistrationXML().execute(registerString);
					// Also refreshes the S3 credentials that S3Upload reads before each photo
					// upload.
					FetchS3Credentials.getInstance(MainActivity.this).syncS3Credentials();
				}
			}, 3000); // Waits 3 seconds, then performs Register Action
		} else {

			// We have registered before, get the company info set up.
			Log.v(Globals.APP_TAG, "We have registered before:\n" + companyInfo[0]);
			// Cached registration: index 0 is the company name and index 2 is the logo URL passed
			// to fetchLogoInBackground.
			TextView tvCompanyName = (TextView) findViewById(R.id.companyName);
			tvCompanyName.setText(companyInfo[0].toString());

			// Get the company's logo image.
			new fetchLogoInBackground().execute(companyInfo[2].toString());
			FetchS3Credentials.getInstance(MainActivity.this).syncS3Credentials();

		}

		// Captured so the anonymous click listeners below can refer to the activity; inside them,
		// this refers to the listener.
		final Activity activity = this;

		Button prefsButton = (Button) findViewById(R.id.prefsButton);

		// React to the button
		prefsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// go to the preferences screen
				Intent startNewActivityOpen = new Intent(activity, Settings.class);
				// Uses request code 0; onActivityResult ignores the request code and acts only on
				// the result code.
				startActivityForResult(startNewActivityOpen, 0);
			}
		});

		// START BUTTON
		Button beginButton = (Button) findViewById(R.id.beginButton);

		// React to the START button
		beginButton.setOnClickListener(new View.OnClickListener() {
			// The BEGIN handler hides the keyboard, refuses to continue without a registration,
			// hashes the typed password, checks the username against the employee map and sends
			// action "1", module "begin". The END, MEAL and BREAK handlers below follow the same
			// steps, differing only in code and module.
			public void onClick(View v) {
				// go punch in

				EditText typedUsername = (EditText) findViewById(R.id.userName);
				EditText typedPassword = (EditText) findViewById(R.id.password);

				// remove keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(typedUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(typedPassword.getWindowToken(), 0);

				// determine if we're registered with the server
				if (companyInfo == null) {

					// When not registered, the error dialog appears and the typed fields are kept,
					// so the user can retry once the device is registered.
					emitError("Not Registered", "The App has not registered with the TWS Server.\n\nReconnect, then try again.");

				} else {

					// we have registered, move forward.
					@SuppressWarnings("unchecked")
					Map<String, String> employees = (HashMap<String, String>) companyInfo[3];

					// hash the password with salt we got from registration.
					String passwordAsbCryptHash = BCrypt.hashpw(typedPassword.getText().toString(), companyInfo[1].toString());

					// match the value they entered as a username. (1st attempt)
					if (employees.containsKey(typedUsername.getText().toString())) {

						// We have this user in our list, proceed.
						lastPunchId = "1";
						// The typed username has to be a key of companyInfo[3], which
						// getXMLRegisterResponse fills with employee IDs. The password leaves the
						// device only as a bcrypt hash computed with the registration salt; the
						// same password and salt always give the same hash, which is what lets the
						// server compare it.
						punchIt("1", "begin", null, typedUsername.getText().toString(), passwordAsbCryptHash);

					} else {

						// proactively alert the user here.
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						// For an unknown username, the dialog is shown and cleanUI empties both
						// fields behind it.
						alertDialog.setTitle("No such User");
						alertDialog.setMessage("No such user exists for this Company.");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alertDialog.setIcon(R.drawable.twslogo);
						alertDialog.show();

						cleanUI();
					}

				}

			}
		});

		// END BUTTON
		Button endButton = (Button) findViewById(R.id.endButton);

		// React to the END button
		endButton.setOnClickListener(new View.OnClickListener() {
			// The END handler sends action "2" with module "end".
			public void onClick(View v) {
				// go punch in

				EditText typedUsername = (EditText) findViewById(R.id.userName);
				EditText typedPassword = (EditText) findViewById(R.id.password);

				// remove keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(typedUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(typedPassword.getWindowToken(), 0);

				// determine if we're registered with the server
				if (companyInfo == null) {

					emitError("Not Registered", "The App has not registered with the TWS Server.\n\nReconnect, then try again.");

				} else {

					// we have registered, move forward.
					@SuppressWarnings("unchecked")
					Map<String, String> employees = (HashMap<String, String>) companyInfo[3];

					// hash the password with salt we got from registration.
					String passwordAsbCryptHash = BCrypt.hashpw(typedPassword.getText().toString(), companyInfo[1].toString());

					// match the value they entered as a username. (1st attempt)
					if (employees.containsKey(typedUsername.getText().toString())) {

						// We have this user in our list, proceed.
						lastPunchId = "2";
						// lastPunchId is set before punchIt so that a watchdog reply can repeat
						// this same action.
						punchIt("2", "end", null, typedUsername.getText().toString(), passwordAsbCryptHash);

					} else {

						// proactively alert the user here.
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle("No such User");
						alertDialog.setMessage("No such user exists for this Company.");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alertDialog.setIcon(R.drawable.twslogo);
						alertDialog.show();

						cleanUI();
					}

				}

			}
		});

		// MEAL BUTTON
		Button mealButton = (Button) findViewById(R.id.mealButton);

		// React to the MEAL button
		mealButton.setOnClickListener(new View.OnClickListener() {
			// The MEAL handler sends action "5" with module "meal"; no button uses code "4".
			public void onClick(View v) {
				// go punch in

				EditText typedUsername = (EditText) findViewById(R.id.userName);
				EditText typedPassword = (EditText) findViewById(R.id.password);

				// remove keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(typedUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(typedPassword.getWindowToken(), 0);

				// determine if we're registered with the server
				if (companyInfo == null) {

					emitError("Not Registered", "The App has not registered with the TWS Server.\n\nReconnect, then try again.");

				} else {

					// we have registered, move forward.
					@SuppressWarnings("unchecked")
					Map<String, String> employees = (HashMap<String, String>) companyInfo[3];

					// hash the password with salt we got from registration.
					String passwordAsbCryptHash = BCrypt.hashpw(typedPassword.getText().toString(), companyInfo[1].toString());

					// match the value they entered as a username. (1st attempt)
					if (employees.containsKey(typedUsername.getText().toString())) {

						// We have this user in our list, proceed.
						lastPunchId = "5";
						// lastPunchId "5" is mapped back to "meal" by the reason dialog in
						// getXMLPunchResponse.
						punchIt("5", "meal", null, typedUsername.getText().toString(), passwordAsbCryptHash);

					} else {

						// proactively alert the user here.
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle("No such User");
						alertDialog.setMessage("No such user exists for this Company.");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alertDialog.setIcon(R.drawable.twslogo);
						alertDialog.show();

						cleanUI();
					}

				}

			}
		});

		// BREAK BUTTON
		Button breakButton = (Button) findViewById(R.id.breakButton);

		// React to the BREAK button
		breakButton.setOnClickListener(new View.OnClickListener() {
			// The BREAK handler sends action "3" with module "break".
			public void onClick(View v) {
				// go punch in

				EditText typedUsername = (EditText) findViewById(R.id.userName);
				EditText typedPassword = (EditText) findViewById(R.id.password);

				// remove keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(typedUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(typedPassword.getWindowToken(), 0);

				// determine if we're registered with the server
				if (companyInfo == null) {

					emitError("Not Registered", "The App has not registered with the TWS Server.\n\nReconnect, then try again.");

				} else {

					// we have registered, move on to regular stuff.
					@SuppressWarnings("unchecked")
					Map<String, String> employees = (HashMap<String, String>) companyInfo[3];

					// hash the password with salt we got from registration.
					String passwordAsbCryptHash = BCrypt.hashpw(typedPassword.getText().toString(), companyInfo[1].toString());

					// match the value they entered as a username. (1st attempt)
					if (employees.containsKey(typedUsername.getText().toString())) {

						// We have this user in our list, proceed.
						lastPunchId = "3";
						// lastPunchId "3" is mapped back to "break" by the reason dialog in
						// getXMLPunchResponse.
						punchIt("3", "break", null, typedUsername.getText().toString(), passwordAsbCryptHash);

					} else {

						// proactively alert the user here.
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle("No such User");
						alertDialog.setMessage("No such user exists for this Company.");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alertDialog.setIcon(R.drawable.twslogo);
						alertDialog.show();

						cleanUI();
					}

				}

			}
		});
	}

	/**
	 * One listener is registered with both the GPS and network providers, each set to at most one
	 * update per 5000 ms and at least 1 m of movement. Whichever provider reports last decides the
	 * stored coordinates.
	 */
	private void getLocation() {

		// Get the location manager
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {

			// Only the coordinates are kept, with no accuracy or timestamp, so a later network fix
			// replaces an earlier GPS fix and the other way round.
			public void onLocationChanged(Location location) {
				// Called when a new location is found by a location
				// provider.

				mLongitude = location.getLongitude();
				mLatitude = location.getLatitude();

			}

			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// requestLocationUpdates throws IllegalArgumentException for a provider the device lacks.
		// Each provider is therefore wrapped on its own, so a missing GPS provider does not stop
		// the network registration.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
		} catch (IllegalArgumentException iae) {
			Log.v(Globals.APP_TAG, "No GPS Provider Available.");
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, locationListener);
		} catch (IllegalArgumentException iae) {
			Log.v(Globals.APP_TAG, "No NETWORK Provider Available.");
		}

	}

	// Raise an error to the user, human readable, in a dialog.
	public void emitError(String title, String message) {

		// The OK button only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.setIcon(R.drawable.twslogo);
		alertDialog.show();

	}

	/**
	 * Loads appID, companyID and useCamera from the private preferences file. Without a companyID
	 * it opens Settings (request code 0) and shows a toast; companyID and useCamera then keep
	 * whatever values they had before.
	 */
	private void readPreferences() {

		SharedPreferences myPrefs = getSharedPreferences(Globals.PREFS_DOMAIN, MODE_PRIVATE);
		appID = myPrefs.getString("appID", Globals.APP_ID);

		if (myPrefs.contains("companyID")) {
			Log.v(Globals.APP_TAG, "Preferences found, and it has a company ID :)");
			companyID = myPrefs.getString("companyID", null);
			String myCam = myPrefs.getString("useCamera", "N");
			// Any stored value other than exactly "Y", including a missing one that defaults to
			// "N", turns the camera off.
			useCamera = myCam.equals("Y") ? true : false;
		} else {
			Log.v(Globals.APP_TAG, "No preferences found. setting some up now.");
			Intent startNewActivityOpen = new Intent(this, Settings.class);
			startActivityForResult(startNewActivityOpen, 0);
			Toast.makeText(getApplicationContext(), "No preferences found or not valid. You need to specify an API Key.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This local variable shadows the field of the same name, so handling a menu choice never
		// affects the tick flag.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_settings:

			Intent startNewActivityOpen = new Intent(this, Settings.class);
			startActivityForResult(startNewActivityOpen, 0);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Starts the tick chain only if onCreate has not started it already, which prevents two
		// chains from running at once.
		if (!handled) {
			handled = true;
			handler.postDelayed(updateTime, 1000);
		}

		// Preferences are read again on every return from Settings, so a new companyID or camera
		// choice takes effect. This can reopen Settings if there is still no companyID.
		readPreferences();
		// RESULT_OK is taken to mean the settings changed. companyInfo is cleared first, so the
		// buttons report "Not Registered" until the new verify reply has been parsed successfully.
		if (resultCode == RESULT_OK) {
			// re-register with server.
			Log.v(Globals.APP_TAG, "CompanyID has changed.");
			companyInfo = null;

			final String registerString = String.format("%s?action=0&module=verify&appid=%s&c=%s", Globals.API_ENDPOINT, appID, companyID);
			Log.v(Globals.APP_TAG, "Register String:\n" + registerString);
			new fetchRegistrationXML().execute(registerString);

		} else if (resultCode == RESULT_CANCELED) {
			// do nothing.
			Log.v(Globals.APP_TAG, "CompanyID is the same.");
		}
	}

	/**
	 * Sends one punch off the main thread. params[0] is the punch URL and params[1] the workstack
	 * ROWID as a string. A progress dialog that cannot be dismissed covers the screen until
	 * onPostExecute runs.
	 */
	public class fetchPunchXML extends AsyncTask<String, Void, String> {

		ProgressDialog mDialog = new ProgressDialog(MainActivity.this);
		String mTableRow = new String();

		@Override
		protected String doInBackground(String... params) {

			String fetchURL = params[0];
			mTableRow = params[1];

			String resultingXML = "";

			try {

				// Any exception is swallowed, leaving the result as "", which the dialog in
				// onPostExecute reports as queued for offline.
				resultingXML = TWSServerUtilities.executeHttpGet(fetchURL);

			} catch (Exception e) {
			}

			return resultingXML;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("Processing...");
			mDialog.setCancelable(false);
			mDialog.show();
		}

		protected void onPostExecute(String result) {

			mDialog.dismiss();

			try {
				// Parsing can also show the watchdog reason dialog or clear the form. If it
				// throws, the outer catch skips both the database update and the response dialog.
				String xmlResponse = getXMLPunchResponse(result);

				try {

					DbHelper dbHelper = new DbHelper(MainActivity.this);
					SQLiteDatabase db = dbHelper.getReadableDatabase();

					if (db != null && xmlResponse.length() > 0) {
						// store the server response with the queued punch; without one it stays queued.
						ContentValues cv = new ContentValues();

						// Add SERVER_RESPONSE
						cv.put("server_response", xmlResponse);

						// The ROWID comes from Long.toString in punchIt, so the WHERE clause built
						// by concatenation is always a plain number, for example "ROWID=42".
						db.update("workstack", cv, "ROWID=" + mTableRow, null);
					}

					db.close();

				} catch (android.database.SQLException sqle) {
					// This is okay.
				}

				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setTitle("Server Response");
				// An empty message, whether from a failed request or from a reply with no message
				// element, shows the offline text.
				alertDialog.setMessage(xmlResponse.length() > 0 ? xmlResponse : "No connection to Server. Queued for Offline");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				alertDialog.setIcon(R.drawable.twslogo);
				alertDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the verify request off the main thread. registerWithServer then sets companyInfo; on
	 * success this task refreshes the connectivity icon, fills in the company name and starts the
	 * logo download, and otherwise shows a fallback name.
	 */
	public class fetchRegistrationXML extends AsyncTask<String, Void, String> {

		ProgressDialog mDialog = new ProgressDialog(MainActivity.this);

		@Override
		protected String doInBackground(String... params) {

			String fetchURL = params[0];
			String resultingXML = "";

			try {
				resultingXML = TWSServerUtilities.executeHttpGet(fetchURL);
			} catch (Exception e) {
			}

			return resultingXML;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("Registering with TWS...");
			mDialog.setCancelable(false);
			mDialog.show();
		}

		protected void onPostExecute(String result) {

			mDialog.dismiss();

			try {
				if (registerWithServer(result)) {

					Log.v(Globals.APP_TAG, "We finally registered!");

					// Set Connectivity Status.
					setConnectivityStatus();

					// now, setup company UI stuff.
					TextView tvCompanyName = (TextView) findViewById(R.id.companyName);
					tvCompanyName.setText(companyInfo[0].toString()); // hydrate company name

					// Get the company's logo image.
					new fetchLogoInBackground().execute(companyInfo[2].toString());

				} else {
					Log.v(Globals.APP_TAG, "Not a valid registration.");
					TextView tvCompanyName = (TextView) findViewById(R.id.companyName);
					tvCompanyName.setText("No valid registration.");
				}
			} catch (Exception e) {
				Log.v(Globals.APP_TAG, "Register with server was a failure. " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			return;
		}

		// HTTP GET method that allows https connections.
		public String executeHttpGet(String urlToGet) throws Exception {
			BufferedReader in = null;

			String result = "";

			try {

				SSLSocketFactory mySSL = SSLSocketFactory.getSocketFactory();

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", mySSL, 443));

				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
				HttpClient client = new DefaultHttpClient(cm, params);

				HttpGet request = new HttpGet();
				request.setURI(new URI(urlToGet));

				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");

				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}

				// The finally block closes the reader a second time; closing a BufferedReader that
				// is already closed has no effect.
				in.close();

				result = sb.toString();

			} catch (Exception e) {
				Log.v(Globals.APP_TAG, "There was an error: " + e.getLocalizedMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				} else {
					Log.v(Globals.APP_TAG, "in is null");
				}
			}

			return result;

		}

	}

	/**
	 * Returns true only when a companyID is set and the parsed reply carries a non-empty company
	 * name. XML and IO errors are logged and give false while companyInfo keeps its earlier value;
	 * any other exception reaches the caller's catch.
	 */
	public boolean registerWithServer(String registerResult) throws Exception {

		// Parse the server's response, and determine if it registers properly.
		boolean registered = false;

		Log.v(Globals.APP_TAG, "--- trying to register.");

		if (companyID == null) {
			// move on, we shouldn't be here.
			Log.v(Globals.APP_TAG, "--- no company ID. we must get out of here.");
		} else {

			// we have a companyID, we can do something.
			try {

				// When offline the reply is not parsed, so the check below runs on whatever
				// companyInfo already held.
				if (TWSServerUtilities.isConnected(MainActivity.this)) {

					companyInfo = getXMLRegisterResponse(registerResult);

				} else {
					Toast.makeText(MainActivity.this, "No connection to Server.", Toast.LENGTH_SHORT).show();
				}

				// A reply that parses but has an empty branding text counts as a failure;
				// companyInfo is reset to null so the buttons keep refusing punches.
				if (companyInfo != null && !companyInfo[0].toString().equals("")) {
					registered = true;
				} else {
					Log.v(Globals.APP_TAG, " Couldn't register with server, malformed response:\n" + registerResult);
					companyInfo = null;
				}

			} catch (XmlPullParserException e) {
				Log.v(Globals.APP_TAG, "XML Parser error: " + e.getLocalizedMessage());
			} catch (IOException e) {
				Log.v(Globals.APP_TAG, "IO error: " + e.getLocalizedMessage());
			}
		}

		return registered;

	}

	/**
	 * Records one punch. It builds the request URL, may capture a photo whose path is added to the
	 * URL, inserts a workstack row and then sends or queues it. reason is null for a normal punch
	 * and carries a code for the repeat punch made from the watchdog dialog.
	 */
	private void punchIt(String action, String module, String reason, String userId, String passWd) {

		// Set up the URL String
		final String baseURL = Globals.API_ENDPOINT;
		// This local variable shadows the static appID, so punch URLs always carry Globals.APP_ID,
		// even when preferences hold a different value.
		final String appID = Globals.APP_ID;
		Calendar cal = Calendar.getInstance();

		// All parts are two-digit strings except the year: %tH is the 24-hour hour and %tm the
		// month number. At 09:30:12 on day 7 of month 3, the values are "09", "30", "12", "07" and
		// "03".
		String currentHour = String.format("%tH", cal);
		String currentMinute = String.format("%tM", cal);
		String currentSecond = String.format("%tS", cal);
		String currentDay = String.format("%td", cal);
		String currentMonth = String.format("%tm", cal);
		String currentYear = String.valueOf(cal.get(Calendar.YEAR));

		String urlString = "";

		// CONSTRUCT THE URL
		if (reason == null) {
			Log.v(Globals.APP_TAG, "No reason code sent in, Regular Punch");
			// Example:
			// "<endpoint>?action=1&module=begin&appid=A&c=C9&Hour=09&Minute=30&Second=12&Day=07&Month=03&Year=<year>&u=u1&p=<hash>".
			// The values are not URL-encoded.
			urlString = String.format(
					"%s?action=%s&module=%s&appid=%s&c=%s&Hour=%s&Minute=%s&Second=%s&Day=%s&Month=%s&Year=%s&u=%s&p=%s", baseURL, action, module, appID, companyID, currentHour, currentMinute, currentSecond, currentDay, currentMonth, currentYear, userId, passWd);
		} else {
			// The watchdog form is the same URL with "&reason=<code>" appended.
			Log.v(Globals.APP_TAG, "We have a reason code, Watchdog Punch");
			urlString = String.format(
					"%s?action=%s&module=%s&appid=%s&c=%s&Hour=%s&Minute=%s&Second=%s&Day=%s&Month=%s&Year=%s&u=%s&p=%s&reason=%s", baseURL, action, module, appID, companyID, currentHour, currentMinute, currentSecond, currentDay, currentMonth, currentYear, userId, passWd,
					reason);
		}

		// Are we saving the location data?
		Log.v(Globals.APP_TAG, "Latitude: " + mLatitude + ", Longitude: " + mLongitude);

		// A coordinate of exactly 0 is treated as "no fix", so the location is sent only when both
		// values are non-zero.
		if (mLatitude != 0 && mLongitude != 0) {
			urlString = urlString.concat("&lat=" + mLatitude + "&lng=" + mLongitude);
		}

		String actionShortCode = "";

		// Maps each button code to a two-letter suffix for the photo name; any other code gives an
		// empty suffix.
		if (action.equals("1")) {
			actionShortCode = "ci";
		} else if (action.equals("2")) {
			actionShortCode = "co";
		} else if (action.equals("3")) {
			actionShortCode = "br";
		} else if (action.equals("5")) {
			actionShortCode = "me";
		}

		// For day 07 at 09:30:12, user "u1" and action "1", filename is "07_093012_u1_ci.jpg" and
		// destinationFile is "/<year>/03/07_093012_u1_ci.jpg". That same path is sent as &a=,
		// stored as photo_url and used as the tail of the S3 key.
		final String filename = String.format("%s_%s%s%s_%s_%s.jpg", currentDay, currentHour, currentMinute, currentSecond, userId, actionShortCode);
		final String dateDirectory = String.format("%s/%s/", currentYear, currentMonth);

		final String destinationFile = String.format("/%s/%s/%s", currentYear, currentMonth, filename);

		// do the next only if: a) we can take pictures, and b) they want us to.
		final Camera mCamera = useCamera ? getCameraInstance() : null;

		if (mCamera != null && useCamera) {

			// we have a camera, go for it.

			urlString = urlString.concat(String.format("&a=%s", destinationFile));

			// Runs after capture. It releases the camera first and writes the JPEG bytes only when
			// external storage is mounted read-write; if saving fails, ourImageFile becomes null
			// and nothing is uploaded.
			final PictureCallback photoCallback = new PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// this executes when the camera has taken a picture
					// so, we don't need it any more.
					camera.release();

					Log.v(Globals.APP_TAG, "photoCallback called.");
					OutputStream imageFileOS;
					String state = Environment.getExternalStorageState();
					boolean externalStorageAvailable = false;
					boolean externalStorageWriteable = false;

					if (Environment.MEDIA_MOUNTED.equals(state)) {
						// We can read and write the media
						externalStorageAvailable = externalStorageWriteable = true;
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						// We can only read the media
						externalStorageAvailable = true;
						externalStorageWriteable = false;
					} else {
						// Something else is wrong. It may be one of many other
						// states, but
						// all we need to know is we can neither read nor write
						externalStorageAvailable = externalStorageWriteable = false;
					}

					File ourImageFile = null;

					if (externalStorageAvailable && externalStorageWriteable) {

						Uri outputFileUri = null;

						try {

							// Pictures go under the external-storage app path plus
							// "<year>/<month>/"; mkdirs does nothing when the folders already
							// exist.
							String imgDir = Environment.getExternalStorageDirectory() + "/Android/data/com.dorletec.twsconnect/files/Pictures/" + dateDirectory;
							Log.v(Globals.APP_TAG, "Storage Directory: " + imgDir);
							Log.v(Globals.APP_TAG, "FileName: " + filename);

							// Make these directories if they don't exist.
							File dirs = new File(imgDir);
							dirs.mkdirs();

							ourImageFile = new File(imgDir, filename);
							// createNewFile returns false for an existing file, and the output
							// stream then overwrites it. Two punches by the same user and action
							// within the same second share one name.
							ourImageFile.createNewFile();
							outputFileUri = Uri.fromFile(ourImageFile);

							imageFileOS = getContentResolver().openOutputStream(outputFileUri);
							imageFileOS.write(data);

							imageFileOS.flush();
							imageFileOS.close();

						} catch (IOException e) {
							ourImageFile = null;
							Toast.makeText(MainActivity.this, "Problem with saving image: " + e.getLocalizedMessage() + "\n" + String.valueOf(outputFileUri), Toast.LENGTH_LONG).show();
						}
					}

					if (ourImageFile != null) {
						// Hands over the local file path and the relative destination path;
						// S3Upload adds the company prefix to form the key.
						new S3Upload().execute(ourImageFile.toString(), destinationFile);
					}

				}

			};

			try {

				Log.v(Globals.APP_TAG, "***** TAKING PICTURE... LOTS OF REPEAT HERE... HMM...");

				// The camera needs a preview surface before takePicture will work, so the preview
				// is attached to surfaceView1. Each punch adds another logging callback to the
				// same holder.
				sv = (SurfaceView) findViewById(R.id.surfaceView1);
				iv_image = (ImageView) findViewById(R.id.imageView001);

				Log.i(Globals.APP_TAG, "SV and iv_Image found.");

				sHolder = sv.getHolder();

				sHolder.addCallback(new SurfaceHolder.Callback() {

					public void surfaceCreated(SurfaceHolder holder) {

					}

					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

					}

					public void surfaceDestroyed(SurfaceHolder holder) {
						Log.i(Globals.APP_TAG, "Surface Destroyed.");
					}
				});

				Parameters params = mCamera.getParameters();
				// Asks the camera to rotate the saved JPEG by 270 degrees, which suits a front
				// camera in the orientation this screen uses.
				params.setRotation(270);
				mCamera.setParameters(params);
				mCamera.setPreviewDisplay(sHolder);
				mCamera.startPreview();

				// we are in business, take the picture after 1 sec
				Handler handler = new Handler();

				// Capture waits one second after the preview starts; the camera is released in
				// photoCallback.
				handler.postDelayed(new Runnable() {
					public void run() {
						mCamera.takePicture(null, null, photoCallback);
					}
				}, 1000);

			} catch (java.io.IOException ioe) {
				// When preview setup fails, the camera is released and no photo is taken. The
				// punch still carries on below, and the URL keeps its &a path.
				mCamera.release();
				Toast.makeText(this, "No hardware Camera", Toast.LENGTH_LONG).show();
			} catch (RuntimeException re) {
				mCamera.release();
				Log.i(Globals.APP_TAG, re.getLocalizedMessage());
				Toast.makeText(this, "Error with Camera", Toast.LENGTH_LONG).show();
			}

		}

		// Set up the dbHelper so we can write this to the workstack.
		DbHelper dbHelper = new DbHelper(this);
		// Each branch below inserts exactly one row built from these values and then closes the
		// database.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// build the workstack row.
		ContentValues cv = new ContentValues();
		// date_time is stored as MM/dd/yyyy HH:mm:ss, for example "03/07/<year> 09:30:12".
		cv.clear(); // clear previous values

		// Add DATE_TIME
		cv.put("date_time", currentMonth + "/" + currentDay + "/" + currentYear + " " + currentHour + ":" + currentMinute + ":" + currentSecond);

		// Add employee ID
		cv.put("emp_id", userId);

		// Add Action
		cv.put("action", module);

		// Add URL
		cv.put("punch_url", urlString);

		// photo_url depends only on the preference, so it is recorded even when no camera could be
		// opened.
		if (useCamera) {
			// Add Photo URL
			cv.put("photo_url", destinationFile);
		}

		// The password hash is masked before the URL is logged by replacing "&p=<hash>" with
		// "&p=****".
		Log.v(Globals.APP_TAG, "\n\n****\n\nurlString: " + urlString.replace("&p=" + passWd, "&p=****"));

		// If this user already has queued offline punches, the new one is queued too instead of
		// being sent. That keeps one user's punches in order for the sync service. Only the
		// direct-send branch leaves clearing the form to the response handling.
		if (TWSServerUtilities.hasOfflinePunch(MainActivity.this, userId)) {

			Toast.makeText(this, "This punch was queued because there were already queued events for this user.", Toast.LENGTH_SHORT).show();

			// so, add this punch to the local workstack.
			db.insertOrThrow("workstack", null, cv);
			db.close();
			cleanUI();

		} else if (TWSServerUtilities.isConnected(MainActivity.this)) {

			// Add this to the local workstack, and launch the fetchPunchXML
			// task.
			Long lastRow = db.insertOrThrow("workstack", null, cv);

			db.close();

			// insertOrThrow returns the new row's ROWID, which fetchPunchXML uses to attach the
			// server response to this row.
			new fetchPunchXML().execute(urlString, lastRow.toString());
		} else {

			Toast.makeText(MainActivity.this, "No connection to Server. Queued for Offline", Toast.LENGTH_SHORT).show();

			// add to the local workstack
			db.insertOrThrow("workstack", null, cv);
			db.close();
			cleanUI();
		}
	}

	/**
	 * Empties the username and password fields and puts focus on the username field; it is called
	 * after every punch that does not go to the reason dialog.
	 */
	private void cleanUI() {
		EditText typedUsername = (EditText) findViewById(R.id.userName);
		EditText typedPassword = (EditText) findViewById(R.id.password);

		// Clear fields here.
		if (typedUsername.length() > 0)
			typedUsername.getText().clear();
		if (typedPassword.length() > 0)
			typedPassword.getText().clear();

		// set focus to the EditText so they
		// can begin typing again
		typedUsername.requestFocus();
	}

	/**
	 * Uploads one saved photo. onPreExecute builds the client from cached credentials. If either
	 * key is empty it asks for a credential sync and cancels the task before doInBackground runs,
	 * which leaves the photo only on disk.
	 */
	public class S3Upload extends AsyncTask<String, Void, String> {

		private AmazonS3Client s3Client = null;

		@Override
		protected String doInBackground(String... params) {

			uploadToS3(params[0], params[1]);

			return "";
		}

		@Override
		protected void onPreExecute() {

			String S3AccessKey = FetchS3Credentials.getInstance(getApplicationContext()).getS3AccessKey();
			String S3SecretKey = FetchS3Credentials.getInstance(getApplicationContext()).getS3SecretKey();

			if (!TextUtils.isEmpty(S3AccessKey) && !TextUtils.isEmpty(S3SecretKey)) {

				s3Client = new AmazonS3Client(new BasicAWSCredentials(S3AccessKey, S3SecretKey));
				s3Client.setEndpoint(Globals.S3_ENDPOINT);

			} else {
				Log.i(Globals.APP_TAG, "We were going to upload, but we don't have S3 Credentials");
				FetchS3Credentials.getInstance(MainActivity.this).syncS3Credentials();

				cancel(true);
			}

		}

		@Override
		protected void onPostExecute(String result) {

		}

		// Operation to upload a file to S3 to the desired directory.
		protected void uploadToS3(String fileURI, String destinationFileName) {

			// The key joins a fixed prefix, the lower-cased companyID and the destination path,
			// which already starts with "/"; "/<y>/03/07_093012_u1_ci.jpg" with companyID "C9"
			// ends as "...action_users/c9/<y>/03/07_093012_u1_ci.jpg".
			String alteredDestinationName = String.format("%s/%s%s", "punchclock.example/images/action_users", companyID.toLowerCase(), destinationFileName);
			Log.v(Globals.APP_TAG, "Trying to upload " + fileURI + " to " + alteredDestinationName);

			try {

				PutObjectRequest por = new PutObjectRequest(Globals.S3_BUCKET, alteredDestinationName, new File(fileURI));
				// The uploaded object gets the private canned ACL.
				por.setCannedAcl(CannedAccessControlList.Private);
				s3Client.putObject(por);

			} catch (Exception e) {

				// The upload failed, so record it
				// in the photos table.

				PhotoDbHelper pdbHelper = new PhotoDbHelper(MainActivity.this);
				// Any failure during the upload stores the local file path and the S3 key as one
				// row in the photos table.
				SQLiteDatabase pdb = pdbHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.clear(); // clear previous values

				// Add file URI
				cv.put("fileURI", fileURI);

				// Add Photo URL
				cv.put("photo_url", alteredDestinationName);

				pdb.insertOrThrow("photos", null, cv);

				pdb.close();

			}

		}

		/**
		 * Only logs the title and message together.
		 */
		protected void displayAlert(String title, String message) {
			Log.v(Globals.APP_TAG, "*-*-*-*-* S3 Issue: " + title + message);
			return;
		}

	}

	/**
	 * Downloads the logo off the main thread and posts the bitmap to companyLogo on the UI thread.
	 * A malformed URL returns "Failure"; an IO error after that still returns "Success"; a stream
	 * that cannot be decoded gives a null bitmap, which clears the image view.
	 */
	public class fetchLogoInBackground extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			URL url = null;

			try {
				url = new URL(urls[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return "Failure";
			}

			try {
				InputStream logoStream = url.openConnection().getInputStream();
				final Bitmap bmp = BitmapFactory.decodeStream(logoStream);
				logoStream.close();

				// set the image to the image view
				runOnUiThread(new Runnable() {
					public void run() {
						ImageView companyLogoFromURL = (ImageView) findViewById(R.id.companyLogo);
						companyLogoFromURL.setImageBitmap(bmp);
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Success";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Walks the parse events once. The text of bcryptSalt becomes the salt; the branding element
	 * gives the logo URL from its logo attribute and the company name from its text. Each id
	 * element stores the latest name under that ID, so a name must come before its id:
	 * "<name>Ann</name><id>7</id>" gives {"7":"Ann"}. The array order matches the companyInfo
	 * indices.
	 */
	public Object[] getXMLRegisterResponse(String xmlData) throws XmlPullParserException, IOException {

		String thisbCryptSalt = "";
		String thisCompanyName = "";
		String thisLogoURL = "";
		HashMap<String, String> employees = new HashMap<String, String>();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// Some temporary variables so we can put together the employees array
		String thisEmpName = "";
		String thisEmpID = "";

		// Extract variables from XML

		xpp.setInput(new StringReader(xmlData));
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			String eventName = null;

			if (eventType == XmlPullParser.START_TAG) {

				eventName = xpp.getName();

				if (eventName.equals("bcryptSalt")) {

					eventType = xpp.next(); // advance to TEXT

					if (eventType == XmlPullParser.TEXT) {
						thisbCryptSalt = xpp.getText();
					}

				} else if (eventName.equals("branding")) {

					// getAttributeValue returns null when there is no logo attribute, so
					// thisLogoURL can end up null.
					thisLogoURL = xpp.getAttributeValue(null, "logo");

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {
						thisCompanyName = xpp.getText();
					}

				} else if (eventName.equals("name")) {

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {
						thisEmpName = xpp.getText();
					}

				} else if (eventName.equals("id")) {

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {
						// If an id element has no text, the previous ID is used again and that
						// earlier entry is overwritten.
						thisEmpID = xpp.getText();

					}
					// store the pair once the employee ID has been read
					employees.put(thisEmpID, thisEmpName); // build the HashMap

				}

			}

			// Moves past the text just read, or to the next event when the tag was not one of
			// interest.
			eventType = xpp.next();

		}

		// return the parsed values
		return new Object[] { thisCompanyName, thisbCryptSalt, thisLogoURL, employees };

	}

	/**
	 * Returns the text of the message element. ontime and success are read but their values are
	 * dropped. A watchdog element sets the flag and logs the text of its first child; each reason
	 * element adds its ID attribute and text to the map, a repeated ID keeping the later text. The
	 * response then either opens the reason dialog or clears the form.
	 */
	public String getXMLPunchResponse(String xmlData) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		Map<String, String> reasons = new HashMap<String, String>();
		reasons.clear();

		String message = "";
		String thisWDReasonCode = "";
		String thisWDReasonText = "";
		String thisWDMessage = "";

		boolean isWatchdog = false;

		xpp.setInput(new StringReader(xmlData));
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			String eventName = null;

			if (eventType == XmlPullParser.START_TAG) {

				eventName = xpp.getName();

				if (eventName.equals("ontime")) {

					eventType = xpp.next(); // advance to TEXT

					if (eventType == XmlPullParser.TEXT) {
						xpp.getText();
					}

				} else if (eventName.equals("success")) {

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {

						xpp.getText();
					}

				} else if (eventName.equals("message")) {

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {
						message = xpp.getText();
					}

				} else if (eventName.equals("watchdog")) {

					isWatchdog = true;

					eventType = xpp.next();

					if (eventType == XmlPullParser.START_TAG) {

						eventType = xpp.next();

						if (eventType == XmlPullParser.TEXT) {
							thisWDMessage = xpp.getText();
							Log.v(Globals.APP_TAG, "WD Message: " + thisWDMessage);
						}
					}

				} else if (eventName.equals("reason")) {

					thisWDReasonCode = xpp.getAttributeValue(null, "ID");
					thisWDReasonText = "";

					eventType = xpp.next();

					if (eventType == XmlPullParser.TEXT) {
						thisWDReasonText = xpp.getText();
					}

					reasons.put(thisWDReasonCode, thisWDReasonText);

				}

			}

			eventType = xpp.next();

		}

		if (isWatchdog) {

			// Dialog entries come from reasons.values(); the click handler maps the chosen index
			// back through keySet(), which relies on both views of the unchanged HashMap iterating
			// in the same order.
			final CharSequence[] reasonNames = reasons.values().toArray(new CharSequence[0]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose a Reason");
			builder.setItems(reasonNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					String reasonCode = (String) reasons.keySet().toArray()[item];

					// First, we get the authentication details
					EditText typedUsername = (EditText) findViewById(R.id.userName);
					EditText typedPassword = (EditText) findViewById(R.id.password);

					// The fields were not cleared in the watchdog branch, so the same username and
					// password are read and hashed again with the registration salt.
					String passwordAsbCryptHash = BCrypt.hashpw(typedPassword.getText().toString(), companyInfo[1].toString());

					Toast.makeText(getApplicationContext(), reasonNames[item] + ", reasonCode: " + reasonCode, Toast.LENGTH_SHORT).show();

					// Here, we take the values determined after the GUI stuff,
					// and move forward with re-punching with the reason code
					// specified.

					String lastAction = "";

					// Reverses the mapping the buttons used, from code back to module name; any
					// other code leaves an empty module.
					if (lastPunchId.equals("1"))
						lastAction = "begin";
					else if (lastPunchId.equals("2"))
						lastAction = "end";
					else if (lastPunchId.equals("3"))
						lastAction = "break";
					else if (lastPunchId.equals("5"))
						lastAction = "meal";

					// Sends a second punch with the same action plus the chosen reason code. That
					// adds a new workstack row and may bring up the dialog again if the server
					// answers with another watchdog.
					punchIt(lastPunchId, lastAction, reasonCode, typedUsername.getText().toString(), passwordAsbCryptHash);

				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else {

			// We're not a watchdog item, so clear the UI
			cleanUI();
		}

		return message;

	}

	/**
	 * Returns the first front-facing camera, already opened, or null when the device reports no
	 * front camera, no camera faces front, or open throws a RuntimeException, for example because
	 * another client holds it. The caller owns the returned camera and must release it.
	 */
	public Camera getCameraInstance() {

		Camera c = null;
		try {
			boolean hasFrontCamera = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

			if (hasFrontCamera) {

				// we have the correct hardware.
				// Find the ID of the front-facing camera
				CameraInfo cameraInfo = new CameraInfo();
				int cameraID = -1;
				int numCameras = Camera.getNumberOfCameras();

				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
						cameraID = i;
						break;
					}
				}

				if (cameraID < 0) {
					return c;
				} else {
					Log.i(Globals.APP_TAG, "Returning open camera.");
					c = Camera.open(cameraID);
				}
			}

		} catch (RuntimeException re) {
			// The camera may be not available or in use.
		}

		return c;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(Globals.APP_TAG, "*****\n\nsurface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the front camera and starts a preview on the given surface; on IOException it
		// releases the camera and clears the field.
		mCamera = getCameraInstance();

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();

		} catch (IOException e) {
			// If there is an exception so we will release the camera
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
