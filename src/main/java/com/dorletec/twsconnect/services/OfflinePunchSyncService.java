package com.dorletec.twsconnect.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dorletec.twsconnect.DbHelper;
import com.dorletec.twsconnect.Globals;
import com.dorletec.twsconnect.utilities.TWSServerUtilities;

/**
 * Each intent sends at most one pending punch, the first row whose server_response is NULL. A row
 * counts as done once a response is stored.
 */
public class OfflinePunchSyncService extends IntentService {
	
	public OfflinePunchSyncService() {
		super("OfflinePunchSyncService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// app starts
		Log.i(Globals.APP_TAG, "In the sync service.");
		
		// set up dbhelper
		DbHelper dbHelper = new DbHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			String dataQuery = "SELECT * FROM workstack WHERE server_response IS NULL";
			Cursor cursor = db.rawQuery(dataQuery, null);
			// send the first pending punch if we're online
			if (cursor.getCount() > 0) {
				// When offline, nothing is sent and no broadcast is made; the row stays pending
				// for a later run.
				if (cursor.moveToFirst() && TWSServerUtilities.isConnected(this)) {
					// The request runs in an AsyncTask, so this method returns before the row is
					// updated in onPostExecute.
					fetchPunchXML task = new fetchPunchXML();
					task.execute(cursor.getString(cursor.getColumnIndex("punch_url")), cursor.getString(cursor.getColumnIndex("_id")));
				}
			} else {
				// The FAIL code is also used for an empty queue, so listeners cannot tell "nothing
				// pending" from a failed punch by code alone.
				publishResults(Globals.BROADCAST_CODE_FAIL, "Nothing to do in background");
			}
			cursor.close();
			db.close();
		}
	}
	
	private void publishResults(int broadcastCode, String broadcastMessage) {
		Intent intent = new Intent(Globals.BROADCAST_KEY);
		intent.putExtra(Globals.BROADCAST_CODE, broadcastCode);
		intent.putExtra(Globals.BROADCAST_RESPONSE, broadcastMessage);
		sendBroadcast(intent);
	}
	
	private class fetchPunchXML extends AsyncTask<String, Void, String> {
	
		String mTableRow = new String();
		
		// do the punch
		@Override
		protected String doInBackground ( String ... params) {
			String fetchURL = params[0];
			// The _id value is used as the ROWID in the update, so _id must equal the row's rowid.
			mTableRow = params[1];
			String resultingXML = "";
			try {
				resultingXML = TWSServerUtilities.executeHttpGet(fetchURL);
			} catch (Exception ex) {
				// do nothing
			}
			return resultingXML;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		// process the results of the fetchXML
		@Override
		protected void onPostExecute ( String s ) {
			
			// record the server's response for the punch in the DB
			super.onPostExecute(s);
			try {
				String xmlResponse = TWSServerUtilities.getAsyncPunchResponse(s);
				DbHelper dbHelper = new DbHelper(OfflinePunchSyncService.this);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				if (db != null) {
					ContentValues cv = new ContentValues();
					cv.put("server_response", xmlResponse);
					// If parsing throws, or the fetch or parse gives no response, the row keeps a NULL
					// response and is picked up again on the next run.
					int sqlResult = xmlResponse.length() > 0 ? db.update("workstack", cv, "ROWID=" + mTableRow, null) : 0;
					if (sqlResult > 0) {
						// alert the other listener that success
						publishResults(Globals.BROADCAST_CODE_SUCCESS, "Successfully processed a background punch:\n" + xmlResponse);
					} else {
						// alert the other listener that failure
						publishResults(Globals.BROADCAST_CODE_FAIL, "Failed to process a background punch:\n" + xmlResponse);
					}
				}
				db.close();
			} catch (Exception ex) {
				publishResults(Globals.BROADCAST_CODE_FAIL, "Failed to process a background punch:\n" + ex.getLocalizedMessage());
			}
		}
	
	}
	
}
