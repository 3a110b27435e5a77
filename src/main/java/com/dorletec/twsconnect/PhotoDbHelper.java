package com.dorletec.twsconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The photos whose upload to S3 failed: the local file and its destination in the bucket.
 */
public class PhotoDbHelper extends SQLiteOpenHelper {

	public PhotoDbHelper(Context context) {
		super(context, "photos.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, fileURI TEXT, photo_url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
