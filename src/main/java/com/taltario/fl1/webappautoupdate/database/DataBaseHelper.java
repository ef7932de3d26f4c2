/*
 * Defines the schema of a single SQLite table of web app entries and manages its life cycle
 * through SQLiteOpenHelper. The framework calls onCreate when the database file is first created
 * and onUpgrade when the stored version is below DATABASE_VERSION. DataBaseManager builds its
 * queries from the public column constants, so renaming one changes both the schema and every
 * query. An upgrade keeps no rows: it drops the table and rebuilds it empty.
 */
package com.taltario.fl1.webappautoupdate.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "uncle_cup_db";
    public static final String TABLE_NAME = "uncle_cup_table";
    public final static String ITEM_ID = "id";
    public static final String ITEM_NAME = "name";
    public static final String ITEM_START_URL = "start_url";
    public static final String ITEM_DESCRIPTION = "description";
    public static final String ITEM_UPDATED_TIME = "updated_time";
    public static final String ITEM_CREATED_TIME = "created_time";
    public static final String ITEM_IS_REGISTERED = "is_registered";
    private static final String TAG = "DataBaseHelper";
    /**
     * Raising this number makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Create tables
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // id is a TEXT primary key, so a second row with the same id is rejected, and the
        // registered flag is kept as 0 or 1 in an INTEGER column.
        String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + ITEM_ID+" TEXT PRIMARY KEY ,"
                + ITEM_NAME+" TEXT,"
                + ITEM_START_URL+" TEXT,"
                + ITEM_DESCRIPTION+" TEXT,"
                + ITEM_UPDATED_TIME+" TEXT,"
                + ITEM_CREATED_TIME+" TEXT,"
                + ITEM_IS_REGISTERED+" INTEGER);";
        database.execSQL(DATABASE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Log.w(DataBaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
        database.execSQL(sql);
        // Reuses onCreate so the rebuilt table has exactly the same columns as a fresh install.
        onCreate(database);
    }
}
