/*
 * Manages the MyPlaylist table. Each row holds a database-assigned Id_Auto, an Id used by every
 * lookup, update and delete here, a name, an image, a playlistId text and a video count. Readers
 * map cursor columns 0 to 5 by position onto ClipInfo. Deleting a playlist also removes its links
 * in SongAndPlaylist, whose playlistId column holds this table's Id rather than its playlistId
 * text. The exists and load checks instead look rows up by name or by playlistId text.
 */
package com.lannotra.sisoft.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannotra.sisoft.model.ClipInfo;

import java.util.ArrayList;

public class PlaylistDao {
	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase db) {
		// Id_Auto is assigned by SQLite; Id and the other columns carry no uniqueness constraint,
		// so the same Id can appear in several rows.
		db.execSQL("Create Table "
				+ "MyPlaylist" + "("
				+ "Id_Auto"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Id" + " integer,"
				+ "Name" + " text,"
				+ "Image" + " text,"
				+ "playlistId" + " text,"
				+ "countVideo" + " integer,"
				+ "isType" + " integer)");
	}

	public PlaylistDao(SQLiteDatabase db) {
        this.database = db;
    }
	
	/**
	 * Both deletes match the integer argument: first the MyPlaylist row by Id, then every link row
	 * in SongAndPlaylist with that playlistId. If the first delete throws, the second is skipped
	 * and the error is only printed.
	 */
	public void deletePlaylist(int playlistId) {
        try {
        	database.delete("MyPlaylist", "Id" + " = " + playlistId, null);
        	// xoa song and playlist
        	database.delete("SongAndPlaylist", "playlistId" + " = " + playlistId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Fills Id, Name, Image, playlistId and countVideo; Id_Auto is left for SQLite to assign and
	 * isType is not written.
	 */
	public long insertPlaylist(ClipInfo playlist) {
        ContentValues values = new ContentValues();
        values.put("Id", playlist.getId());
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getThumbnailUrl());
        values.put("playlistId", playlist.getPlaylistId());
        values.put("countVideo", playlist.getVideoCount());

        return database.insertWithOnConflict("MyPlaylist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
	
	/**
	 * 
	 * @return List<ClipInfo>
	 *         <p>
	 *         Danh sach Playlist
	 */
	public ArrayList<ClipInfo> getLocalPlaylists() {
        Cursor cursor = null;
        ArrayList<ClipInfo> mPlaylistArray = new ArrayList<>();
        try {
            // Same row mapping as getAllPlaylists, but limited to rows whose playlistId equals the
            // quoted literal in this filter, largest Id first; on an exception the rows read so
            // far are returned.
            String selectQuery = "SELECT * FROM " + "MyPlaylist" + " WHERE " +
            		"playlistId" + 
                    " = " + "\"\" ORDER BY " + "Id" + " DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
            	ClipInfo playlist;
                do {
                	playlist = new ClipInfo();
                	playlist.setIndex(cursor.getInt(0));
                	playlist.setId(cursor.getInt(1));
                	playlist.setName(cursor.getString(2));
                	playlist.setThumbnailUrl(cursor.getString(3));
                	playlist.setPlaylistId(cursor.getString(4));
                	playlist.setVideoCount(cursor.getInt(5));
                	
                	mPlaylistArray.add(playlist);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mPlaylistArray;
    }
	
	public ArrayList<ClipInfo> getAllPlaylists() {
        Cursor cursor = null;
        ArrayList<ClipInfo> mPlaylistArray = new ArrayList<>();
        try {
            // Every row, largest Id first; column 0 (Id_Auto) goes to the index, column 1 to the
            // id and columns 2 to 5 to name, image, playlistId and count. An exception leaves the
            // list holding the rows read before the failure.
            String selectQuery = "SELECT * FROM " + "MyPlaylist"
            		+ " ORDER BY " + "Id" + " DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
            	ClipInfo playlist;
                do {
                	playlist = new ClipInfo();
                	playlist.setIndex(cursor.getInt(0));
                	playlist.setId(cursor.getInt(1));
                	playlist.setName(cursor.getString(2));
                	playlist.setThumbnailUrl(cursor.getString(3));
                	playlist.setPlaylistId(cursor.getString(4));
                	playlist.setVideoCount(cursor.getInt(5));
                	
                	mPlaylistArray.add(playlist);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mPlaylistArray;
    }
	
	/**
	 * 
	 * @param playlist
	 * @return
	 *         <p>
	 *         So luong cập nhật
	 */
	public int updatePlaylist(ClipInfo playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getThumbnailUrl());
        values.put("countVideo", playlist.getVideoCount());

        // Matches on Id, the value from getId, not on Id_Auto; returns the number of rows
        // changed.
        return database.update("MyPlaylist", values, "Id" + " = ?",
        		new String[]{String.valueOf(playlist.getId())});
    }
	
	/**
	 * Like updatePlaylist, this matches on Id and returns the number of changed rows, but it
	 * leaves Name untouched.
	 */
	public int updatePlaylistImageAndCount(ClipInfo playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getThumbnailUrl());
        values.put("countVideo", playlist.getVideoCount());

        return database.update("MyPlaylist", values, "Id" + " = ?",
        		new String[]{String.valueOf(playlist.getId())});
    }
	
	/**
	 * Writes only Image for the rows with this Id.
	 */
	public int updatePlaylistImage(ClipInfo playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getThumbnailUrl());

        return database.update("MyPlaylist", values, "Id" + " = ?",
        		new String[]{String.valueOf(playlist.getId())});
    }
	
	/**
	 * Writes only countVideo for the rows with this Id; it returns 0 when no row has it.
	 */
	public int updatePlaylistCount(ClipInfo playlist) {
        ContentValues values = new ContentValues();
        values.put("countVideo", playlist.getVideoCount());

        return database.update("MyPlaylist", values, "Id" + " = ?",
        		new String[]{String.valueOf(playlist.getId())});
    }
	
	/**
	 * 
	 * @param playlistId
	 * @return
	 *         <p>
	 *         {@link ClipInfo}
	 */
	public ClipInfo getPlaylistById(int playlistId) {
        Cursor cursor = null;
        // A ClipInfo from the no-argument constructor is returned when no row has this Id or the
        // query fails, so the result is never null; when several rows share the Id, only the first
        // is used.
        ClipInfo mPlaylist = new ClipInfo();
        try {
            String selectQuery = "SELECT * FROM " + "MyPlaylist"
            		+ " where " + "Id" + " = " + playlistId;
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
            	mPlaylist = new ClipInfo(
            			cursor.getInt(0),
            			cursor.getInt(1), 
            			cursor.getString(2), 
            			cursor.getString(3), 
            			cursor.getString(4), 
            			cursor.getInt(5));
                cursor.close();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mPlaylist;
    }

	/**
	 * True when at least one playlist has exactly this name.
	 */
	public boolean hasPlaylistName(String playlistName) {
        boolean hasPlaylist = false;
        Cursor cursor;
        String selectQuery = "SELECT * FROM " + "MyPlaylist"
        		+ " where " + "Name" + " = ?";
        cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(playlistName)});
        // A null cursor counts as no match; any matching row makes the result true.
        if (( cursor == null ? 0 : cursor.getCount() ) > 0) {
            hasPlaylist = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return hasPlaylist;
    }
	
	/**
	 * Returns true when any row has this playlistId text and then copies the first such row's Id
	 * (column 1) into the given playlist; when nothing matches, the playlist is left as it was.
	 */
	public boolean loadPlaylistByPlaylistId(String playlistId , ClipInfo playlist) {
        boolean hasPlaylist = false;
        Cursor cursor;
        String selectQuery = "SELECT * FROM " + "MyPlaylist"
        		+ " where " + "playlistId" + " = ?";
        cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(playlistId)});
        if (( cursor == null ? 0 : cursor.getCount() ) > 0) {
            hasPlaylist = true;
            if (cursor.moveToFirst()) {
            	playlist.setId(cursor.getInt(1));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hasPlaylist;
    }
	
	/**
	 * The id is matched against playlistId and the name against Name; both are
	 * passed through String.valueOf, so null becomes the text "null".
	 */
	public boolean existsByKey(com.lannotra.sisoft.model.ChannelInfo channel) {
        boolean existsByKey = false;
        Cursor cursor;
        String selectRawQuery = "SELECT * FROM " + "MyPlaylist"
        		+ " where " + "playlistId" + " = ?"
        		+ " AND " + "Name" + " = ?";
        cursor = database.rawQuery(selectRawQuery, new String[]{String.valueOf(channel.getId()),
        		String.valueOf(channel.getName())});
        // True only when at least one row matches both the id and the name.
        if (( cursor == null ? 0 : cursor.getCount() ) > 0) {
            existsByKey = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return existsByKey;
    }
}
