/*
 * Opens the RecipeData.db SQLite database and keeps one RecipeData table of recipe rows with meter
 * index, type, recipe, target and name columns, all stored as TEXT, so targets and indexes come
 * back as strings for callers to parse. onCreate, onUpgrade, onDowngrade and createIfNotExists all
 * run the same CREATE TABLE IF NOT EXISTS statement, and any change of DATABASE_VERSION drops the
 * table first, discarding every stored recipe.
 */
package com.example.loadman_steel_kankakee.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecipeDataDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "RecipeData.db";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + RecipeDataContract.RecipeData.TABLE_NAME + " (" +
                    RecipeDataContract.RecipeData._ID + " INTEGER PRIMARY KEY," +
                    RecipeDataContract.RecipeData.COLUMN_NAME_METER_INDEX + " TEXT," +
                    RecipeDataContract.RecipeData.COLUMN_NAME_TYPE + " TEXT," +
                    RecipeDataContract.RecipeData.COLUMN_NAME_RECIPE + " TEXT," +
                    RecipeDataContract.RecipeData.COLUMN_NAME_TARGET + " TEXT," +
                    RecipeDataContract.RecipeData.COLUMN_NAME_NAME + " TEXT)";

    /**
     * Shared by onCreate and createIfNotExists; the IF NOT EXISTS clause makes a repeat run change
     * nothing, and _id as INTEGER PRIMARY KEY is the SQLite rowid.
     */
    private static final String SQL_CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS "+ RecipeDataContract.RecipeData.TABLE_NAME + " (" +
            RecipeDataContract.RecipeData._ID + " INTEGER PRIMARY KEY," +
            RecipeDataContract.RecipeData.COLUMN_NAME_METER_INDEX + " TEXT," +
            RecipeDataContract.RecipeData.COLUMN_NAME_TYPE + " TEXT," +
            RecipeDataContract.RecipeData.COLUMN_NAME_RECIPE + " TEXT," +
            RecipeDataContract.RecipeData.COLUMN_NAME_TARGET + " TEXT," +
            RecipeDataContract.RecipeData.COLUMN_NAME_NAME + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + RecipeDataContract.RecipeData.TABLE_NAME;

    public RecipeDataDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_IF_NOT_EXISTS);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // The table is dropped before this call, otherwise IF NOT EXISTS would keep the old table
        // with its old columns.
        onCreate(db);
    }

    /**
     * Lets code holding an open database recreate a missing table without affecting rows already
     * present.
     */
    public void createIfNotExists(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_IF_NOT_EXISTS);
    }

    /**
     * Overridden because SQLiteOpenHelper otherwise throws when the stored version is higher; a
     * downgrade goes through onUpgrade and loses all recipes.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
