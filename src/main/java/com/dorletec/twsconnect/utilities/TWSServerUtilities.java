/*
 * Static helpers for sending punches to the server and checking punch state.
 * OfflinePunchSyncService chains three of them: isConnected gates the send, executeHttpGet fetches
 * the stored punch URL, and getAsyncPunchResponse pulls the message text out of the reply before
 * it is written back to the workstack table. hasOfflinePunch reads that same table, and
 * numberOfRegisteredUsers reads the employee map in MainActivity.companyInfo; no other state is
 * shared between the methods.
 */
package com.dorletec.twsconnect.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorletec.twsconnect.Activities.MainActivity;
import com.dorletec.twsconnect.DbHelper;
import com.dorletec.twsconnect.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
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

public class TWSServerUtilities {
	
	/**
	 * True only when there is an active network that reports itself both connected and available;
	 * when there is no active network at all, info is null and the result stays false.
	 */
	public static boolean isConnected(Context ctx) {
	boolean result = false;
		ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info != null) {
			Log.v(Globals.APP_TAG,"Connection Status: "+info.toString());
			result = (info.isConnected() && info.isAvailable());
		}
		return result;
	}
	
	// singular purpose is to perform an HTTP fetch
	public static String executeHttpGet(String urlToGet) throws Exception {  
		BufferedReader in = null;  
		try {
	    	// A new client with its own scheme registry is built on every call, mapping plain http
	    	// to port 80 and https to port 443 with the default SSL socket factory.
	    	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	    	HttpClient client = new DefaultHttpClient(ccm,params);
	    	HttpGet request = new HttpGet();
	    	request.setURI(new URI(urlToGet));
	    	HttpResponse response = client.execute(request);
			// get the InputStream from response
			in = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
			// Each line gets the system line separator appended, so the returned text always ends
			// with a separator when the body had at least one line.
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = sb.toString();
			return result;
	    } catch (Exception ex) {
	    	// Any failure here (bad URI, network error, missing entity) returns an empty string
	    	// instead of throwing, so callers must treat "" as a failed fetch despite the throws
	    	// clause.
	    	return "";
	    } finally {
	    	if (in != null){
	    		try {
					in.close();
				} catch (IOException e) {
					// do nothing
				}
	    	} else {
	    		Log.v(Globals.APP_TAG,"in is null");
	    	}
	    }
	}
	
	// gets the message from the async punch response
	public static String getAsyncPunchResponse ( String xmlData )  throws XmlPullParserException, IOException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    
	    String message = "";
	    Map<String, String> reasons = new HashMap<String, String>();
	    reasons.clear();
	    
	  xpp.setInput(new StringReader(xmlData));
	  int eventType = xpp.getEventType();
	  // Walks parser events until the end of the document; for a matched start tag it steps once
	  // to reach the tag's text, and the next() at the bottom of the loop then moves past it. For
	  // example, <r><message>Punch saved</message></r> returns "Punch saved".
	  while (eventType != XmlPullParser.END_DOCUMENT) {
	    if(eventType == XmlPullParser.START_TAG) {
	      if (xpp.getName().equals("ontime")) {
	        eventType = xpp.next();
	        if (eventType == XmlPullParser.TEXT) {
	        	// value is read but not used
	        	String onTime = xpp.getText();
	        }
	      } else if (xpp.getName().equals("success")) {
	        eventType = xpp.next();
	        if (eventType == XmlPullParser.TEXT) {
	        	// value is read but not used
	        	String success = xpp.getText();
	        }
	      } else if (xpp.getName().equals("message")) {
	        eventType = xpp.next();
	        if (eventType == XmlPullParser.TEXT){
	          // If several message elements appear, the last one wins; with none, the empty string
	          // is returned.
	          message = xpp.getText();

	        }
	      } else if (xpp.getName().equals("watchdog")) {
	        // capture the text of the nested tag and log it
	        if (xpp.next() == XmlPullParser.START_TAG)
		    {
		      // Only the text of the first child element inside watchdog is read and logged.
		      if (xpp.next() == XmlPullParser.TEXT) {
		        String watchdogMessage = xpp.getText();
		        Log.v(Globals.APP_TAG, "WD Message: " + watchdogMessage);
		      }
		    }
	      } else if (xpp.getName().equals("reason")) {
	        String wdReasonCode = xpp.getAttributeValue(null, "ID");
	        String wdReasonText = "";
	        if (xpp.next() == XmlPullParser.TEXT) {
	          wdReasonText = xpp.getText();
	        }
	        // Reason texts are keyed by their ID attribute, so a repeated ID overwrites the
	        // earlier text.
	        reasons.put(wdReasonCode, wdReasonText);
	      }
	    }
	    eventType = xpp.next();
	  }
	  return message;
	}
	
	public static boolean hasOfflinePunch(Context context, String userId) {
		boolean result = false;
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			// The formatted query selects rows for one employee whose server_response is still
			// NULL, the same test the sync service uses for unsent punches; userId is bound as a
			// parameter rather than pasted in.
			String dataQuery = String.format("SELECT * FROM workstack WHERE %1$s = ? AND %2$s IS NULL", "emp_id", "server_response");
			Log.i(Globals.APP_TAG, "Query: " + dataQuery);
			Cursor cursor = db.rawQuery(dataQuery, new String[] { String.valueOf(userId) });
			if (cursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}
			cursor.close();
		}
		db.close();
		return result;
	}
	
	/**
	 * Treats slot 3 of MainActivity.companyInfo as an id-to-name employee map, the same slot
	 * Settings lists; a null companyInfo gives 0.
	 */
	public static int numberOfRegisteredUsers() {
		int result = 0;
		if (MainActivity.companyInfo != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> employees = (HashMap<String,String>)MainActivity.companyInfo[3];
			result = employees.size();
		}
		return result;
	}

}
