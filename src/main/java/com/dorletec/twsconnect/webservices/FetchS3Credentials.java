/*
 * Keeps one pair of storage access and secret keys for the app. syncS3Credentials reads them from
 * private shared preferences and, if either key is empty and the device is connected, starts a
 * background task that posts the app id to a server URL. The task reads the response body as one
 * string and splits it on "|". When at least two parts come back, the first two are saved as the
 * access and secret keys, both in preferences and in the instance's fields. Callers reach the
 * single instance through getInstance and read the keys with the getters.
 */
package com.dorletec.twsconnect.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorletec.twsconnect.Globals;
import com.dorletec.twsconnect.utilities.TWSServerUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FetchS3Credentials {                
    
    private Context mContext;
    /**
     * Created on the first getInstance call; later calls return this instance and ignore their
     * context argument.
     */
    private static FetchS3Credentials sInstance;
    
    /**
     * Set either from preferences in syncS3Credentials or from the server in onPostExecute; null
     * until one of these runs.
     */
    private String mS3AccessKey;
    private String mS3SecretKey;
    
    private FetchS3Credentials(Context context) {
        this.mContext = context;
    }
    
    public static FetchS3Credentials getInstance(Context context) {

        if (sInstance == null) {
            // The application context is stored rather than the caller's, so the static instance
            // does not keep an activity alive.
            sInstance = new FetchS3Credentials(context.getApplicationContext());
        }

        return sInstance;
    }
    
    public String getS3AccessKey() {
        return this.mS3AccessKey;
    }
    
    public String getS3SecretKey() {
        return this.mS3SecretKey;
    }
    
    public void syncS3Credentials() {

            /*
             * If the client does not yet have S3 credentials,
             * attempt to fetch them from the server.
             */
            boolean needsSync = false;
            
        	// read the stored S3 credentials
            SharedPreferences myPrefs = mContext.getSharedPreferences(Globals.PREFS_DOMAIN, Context.MODE_PRIVATE); 
            // The empty-string default makes a missing preference count as empty in the checks
            // below.
            String S3AccessKey = myPrefs.getString(Globals.PREF_S3_ACCESS_KEY, "");
            String S3SecretKey = myPrefs.getString(Globals.PREF_S3_SECRET_KEY, "");
            
            if (TextUtils.isEmpty(S3AccessKey)) {
            	Log.i(Globals.APP_TAG, "S3 Access Key Value is empty.");
            	needsSync = true;
            }
            
            if (TextUtils.isEmpty(S3SecretKey)) {
            	Log.i(Globals.APP_TAG, "S3 Secret Key Value is empty.");
            	needsSync = true;
            }            
            
            // check network connectivity
        	if (!TWSServerUtilities.isConnected(mContext)) {
        		Log.i(Globals.APP_TAG, "Not connected, so cannot sync.");
        		// Being offline overrides both empty-key flags, so no request starts and the
        		// fields take the stored values, which may be empty strings.
        		needsSync = false;
        	}
            
            // When a fetch starts, the fields are left as they were; they change only when the
            // task finishes and onPostExecute runs on the main thread.
            if (needsSync) {
            	// execute the task
        		new FetchS3CredentialsTask().execute();
            } else {
            	// Reached when both stored keys are present, or when the device is offline.
            	this.mS3AccessKey = S3AccessKey;
            	this.mS3SecretKey = S3SecretKey;
            }
            
    }  
       
    /**
     * Runs the POST off the main thread and passes the body string, or null, to onPostExecute.
     */
    private class FetchS3CredentialsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            
            final String key = Globals.APP_ID;
            HttpClient httpclient = new DefaultHttpClient();

            // Request the S3 keys
            HttpPost httppost = new HttpPost(Globals.URL_S3KEYS);
            
            // execute the background call...
            String responseString = null;
            try 
            {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // The app id goes out as a single form field named api_key.
                nameValuePairs.add(new BasicNameValuePair("api_key", key));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                responseString = inputStreamToString(response.getEntity().getContent()).toString();
                Log.i(Globals.APP_TAG,"Received response from server.");
            } catch (ClientProtocolException e) {
                Log.d(Globals.APP_TAG, e.toString());
            } catch (IOException e) {
                Log.d(Globals.APP_TAG, e.toString());
            }
            // Runs after both success and a caught failure, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }

        /**
         * Joins lines without separators, so line breaks in the body are dropped: "AK|SK\n"
         * becomes "AK|SK".
         */
        private StringBuilder inputStreamToString(InputStream is) {
        		String line = "";
	            StringBuilder total = new StringBuilder();
	            
	            // Wrap a BufferedReader around the InputStream
	            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    
	            // Read response until the end
	            try {
	            	while ((line = rd.readLine()) != null) { 
	            		total.append(line); 
	            	}
	            	rd.close();
	            } catch (IOException e) {
	            	Log.d(Globals.APP_TAG, e.toString());
	            }    
	            // Return full string
	            return total;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Update the S3 access and secret keys
            Log.i(Globals.APP_TAG, "Splitting server response.");
            
            // no usable response from the server
            if (result == null) {
            	return;
            }
            
            StringTokenizer tokens = new StringTokenizer(result, "|");
            // "AK|SK" gives two tokens and continues, while "AK" gives one and returns, leaving
            // preferences and fields unchanged. StringTokenizer skips empty tokens, so "|SK" also
            // counts as one. Tokens after the second are ignored.
            if (tokens.countTokens() < 2) {
            	return;
            }
            // read the access key
            String S3AccessKey = tokens.nextToken(); 
            String S3SecretKey = tokens.nextToken();
            
            // commit the shared preferences
            SharedPreferences myPrefs = mContext.getSharedPreferences(Globals.PREFS_DOMAIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            prefsEditor.putString(Globals.PREF_S3_ACCESS_KEY, S3AccessKey);
            // The in-memory field is updated before commit, so the getters see the new key at
            // once.
            mS3AccessKey = S3AccessKey;
            
            prefsEditor.putString(Globals.PREF_S3_SECRET_KEY, S3SecretKey);
            mS3SecretKey = S3SecretKey;      
            
            Log.i(Globals.APP_TAG, "Got S3 Accesskey and Secretkey from the network.");
                        
            // commit writes synchronously, and on this path it runs on the main thread.
            prefsEditor.commit();
                  
        }
    }
    
}
