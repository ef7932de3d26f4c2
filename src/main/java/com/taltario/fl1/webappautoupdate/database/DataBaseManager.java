/*
 * Wraps one writable SQLite handle in a process-wide singleton and maps rows of the web app table
 * to and from WebAppModel objects. getInstance opens the database on first use through
 * DataBaseHelper, and close releases the handle and clears the singleton, so after close callers
 * obtain the manager again through getInstance. Writes go through createContentValues and are
 * matched by the id column. Inserts, updates, deletes and searches report success as a boolean,
 * while getItem returns one model or null and getAllItem returns a list.
 */
package com.taltario.fl1.webappautoupdate.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltario.fl1.webappautoupdate.WebAppModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataBaseManager {

    private static final String TAG = "DataBaseManager";
    /**
     * Created lazily under mInstanceLock so concurrent first calls build only one manager.
     */
    private static DataBaseManager mInstance = null;
    private static Object mInstanceLock = new Object();
    private Context mContext = null;
    private SQLiteDatabase mDatabase = null;
    private DataBaseHelper mDbHelper = null;

    private DataBaseManager(Context context) {
        mContext = context;
        mDbHelper = new DataBaseHelper(mContext);
        // Opening here means the first getInstance call does disk work and may trigger onCreate or
        // onUpgrade.
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Only the context from the call that creates the instance is kept; contexts passed while the
     * instance exists are ignored.
     */
    public static DataBaseManager getInstance(Context context) {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                mInstance = new DataBaseManager(context);
            }
        }
        return mInstance;
    }

    /**
     * Close database
     */
    public void close() {
        // mInstance is dropped with the handle, so the next getInstance opens the database again.
        mDbHelper.close();
        mInstance = null;
    }

    /**
     * Every column is put, nulls included, so an update through these values overwrites all
     * columns, clearing any passed as null; isRegistered becomes 1 or 0.
     */
    private ContentValues createContentValues(String name, String url, String id, String description, String updatedTime, String createdTime, boolean isRegistered) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        ContentValues values = new ContentValues();

        values.put(DataBaseHelper.ITEM_NAME, name);
        values.put(DataBaseHelper.ITEM_START_URL, url);
        values.put(DataBaseHelper.ITEM_ID, id);
        values.put(DataBaseHelper.ITEM_DESCRIPTION, description);
        values.put(DataBaseHelper.ITEM_UPDATED_TIME, updatedTime);
        values.put(DataBaseHelper.ITEM_CREATED_TIME, createdTime);
        values.put(DataBaseHelper.ITEM_IS_REGISTERED, isRegistered ? 1 : 0);
        return values;
    }

    public boolean insertItem(String name, String url, String id) {

        boolean result = false;
        // The short form stores null description and times and a registered flag of 0.
        ContentValues initialValues = createContentValues(name, url, id, null, null, null, false);

        try {
            // insert returns the new row id or -1 on failure, so a duplicate id gives -1 and the
            // method returns false.
            if (mDatabase.insert(DataBaseHelper.TABLE_NAME, null, initialValues) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public boolean insertItem(String name, String url, String id, String description, String updatedTime, String createdTime, boolean isRegistered) {

        boolean result = false;
        ContentValues initialValues = createContentValues(name, url, id, description, updatedTime, createdTime, isRegistered);

        try {
            if (mDatabase.insert(DataBaseHelper.TABLE_NAME, null, initialValues) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public boolean deleteItem(String field_data) {

        boolean result = false;
        Log.d(TAG, "==>deleteItem>> " + field_data);
        // The id is bound as an argument rather than concatenated, so quotes in it need no
        // escaping.
        String sqlite_command = "\"" + DataBaseHelper.ITEM_ID + "\"" + " = ?";

        try {
            // delete returns the number of rows removed; an unknown id removes none and yields
            // false.
            if (mDatabase.delete(DataBaseHelper.TABLE_NAME, sqlite_command, new String[]{String.valueOf(field_data)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "<==deleteItem: " + result);
        return result;
    }

    /**
     * Matches the row by id and rewrites all columns; unlike insert and delete, no SQLException is
     * caught here, so one reaches the caller.
     */
    public boolean updateItem(String name, String url, String id, String description, String updatedTime, String createdTime, boolean isRegistered) {

        ContentValues values = createContentValues(name, url, id, description, updatedTime, createdTime, isRegistered);
        String sqlite_command = "\"" + DataBaseHelper.ITEM_ID + "\"" + " = ?";

        // True when at least one row matched; since id is the primary key, at most one can.
        return mDatabase.update(DataBaseHelper.TABLE_NAME, values, sqlite_command, new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Reads the whole row through getItem and reports true only when it exists with a non-null id.
     */
    public boolean searchItem(String field_data) {

        boolean result = false;
        WebAppModel search_data;
        search_data = getItem(field_data);
        // getItem returns null when no row matches
        Log.d(TAG, "search_data: " + (search_data == null ? null : search_data.mId));
        if (search_data != null && search_data.mId != null) {
            result = true;
        }
        return result;
    }

    public WebAppModel getItem(String field_data) {

        WebAppModel result = null;
        String select_sql = DataBaseHelper.ITEM_ID + "= ?";
        // With id as primary key at most one row comes back; columns are fetched by name below, so
        // their order here does not matter.
        Cursor data_cursor = mDatabase.query(false, DataBaseHelper.TABLE_NAME, new String[]{DataBaseHelper.ITEM_NAME, DataBaseHelper.ITEM_START_URL, DataBaseHelper.ITEM_ID, DataBaseHelper.ITEM_DESCRIPTION, DataBaseHelper.ITEM_UPDATED_TIME, DataBaseHelper.ITEM_CREATED_TIME, DataBaseHelper.ITEM_IS_REGISTERED}, select_sql, new String[]{field_data}, null, null, null, null);
        Log.d(TAG, "data_cursor:" + data_cursor);
        // On a fresh cursor moveToNext lands on the first row; no match leaves result null.
        if (data_cursor.moveToNext()) {
            result = new WebAppModel();
            result.mName = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_NAME));
            result.mStartPageUrl = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_START_URL));
            result.mId = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_ID));
            result.mDescription = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_DESCRIPTION));
            result.mUpdatedTime = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_UPDATED_TIME));
            result.mCreatedTime = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_CREATED_TIME));
            // A stored 1 maps to true and 0 to false.
            result.mIsRegistered = (data_cursor.getInt(data_cursor.getColumnIndex(DataBaseHelper.ITEM_IS_REGISTERED)) > 0) ? true : false;
            Log.d(TAG, "result:" + result + ", result.mName: " + result.mName);
        }
        // Closed on both the found and not-found paths.
        data_cursor.close();
        return result;
    }

    /**
     * Returns every row; an empty table gives an empty list rather than null.
     */
    public List<WebAppModel> getAllItem() {

        List<WebAppModel> result = null;
        // updated_time is TEXT, so ordering compares strings, for example "10" sorts before "9",
        // and SQLite places null times first in ascending order.
        String sql_command = DataBaseHelper.ITEM_UPDATED_TIME + " ASC";
        Cursor data_cursor = mDatabase.query(DataBaseHelper.TABLE_NAME, new String[]{DataBaseHelper.ITEM_NAME, DataBaseHelper.ITEM_START_URL, DataBaseHelper.ITEM_ID,
                        DataBaseHelper.ITEM_DESCRIPTION, DataBaseHelper.ITEM_UPDATED_TIME, DataBaseHelper.ITEM_CREATED_TIME, DataBaseHelper.ITEM_IS_REGISTERED},
                null, null, null, null, sql_command);

        if (data_cursor != null) {
            result = new ArrayList<>();
            while (data_cursor.moveToNext()) {
                WebAppModel temp_data = new WebAppModel();
                temp_data.mName = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_NAME));
                temp_data.mStartPageUrl = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_START_URL));
                temp_data.mId = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_ID));
                temp_data.mDescription = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_DESCRIPTION));
                temp_data.mUpdatedTime = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_UPDATED_TIME));
                temp_data.mCreatedTime = data_cursor.getString(data_cursor.getColumnIndex(DataBaseHelper.ITEM_CREATED_TIME));
                temp_data.mIsRegistered = (data_cursor.getInt(data_cursor.getColumnIndex(DataBaseHelper.ITEM_IS_REGISTERED)) > 0);
                result.add(temp_data);
            }
            // The cursor is closed only after every row has been copied into models.
            data_cursor.close();
        }
        return result;
    }
}
