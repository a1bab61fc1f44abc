package com.example.loadman_steel_kankakee.models;

import android.provider.BaseColumns;

// To prevent someone from accidentally instantiating the contract class,
// make the constructor private.
public class RecipeDataContract {
    private RecipeDataContract() {}

    /* Inner class that defines the table contents */
    public static class RecipeData implements BaseColumns {
        /**
         * Every column is TEXT, so meter index and target sort as strings, for example "10" comes
         * before "9".
         */
        public static final String TABLE_NAME = "RecipeData";
        public static final String _ID = "_id";
        public static final String COLUMN_NAME_METER_INDEX = "meter_index";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_RECIPE = "recipe";
        public static final String COLUMN_NAME_TARGET = "target";
        public static final String COLUMN_NAME_NAME = "name";
    }
}
