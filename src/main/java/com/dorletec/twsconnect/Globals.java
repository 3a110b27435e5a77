package com.dorletec.twsconnect;

/**
 * Values shared across the app. The TWS server's base address and the S3 endpoint are settings:
 * the system properties twsconnect.server and twsconnect.s3endpoint, defaulting to the real ones.
 */
public class Globals {

	public static final String APP_TAG = "TWSConnect";
	public static final String PREFS_DOMAIN = "com.dorletec.twsconnect.preferences";
	public static final String APP_ID = "APP_ID_PLACEHOLDER";

	// the TWS server
	public static final String SERVER = System.getProperty("twsconnect.server", "https://api.punchclock.example");
	public static final String API_ENDPOINT = SERVER + "/response.asp";
	public static final String URL_S3KEYS = SERVER + "/s3keys.asp";

	// the bucket that punch photos are uploaded to
	public static final String S3_ENDPOINT = System.getProperty("twsconnect.s3endpoint", "s3.amazonaws.com");
	public static final String S3_BUCKET = "twsconnect";

	// preference keys for the S3 credentials
	public static final String PREF_S3_ACCESS_KEY = "s3AccessKey";
	public static final String PREF_S3_SECRET_KEY = "s3SecretKey";

	// the offline sync service's broadcast
	public static final String BROADCAST_KEY = "com.dorletec.twsconnect.OFFLINE_SYNC";
	public static final String BROADCAST_CODE = "code";
	public static final String BROADCAST_RESPONSE = "response";
	public static final int BROADCAST_CODE_SUCCESS = 1;
	public static final int BROADCAST_CODE_FAIL = 0;
}
