package com.example.loadman_steel_kankakee.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.example.loadman_steel_kankakee.models.LicenseDataDBHelper;
import com.example.loadman_steel_kankakee.models.MiscValuesDBHelper;
import com.example.loadman_steel_kankakee.models.RecipeDataDBHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteHelper {
    private static SQLiteHelper instance = null;
    private Activity activity;

    private SQLiteHelper(Activity activity) {
        this.activity = activity;
    }
    public static SQLiteHelper getInstance(Activity activity) {
        if(instance == null) {
            // Only the first Activity is kept. Later calls ignore their argument, and every method
            // that uses activity talks to that first one.
            instance = new SQLiteHelper(activity);
            return instance;
        }
        return instance;
    }
    public void writeDataToSQLite(JSONArray json,String table,Context context){
        // The write runs on a background thread and returns before any row is stored, so a read
        // made right after this call can still see the old rows or no table.
        new WriteToTableAsyncTask(json,table,context).execute();
    }
    private class WriteToTableAsyncTask extends AsyncTask<Void, Void, Void> {
        SQLiteDatabase db;
        JSONArray json;
        String table;
        Context context;
        protected WriteToTableAsyncTask(JSONArray json, String table, Context context) {
            this.json = json;
            this.table = table;
            this.context = context;
        }
        protected void onPreExecute() {
        }
        protected Void doInBackground(Void... arg0) {
            {
                try {
                    SQLiteOpenHelper mDbHelper = getDBHelper(table,context);
                    db = mDbHelper.getWritableDatabase();
                    // The helper runs onCreate by itself only when the database file is first
                    // made, so it is called here by hand, for a database that lacks the table.
                    mDbHelper.onCreate(db);
                    int rows = json.length();
                    for(int i=0;i<rows;i++){
                        JSONObject current = (JSONObject) json.get(i);
                        ContentValues values = new ContentValues();
                        Iterator<?> keys = current.keys();
                        while( keys.hasNext() ){
                            Object key = keys.next();
                            // Every value is read with getString, so numbers and booleans from the
                            // JSON are stored as text.
                            String value = current.getString((String) key);
                            values.put((String) key,value);
                        }
                        // A failure at any row is swallowed, so the rows before it stay inserted
                        // and the rest are skipped.
                        db.insert(table,table+".db",values);
                    }
                }catch (Exception e){}
            }
            return null;
        }
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread only after doInBackground has returned, so the
            // database is closed after the last insert.
            db.close();
        }
    }
    public JSONArray readValuesFromSQLite(String table,String[] colNames,Context context){
        JSONArray json = new JSONArray();
        if(context!=null){
            SQLiteOpenHelper mDbHelper = getDBHelper(table,context);
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String whereCol = null;
            String[] whereVal = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            try {
                Cursor cursor = db.query(
                        table,   // The table to query
                        colNames,             // The array of columns to return (pass null to get all)
                        whereCol,              // The columns for the WHERE clause
                        whereVal,          // The values for the WHERE clause
                        groupBy,                   // don't group the rows
                        having,                   // don't filter by row groups
                        orderBy               // The sort order
                );
                while(cursor.moveToNext()){
                    JSONObject values = new JSONObject();
                    // colNames must not be null and must name existing columns. A failure stops
                    // the read, and the rows gathered so far are returned.
                    for(int i=0;i<colNames.length;i++){
                        String key = colNames[i];
                        String value = cursor.getString(cursor.getColumnIndexOrThrow(key));
                        // A SQL NULL comes back as a null string, and putting null into a
                        // JSONObject removes the key, so that column is missing from the row.
                        values.put(key,value);
                    }
                    json.put(values);
                }
                cursor.close();
            }catch (Exception e){
            }
            db.close();
        }
        return json;
    }
    public JSONArray readAllValuesFromSQLite(String tableName,Context context){
        JSONArray json = new JSONArray();
        if(context!=null){
            SQLiteOpenHelper mDbHelper = getDBHelper(tableName,context);
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // The table name is joined straight into the SQL, so it has to be one of the names
            // getDBHelper knows.
            String query = "SELECT * FROM "+tableName;
            try{
                Cursor cursor = db.rawQuery(query,null);
                try{
                    if(cursor.moveToFirst()){
                        do{
                            JSONObject row = new JSONObject();
                            for(int i=0;i<cursor.getColumnCount();i++){
                                try{
                                    // Values come back as text whatever their stored type, and a
                                    // NULL column leaves its key out of the row.
                                    row.put(cursor.getColumnName(i),cursor.getString(i));
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                            json.put(row);
                        }while(cursor.moveToNext());
                    }
                } finally {
                    try {
                        cursor.close();
                    }catch (Exception e){

                    }
                }
            } finally {
                try {
                    db.close();
                }catch (Exception e){

                }
            }
        }
        return json;
    }
    public List readSingleColumnFromSQLite(String table, String column, String whereVal, String[] whereArg, String orderBy){
        SQLiteOpenHelper mDbHelper = getDBHelper(table, activity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List items = new ArrayList();
        try {
            String[] projection = {
                    column
            };
            // The queried column is also used as GROUP BY, so each distinct value comes back once.
            // For example, rows a, a, b give [a, b].
            String groupBy = column;
            String[] selectionArgs = whereArg;
            String sortOrder = orderBy;
            // whereVal is a selection with ? placeholders, filled in order from whereArg.
            Cursor cursor = db.query(
                    table,   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    whereVal,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                   // group by the queried column
                    null,                   // don't filter by row groups
                    sortOrder               // The sort order
            );
            while(cursor.moveToNext()){
                String item = cursor.getString(cursor.getColumnIndexOrThrow(column));
                items.add(item);
            }
            cursor.close();
        }catch (Exception e){
        }
        db.close();
        return items;
    }
    public JSONArray readScaleDataFromSQLite(){
        SQLiteOpenHelper mDbHelper = getDBHelper("LicenseData", activity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        JSONArray btData = new JSONArray();
        String appName = "appName";
        String licenseID = "licenseID";
        try {
            String[] btName_selectColumns = {
                    "appName",
                    "licenseID"
            };
            String btName_selection = null;
            String[] btName_selectionArgs = {};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String table = "LicenseData";
            Cursor cursor = db.query(
                    table,   // The table to query
                    btName_selectColumns,             // The array of columns to return (pass null to get all)
                    btName_selection,              // The columns for the WHERE clause
                    btName_selectionArgs,          // The values for the WHERE clause
                    groupBy,                   // don't group the rows
                    having,                   // don't filter by row groups
                    orderBy               // The sort order
            );
            while(cursor.moveToNext()){
                String name = cursor.getString(cursor.getColumnIndexOrThrow(appName));
                String license = cursor.getString(cursor.getColumnIndexOrThrow(licenseID));
                JSONObject row = new JSONObject();
                row.put(appName,name);
                row.put(licenseID,license);
                btData.put(row);
            }
            cursor.close();
        }catch (Exception e){
        }
        db.close();
        return btData;
    }
    public String getAppNameFromID(String licenseID){
        SQLiteOpenHelper mDbHelper = getDBHelper("LicenseData", activity);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] appNameColumns = {"appName"}; //select column to query
        // With LIKE, a % or _ in licenseID works as a wildcard.
        String whereCol = "licenseID LIKE ?"; //Choose the column to search
        String[] whereValues = {licenseID}; //Doing this because query can have multiple arguments
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String table = "LicenseData";
        Cursor cursor = db.query(
                table,   // The table to query
                appNameColumns,             // The array of columns to return (pass null to get all)
                whereCol,              // The columns for the WHERE clause
                whereValues,          // The values for the WHERE clause
                groupBy,                   // don't group the rows
                having,                   // don't filter by row groups
                orderBy               // The sort order
        );
        String appName = "";
        // If several rows match, the last one wins. If none match, the empty string is returned.
        while(cursor.moveToNext()){
            appName = cursor.getString(cursor.getColumnIndexOrThrow("appName"));
        }
        db.close();
        cursor.close();
        return appName;
    }
    public String getTargetWeightForCommodity(String commodity,String currentRecipe){
        SQLiteOpenHelper mDbHelper = getDBHelper("RecipeData", activity);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // This is returned when no row matches the commodity, name and recipe.
        String targetWeight = "0";
        if(db!=null){
            String[] targetColumns = {"target"}; //select column to query
            String whereCol = "type = ? AND name = ? AND recipe = ? "; //Choose the columns to search
            String[] whereValues = {"COMMODITY",commodity,currentRecipe}; //Doing this because query can have multiple arguments
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String table = "RecipeData";
            Cursor cursor = db.query(
                    table,   // The table to query
                    targetColumns,             // The array of columns to return (pass null to get all)
                    whereCol,              // The columns for the WHERE clause
                    whereValues,          // The values for the WHERE clause
                    groupBy,                   // don't group the rows
                    having,                   // don't filter by row groups
                    orderBy               // The sort order
            );
            // If more than one row matches, the target of the last row is used.
            while(cursor.moveToNext()){
                targetWeight = cursor.getString(cursor.getColumnIndexOrThrow("target"));
            }
            db.close();
            cursor.close();
        }
        return targetWeight;
    }
    /**
     * Only RecipeData, LicenseData and MiscValues get a helper. Any other name returns null, and
     * the caller then fails on the null.
     */
    public SQLiteOpenHelper getDBHelper(String table,Context context){
        SQLiteOpenHelper mDbHelper = null;
        if(table.equals("RecipeData")){
            mDbHelper = new RecipeDataDBHelper(context);
        }else if(table.equals("LicenseData")){
            mDbHelper = new LicenseDataDBHelper(context);
        }else if(table.equals("MiscValues")){
            mDbHelper = new MiscValuesDBHelper(context);
        }
        return mDbHelper;
    }
    public void dropSQLiteTable(String table){
        try{
            SQLiteOpenHelper mDbHelper = getDBHelper(table,activity);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS "+table);
            // Made again at once, empty, so a read before the rewrite finds no missing table.
            mDbHelper.onCreate(db);
            db.close();
        }catch (Exception e){

        }
    }
    public void updateMiscValues(String[] colNames,String[] colVals){
        try {
            JSONArray miscValues = readAllValuesFromSQLite("MiscValues",activity.getApplicationContext());
            ContentValues values = new ContentValues();
            // colVals is read by the same index as colNames, so it needs at least as many entries.
            for(int i=0;i<colNames.length;i++){
                // Only keys already in the first row are changed; names not in it are ignored.
                // With an empty table, get(0) throws JSONException, which is caught below, so
                // nothing is written.
                if(((JSONObject) miscValues.get(0)).has(colNames[i]) && ((JSONObject) miscValues.get(0)).getString(colNames[i])!=null){
                    values.put(colNames[i],colVals[i]);
                }
            }
            // The row is updated in place, at once, so MiscValues is never missing or empty for a
            // read or a second update made right after.
            if(values.size()>0){
                SQLiteDatabase db = getDBHelper("MiscValues",activity).getWritableDatabase();
                db.update("MiscValues",values,null,null);
                db.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
