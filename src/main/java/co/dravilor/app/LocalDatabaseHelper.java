package co.dravilor.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "movy";
    /**
     * Raising this runs onUpgrade, which drops every table. Any schema change needs a new version,
     * because the create statements run only when the file is first made.
     */
    private static final int DATABASE_VERSION = 6;

    // Tables
    private static final String TABLE_UPLOADS = "uploads";
    /**
     * Both child tables link to uploads through the shared path column. With no foreign key, rows
     * here are not removed along with their upload.
     */
    private static final String TABLE_UPLOADS_RECIPIENTS = "uploads_recipients";
    private static final String TABLE_UPLOADS_TOPICS = "uploads_topics";
    
    // SQLiteDatabase create statements
    private static final String DATABASE_CREATE_UPLOADS = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_UPLOADS + " ( "
            + LocalDatabase.TABLE_UPLOADS_STATUS + " text not null," 
            + LocalDatabase.TABLE_UPLOADS_PARENT + " text null," 
            + LocalDatabase.TABLE_UPLOADS_TARGET + " text not null," 
            + LocalDatabase.TABLE_UPLOADS_THUMB + " text not null," 
            + "preview text null," 
            + LocalDatabase.TABLE_UPLOADS_PATH + " text not null," 
            + LocalDatabase.TABLE_UPLOADS_URL + " text null," 
            + LocalDatabase.TABLE_UPLOADS_DURATION + " text null," 
            + LocalDatabase.TABLE_UPLOADS_ROTATION + " text null," 
            + LocalDatabase.TABLE_UPLOADS_TRANSCRIPT + " text null," 
            + LocalDatabase.TABLE_UPLOADS_SYNOPSIS + " text null," 
            + LocalDatabase.TABLE_UPLOADS_HUB + " text null," 
            + LocalDatabase.TABLE_UPLOADS_STARTED + " text not null," 
            + LocalDatabase.TABLE_UPLOADS_CANCELLED + " text null," 
            + LocalDatabase.TABLE_UPLOADS_COMPLETED + " text null," 
            + LocalDatabase.TABLE_UPLOADS_POST + " text null," 
            + "quality text null," 
            + "uploaded text null," 
            + "transcoded text null," 
            + "submitted text null," 
            + "g360 text null," 
            + "g360_job text null," 
            + "g480 text null," 
            + "g480_job text null," 
            + "g720 text null," 
            + "g720_job text null," 
            + "g1080 text null," 
            + "g1080_job text null," 
            + "hls text null," 
            + "hls_job text null," 
            + "img1 text null," 
            + "img2 text null," 
            + "img3 text null," 
            + "img4 text null," 
            + "img5 text null," 
            + "img_job text null" 
            + " ) ";
    
    private static final String DATABASE_CREATE_UPLOADS_RECIPIENTS = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_UPLOADS_RECIPIENTS + " ( "
            + LocalDatabase.TABLE_UPLOADS_PATH + " text not null," 
            + "email text null" 
            + " ) ";
    
    private static final String DATABASE_CREATE_UPLOADS_TOPICS = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_UPLOADS_TOPICS + " ( "
            + LocalDatabase.TABLE_UPLOADS_PATH + " text not null," 
            + "topic text null" 
            + " ) ";
    
    // Delete statements
    private static final String DATABASE_DROP_UPLOADS = "DROP TABLE IF EXISTS "
            + TABLE_UPLOADS;
    
    private static final String DATABASE_DROP_UPLOADS_RECIPIENTS = "DROP TABLE IF EXISTS "
            + TABLE_UPLOADS_RECIPIENTS;
    
    private static final String DATABASE_DROP_UPLOADS_TOPICS = "DROP TABLE IF EXISTS "
            + TABLE_UPLOADS_TOPICS;

    
    public LocalDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Inserts into uploads must supply status, target, thumb, path and started, the not-null
        // columns.
        database.execSQL(DATABASE_CREATE_UPLOADS);
        database.execSQL(DATABASE_CREATE_UPLOADS_RECIPIENTS);
        database.execSQL(DATABASE_CREATE_UPLOADS_TOPICS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Pending uploads, recipients and topics are all lost on any upgrade. The version numbers
        // are only logged, not used to migrate.
        Log.w(LocalDatabaseHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL(DATABASE_DROP_UPLOADS);
        db.execSQL(DATABASE_DROP_UPLOADS_RECIPIENTS);
        db.execSQL(DATABASE_DROP_UPLOADS_TOPICS);
        // Recreates the current schema after the drops so the database is usable on return.
        onCreate(db);
    }
    
}
