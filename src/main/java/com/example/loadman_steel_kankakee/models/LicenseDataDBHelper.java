package com.example.loadman_steel_kankakee.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This table has its own database file, separate from MiscValues.db and RecipeData.db, so the
 * licensed scales are versioned and wiped independently.
 */
public class LicenseDataDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "LicenseData.db";

    private static final String SQL_CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS "+ LicenseDataContract.LicenseData.TABLE_NAME + " (" +
            LicenseDataContract.LicenseData._ID + " INTEGER PRIMARY KEY," +
            LicenseDataContract.LicenseData.COLUMN_NAME_LICENSE_ID + " TEXT," +
            LicenseDataContract.LicenseData.COLUMN_NAME_APP_NAME + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LicenseDataContract.LicenseData.TABLE_NAME;

    public LicenseDataDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_IF_NOT_EXISTS);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
