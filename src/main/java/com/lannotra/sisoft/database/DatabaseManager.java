/*
 * Keeps one shared SQLite connection to the database file named mData and opens it lazily through
 * a nested helper that creates the playlist, song-to-playlist and favorite-video tables on first
 * creation. The DAO classes take the returned database, and the static transaction helpers act on
 * that same connection.
 */
package com.lannotra.sisoft.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
	private static SQLiteOpenHelper openHelper;
    private static SQLiteDatabase database;
    
    /**
     * Reopens whenever the cached handle is missing or closed; if opening throws, the error is
     * only printed and the previous value, possibly null, is returned.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                openHelper = new DatabaseOpenHelper(context);
                database = openHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return database;
    }
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context) {
            super(context, "mData", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	PlaylistDao.createTable(db);
        	SongPlaylistDao.createTable(db);
        	FavoriteVideoDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        }
    }
    public static void beginTransaction(){
        if(null==database || !database.isOpen()){
            return;
        }
        database.beginTransaction();
    }

    /**
     * Marks the transaction successful and then ends it, so it must follow a matching
     * beginTransaction on the same open database.
     */
    public static void commitTransaction(){
        if(null == database||!database.isOpen()){
            return;
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

}
