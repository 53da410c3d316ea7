/*
 * Opens the app's SQLite database app.db, at schema version 3, in the directory from
 * FileUtil.pathForDatabase, through SQLiteAssetHelper, which can supply it from a bundled asset.
 */
package com.elvotia.app.backend;

import android.content.Context;

import com.elvotia.app.util.FileUtil;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBHelper extends SQLiteAssetHelper {

    private static final int DATABASE_VERSION = 3;
    private static String DATABASE_NAME = "app.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, FileUtil.pathForDatabase().getAbsolutePath(), null, DATABASE_VERSION);
    }
}
