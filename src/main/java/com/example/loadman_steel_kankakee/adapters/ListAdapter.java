package com.example.loadman_steel_kankakee.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.models.LicenseDataContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from the cursor, but the app name shown and edited lives in allData, a JSON array of
 * objects keyed by "licenseID". allData must be set before the first bind.
 */
public class ListAdapter extends CursorAdapter {

    public Cursor cursor;
    public JSONArray allData;
    List<Integer> setPositions = new ArrayList<>();

    public ListAdapter(Context context, Cursor cursor){
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.setup_list, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        this.cursor = cursor;
        TextView licenseIDText = view.findViewById(R.id.list_license_id_text);
        TextView hexIDText = view.findViewById(R.id.list_hex_id_text);
        EditText appNameEdit = view.findViewById(R.id.list_app_name_edit);

        // Extract properties from cursor
        String licenseID = cursor.getString(cursor.getColumnIndexOrThrow(LicenseDataContract.LicenseData.COLUMN_NAME_LICENSE_ID));
        // A non-empty name in allData wins over the cursor column. An empty or missing one falls
        // back to the database value.
        String BTAppName = getValueAtId(licenseID,LicenseDataContract.LicenseData.COLUMN_NAME_APP_NAME);
        if (BTAppName.equals("")){BTAppName = cursor.getString(cursor.getColumnIndexOrThrow(LicenseDataContract.LicenseData.COLUMN_NAME_APP_NAME));}


        appNameEdit.setText(BTAppName);
        licenseIDText.setText(licenseID);
        hexIDText.setText("Hex: " + getHexID(licenseID));
        if (!setPositions.contains(cursor.getPosition())) {
            setPositions.add(cursor.getPosition());
        }

        // Store edits of the app name in the global array
        appNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                String newName = appNameEdit.getText().toString();
                // The license ID is read from the row when the edit happens, so the edit text must
                // stay exactly two levels below the row root.
                View rowView = (View) appNameEdit.getParent().getParent(); // Row view that also holds the license ID text
                TextView licenseIDText = rowView.findViewById(R.id.list_license_id_text);
                String licenseID = licenseIDText.getText().toString();
                updateAllData(LicenseDataContract.LicenseData.COLUMN_NAME_APP_NAME, newName,licenseID);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}
        });
    }

    @Override
    public int getViewTypeCount() {
        // One type, whatever the number of rows, which may be none or change after attaching.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // No row view is recycled, so each is bound once, to its own position, with one watcher.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    // Method to update global array after an edit
    public void updateAllData(String column, String newData, String licenseID) {
        // Every entry with a matching licenseID is changed. An entry whose licenseID lookup throws
        // is left out of the rebuilt array.
        JSONArray newDataArray = new JSONArray();
        for (int index = 0; index < allData.length(); index++) {
            try {
                JSONObject entry = (JSONObject) allData.get(index);
                if (entry.get("licenseID").equals(licenseID)) {
                    entry.put(column, newData);
                }
                newDataArray.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        allData = newDataArray;
    }

    // Method to get a value at a license ID
    String getValueAtId(String licenseID, String col){
        for (int index = 0; index < allData.length(); index++){
            try {
                JSONObject entry = (JSONObject) allData.get(index);
                if (entry.get("licenseID").equals(licenseID)){
                    return (String) entry.get(col);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The first match wins, and no match gives an empty string.
        return "";
    }

    // Method to get the hex id
    String getHexID(String strValue){
        // The input must be a decimal integer, for example 255 becomes "FF" and then "0000FF".
        // Values above FFFFFF (16777215) leave no room in six characters and throw.
        String hexValue = Integer.toString(Integer.parseInt(strValue), 16).toUpperCase();
        char[] newArray = new char[]{'0','0','0','0','0','0'};
        int startingIndex = newArray.length - hexValue.length();

        for(int i = startingIndex; i < newArray.length; i++){
            newArray[i] = hexValue.charAt(i-startingIndex);
        }

        return new String(newArray);
    }
}
