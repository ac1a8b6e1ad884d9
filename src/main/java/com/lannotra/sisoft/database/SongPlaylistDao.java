/*
 * Keeps links between playlists and videos in SongAndPlaylist, one row per playlist id and song id
 * pair, and FavoriteVideoDao joins on that table to list a playlist's videos.
 */
package com.lannotra.sisoft.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannotra.sisoft.model.CategoryItem;

public class SongPlaylistDao {
	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("Create Table "
				+ "SongAndPlaylist" + "("
				+ "playlistId" + " integer,"
				+ "songId" + " text)");
	}

	public SongPlaylistDao(SQLiteDatabase db) {
        this.database = db;
    }
	
	/**
	 * 
	 * @param catItem le thuoc tinh code la id cua playlist, thuoc tinh label la id cua bai hat
	 *         <p>
	 */
	public void insertSongIntoPlaylist(CategoryItem catItem) {

        // The table has no key, so this NOT EXISTS guard is what stops a pair being stored twice;
        // inserting an existing pair does nothing.
        String INSERT_SELECT = "INSERT INTO " + "SongAndPlaylist"
				+ " SELECT ?, ?"
                + " WHERE NOT EXISTS(SELECT * FROM " + "SongAndPlaylist"
		                    + " WHERE " + "playlistId" + " = ?"
		                    + " AND " + "songId" + " = ?)";

        database.execSQL(INSERT_SELECT, new Object[]{catItem.getCode(), String.valueOf(catItem.getLabel()),
        		catItem.getCode(), String.valueOf(catItem.getLabel())});

    }
	
	public void removeSongFromPlaylist(CategoryItem catItem) {
        try {
        	// Errors are swallowed, and deleting a pair that is not stored changes nothing.
        	database.delete("SongAndPlaylist", "playlistId" + " = " + catItem.getCode() + " AND "
        			+ "songId" + " = ?", new String[]{String.valueOf(catItem.getLabel())});
		} catch (Exception e) {
			
		}
    }
	
	public boolean isSongInPlaylist(int playlistId, String songId) {
        Cursor cursor;
        CategoryItem mCatItem = new CategoryItem();
        String selectQuery = "SELECT * FROM " + "SongAndPlaylist"
        		+ " WHERE " + "playlistId" + " = " + playlistId
        		+ " AND " + "songId" + " = ?";
        cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(songId)});
        if (cursor.moveToFirst()) {
        	mCatItem = new CategoryItem(cursor.getInt(0),
    			cursor.getString(1));
        }
        cursor.close();
        // With a row found, the code and label read from columns 0 and 1 are compared with the
        // arguments, so the result is true only for an exactly stored pair.
        if (mCatItem.getCode() == playlistId && mCatItem.getLabel().equals(songId)) {
			return true;
		}
        return false;
    }
}
