package com.dorletec.twsconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The workstack: every punch, with the server's response once it has been sent. _id is the
 * INTEGER PRIMARY KEY, so it equals the row's ROWID.
 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		super(context, "workstack.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE workstack (_id INTEGER PRIMARY KEY, date_time TEXT, emp_id TEXT, action TEXT, punch_url TEXT, photo_url TEXT, server_response TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
