package co.dravilor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wrapper over the local SQLite file. The constants name columns of the uploads table and must
 * match the schema in LocalDatabaseHelper.
 */
public class LocalDatabase {
    
    public final static String TABLE_UPLOADS = "uploads";
    public final static String TABLE_UPLOADS_STATUS = "status";
    public final static String TABLE_UPLOADS_PARENT = "parent";
    public final static String TABLE_UPLOADS_TARGET = "target";
    public final static String TABLE_UPLOADS_THUMB = "thumb";
    public final static String TABLE_UPLOADS_PATH = "path";
    public final static String TABLE_UPLOADS_URL = "url";
    public final static String TABLE_UPLOADS_DURATION = "duration";
    public final static String TABLE_UPLOADS_ROTATION = "rotation";
    public final static String TABLE_UPLOADS_SYNOPSIS = "synopsis";
    public final static String TABLE_UPLOADS_TRANSCRIPT = "transcript";
    public final static String TABLE_UPLOADS_STARTED = "started";
    public final static String TABLE_UPLOADS_CANCELLED = "cancelled";
    public final static String TABLE_UPLOADS_COMPLETED = "completed";
    public final static String TABLE_UPLOADS_POST = "post";
    public final static String TABLE_UPLOADS_HUB = "hub";
    
    private LocalDatabaseHelper dbHelper;
    private SQLiteDatabase dbWrite;
    // Each write closes the connection the helper shares, so each read asks the helper again
    private SQLiteDatabase dbRead;
    
    public LocalDatabase(Context context) { 
        dbHelper = new LocalDatabaseHelper(context);
        dbRead = dbHelper.getReadableDatabase();
    }
    
    /**
     * fields and data are parallel arrays. Only data.length pairs are written, so fields must be
     * at least that long. A row lacking a not-null column is not inserted.
     */
    public void insert(String table, String[] fields, String[] data) {
        
        dbWrite = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        for (int i = 0; i < data.length; i++) {
            values.put(fields[i], data[i]);
        }
        dbWrite.insert(table, null, values);
        dbWrite.close();
    }
    
    /**
     * Every query here drops duplicate rows and returns a cursor already on its first row, so read
     * that row before calling moveToNext. The caller closes the cursor.
     */
    public Cursor select(String table, String[] fields) {
        
        dbRead = dbHelper.getReadableDatabase();
        Cursor mCursor = dbRead.query(true, table, fields, 
                null, null, null, null, null, null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor selectLimit(String table, String[] fields, String order, int page, int limit) {
        
        // page is one-based: page 3 with limit 20 gives "40,20", skipping 40 rows and returning
        // 20.
        String dbLimit = String.valueOf((page * limit) - limit) + "," + String.valueOf(limit);
        
        // The sort is always descending on the given column.
        String dbOrder = order + " DESC";
        
        dbRead = dbHelper.getReadableDatabase();
        Cursor mCursor = dbRead.query(true, table, fields, 
                null, null, null, null, dbOrder, dbLimit);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
    
    public Cursor selectWhere(String table, String[] fields, String where) {
        
        dbRead = dbHelper.getReadableDatabase();
        Cursor mCursor = dbRead.query(true, table, fields, 
                where, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
    
    public void update(String table, String[] fields, String[] data, String key, String pid) {
        
        dbWrite = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        for (int i = 0; i < data.length; i++) {
            values.put(fields[i], data[i]);
        }

        // Only rows whose key column equals pid are changed, with pid bound as an argument.
        dbWrite.update(table, values, key + " = ?", new String[] { pid });
        dbWrite.close();
    }
    
    public void delete(String table, String key, String pid) {
        
        dbWrite = dbHelper.getWritableDatabase();

        dbWrite.delete(table, key + " = ?", new String[] { pid });
        dbWrite.close();
    }
    
    public Cursor fetch(String table, String[] fields, String key, String pid) {

        dbRead = dbHelper.getReadableDatabase();
        Cursor mCursor = dbRead.query(true, table, fields, 
                key + "=?", new String[] { pid }, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
    
    public void close() {
        dbHelper.close();
    }

}
