package com.example.loadman_steel_kankakee.models;

import android.provider.BaseColumns;

// To prevent someone from accidentally instantiating the contract class,
// make the constructor private.
public class LicenseDataContract {
    private LicenseDataContract() {}

    /* Inner class that defines the table contents */
    public static class LicenseData implements BaseColumns {
        public static final String TABLE_NAME = "LicenseData";
        public static final String _ID = "_id";
        /**
         * The same string is the key matched in ListAdapter's JSON entries, so renaming it breaks
         * that lookup.
         */
        public static final String COLUMN_NAME_LICENSE_ID = "licenseID";
        public static final String COLUMN_NAME_APP_NAME = "appName";
    }
}
