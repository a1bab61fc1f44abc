/*
 * Opens the MiscValues.db SQLite database and keeps one MiscValues table whose setting columns are
 * all TEXT, so callers must store and parse numbers or flags as strings. Creation, upgrade and
 * downgrade all end in the same CREATE TABLE IF NOT EXISTS statement, and any version change drops
 * the table first, losing its rows.
 */
package com.example.loadman_steel_kankakee.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MiscValuesDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MiscValues.db";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + MiscValuesContract.MiscValues.TABLE_NAME + " (" +
                    MiscValuesContract.MiscValues._ID + " INTEGER PRIMARY KEY," +
                    MiscValuesContract.MiscValues.COLUMN_NAME_SCOREBOARD_MODE + " TEXT," +
                    MiscValuesContract.MiscValues.COLUMN_NAME_DOWNLOAD_ON_CONNECT + " TEXT," +
                    MiscValuesContract.MiscValues.COLUMN_NAME_ZERO_NET_AT_RECIPE_START + " TEXT," +
                    MiscValuesContract.MiscValues.COLUMN_NAME_MIN_LOAD + " TEXT)";

    /**
     * Used for first creation and for createIfNotExists, so running it when the table already
     * exists changes nothing; _id as INTEGER PRIMARY KEY becomes the SQLite rowid.
     */
    private static final String SQL_CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS "+ MiscValuesContract.MiscValues.TABLE_NAME + " (" +
            MiscValuesContract.MiscValues._ID + " INTEGER PRIMARY KEY," +
            MiscValuesContract.MiscValues.COLUMN_NAME_SCOREBOARD_MODE + " TEXT," +
            MiscValuesContract.MiscValues.COLUMN_NAME_DOWNLOAD_ON_CONNECT + " TEXT," +
            MiscValuesContract.MiscValues.COLUMN_NAME_ZERO_NET_AT_RECIPE_START + " TEXT," +
            MiscValuesContract.MiscValues.COLUMN_NAME_MIN_LOAD + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + MiscValuesContract.MiscValues.TABLE_NAME;

    public MiscValuesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_IF_NOT_EXISTS);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // The drop must come first, or the IF NOT EXISTS statement would keep the old table and
        // its old columns.
        onCreate(db);
    }

    /**
     * Lets a caller holding an open database rebuild the table if it is missing, leaving existing
     * rows untouched.
     */
    public void createIfNotExists(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_IF_NOT_EXISTS);
    }

    /**
     * SQLiteOpenHelper throws on a lower version unless this is overridden; here a downgrade is
     * treated like an upgrade, so all rows are dropped.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
