/*
 * Stores video records in the FavoriteVideo table, one row per youtubeId, and reads them back as
 * VideoObject lists filtered by the bookmark, history or cache columns. insertVideo writes rows
 * whole and ignores a second insert for an existing youtubeId. The update methods later change
 * single fields, keyed on youtubeId. Every reader maps columns by position, so the column order in
 * createTable is shared by all of them. getVideosInPlaylist joins with the SongAndPlaylist link
 * table to list a playlist's videos.
 */
package com.lannotra.sisoft.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannotra.sisoft.VideoObject;

import java.util.ArrayList;

public class FavoriteVideoDao {
	private final SQLiteDatabase database;
	Context context;

	/**
	 * Column order here fixes the cursor indices 0 to 14 used by every reader; youtubeId is the
	 * primary key, so there is at most one row per video.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("Create Table "
				+ "FavoriteVideo" + "("
				+ "Id" + " integer,"
				+ "Name" + " text,"
				+ "Singer" + " text,"
				+ "Image" + " text,"
				+ "youtubeId" + " text primary key,"
				+ "isBookmark" + " integer,"
				+ "isHistory" + " integer,"
				+ "date" + " text,"
				+ "duration" + " integer,"
				+ "ViewCount" + " integer,"
				+ "likeCount" + " integer,"
				+ "dislikeCount" + " integer,"
				+ "Category" + " text,"
				+ "linkSave" + " text,"
				+ "cache" + " integer)");
	}

	/**
	 * The given database is used for every query; this class neither opens nor closes it.
	 */
	public FavoriteVideoDao(SQLiteDatabase db, Context context) {
		this.database = db;
		this.context = context;
	}

	/**
	 * Copies every VideoObject field into its column, with getQuality going to Category and
	 * getCachedPath to linkSave. Because of CONFLICT_IGNORE, inserting a video whose youtubeId is
	 * already stored leaves that row unchanged, so flag changes for known videos must go through
	 * the update methods.
	 */
	public long insertVideo(VideoObject item) {
		ContentValues values = new ContentValues();
		values.put("Id", item.getIndex());
		values.put("Name", item.getTitle());
		values.put("Singer", item.getChannelTitle());
		values.put("Image", item.getThumbnailUrl());
		values.put("youtubeId", item.getVideoId());
		values.put("isBookmark", item.getBookmark());
		values.put("isHistory", item.getHistory());
		values.put("date", item.getPublishedDate());
		values.put("duration", item.getDuration());
		values.put("ViewCount", item.getViewCount());
		values.put("likeCount", item.getLikeCount());
		values.put("dislikeCount", item.getDislikeCount());
		values.put("Category", item.getQuality());
		values.put("linkSave", item.getCachedPath());
		values.put("cache", item.getCached());

		return database.insertWithOnConflict("FavoriteVideo", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 *         <p>
	 *         Video đã bookmark (favorite)
	 */
	public ArrayList<VideoObject> getBookmarkedVideos() {
		Cursor cursor = null;
		ArrayList<VideoObject> videos = new ArrayList<>();
		try {
			// Rows with isBookmark above zero, larger values first; for example, values 5 and 2
			// come out as 5 then 2. Any exception is swallowed and the videos read so far are
			// returned, and the cursor is closed in every case.
			String selectQuery = "SELECT * FROM " + "FavoriteVideo"
					+ " WHERE " + "isBookmark" + " > 0"
					+ " ORDER BY " + "isBookmark" + " DESC";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				VideoObject video;
				do {
					video = new VideoObject();
					video.setIndex(cursor.getInt(0));
					video.setTitle(cursor.getString(1));
					video.setChannelTitle(cursor.getString(2));
					video.setThumbnailUrl(cursor.getString(3));
					video.setVideoId(cursor.getString(4));

					video.setBookmark(cursor.getInt(5));
					video.setHistory(cursor.getInt(6));
					video.setPublishedDate(cursor.getString(7));

					video.setDuration(cursor.getInt(8));
					video.setViewCount(cursor.getLong(9));
					video.setLikeCount(cursor.getInt(10));
					video.setDislikeCount(cursor.getInt(11));
					video.setQuality(cursor.getString(12));

					video.setCachedPath(cursor.getString(13));
					video.setCached(cursor.getInt(14));

					videos.add(video);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videos;
	}
	
	public ArrayList<VideoObject> getCachedVideos() {
		Cursor cursor = null;
		ArrayList<VideoObject> videos = new ArrayList<>();
		try {
			// Only rows whose cache column is exactly 1 are listed, and each VideoObject gets just
			// its video id; no other setter is called.
			String selectQuery = "SELECT " + "youtubeId"
					+ " FROM " + "FavoriteVideo"
					+ " WHERE " + "cache" + " = 1";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				VideoObject video;
				do {
					video = new VideoObject();
					video.setVideoId(cursor.getString(0));

					videos.add(video);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videos;
	}
	
	/**
	 *         <p>
	 *         History video
	 */
	public ArrayList<VideoObject> getHistoryVideos() {
		Cursor cursor = null;
		ArrayList<VideoObject> videos = new ArrayList<>();
		try {
			// Same mapping and error handling as getBookmarkedVideos, but filtered and ordered on
			// isHistory instead.
			String selectQuery = "SELECT * FROM " + "FavoriteVideo"
					+ " WHERE " + "isHistory" + " > 0"
					+ " ORDER BY " + "isHistory" + " DESC";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				VideoObject video;
				do {
					video = new VideoObject();
					video.setIndex(cursor.getInt(0));
					video.setTitle(cursor.getString(1));
					video.setChannelTitle(cursor.getString(2));
					video.setThumbnailUrl(cursor.getString(3));
					video.setVideoId(cursor.getString(4));

					video.setBookmark(cursor.getInt(5));
					video.setHistory(cursor.getInt(6));
					video.setPublishedDate(cursor.getString(7));

					video.setDuration(cursor.getInt(8));
					video.setViewCount(cursor.getLong(9));
					video.setLikeCount(cursor.getInt(10));
					video.setDislikeCount(cursor.getInt(11));
					video.setQuality(cursor.getString(12));

					video.setCachedPath(cursor.getString(13));
					video.setCached(cursor.getInt(14));

					videos.add(video);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videos;
	}
	
	/**
	 * 
	 * @param playlistId id cua playlist can lay
	 *         <p>
	 *         Video trong playlist
	 */
	public ArrayList<VideoObject> getVideosInPlaylist(int playlistId) {
		Cursor cursor = null;
		ArrayList<VideoObject> videos = new ArrayList<>();
		try {
			// finds the videos in a playlist
			String selectQuery = "SELECT * FROM " + "FavoriteVideo"
					+ " INNER JOIN "
					+ "SongAndPlaylist"
					+ " ON " 
						+ "youtubeId"
						+ " = "
						+ "songId" + " WHERE "
						+ "playlistId" + " = "
						+ playlistId + " ORDER BY " + "Id"
						+ " DESC";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				VideoObject item;
				do {
					item = new VideoObject();
					item.setIndex(cursor.getInt(0));
					item.setTitle(cursor.getString(1));
					item.setChannelTitle(cursor.getString(2));
					item.setThumbnailUrl(cursor.getString(3));
					item.setVideoId(cursor.getString(4));

					item.setBookmark(cursor.getInt(5));
					item.setHistory(cursor.getInt(6));
					item.setPublishedDate(cursor.getString(7));

					item.setDuration(cursor.getInt(8));
					item.setViewCount(cursor.getLong(9));
					item.setLikeCount(cursor.getInt(10));
					item.setDislikeCount(cursor.getInt(11));
					item.setQuality(cursor.getString(12));

					item.setCachedPath(cursor.getString(13));
					item.setCached(cursor.getInt(14));
					item.setLocalPlaylistId(cursor.getInt(15));

					videos.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videos;
	}
	
	/**
	 * Cập nhật History cho video
	 * @param video
	 * @return
	 *         <p>
	 *         So luong cập nhật
	 */
	public int updateHistoryAndCache(VideoObject video) {
		// Changes only isHistory and cache on the row with this youtubeId and returns the number
		// of rows changed, which is 0 when the video was never inserted; a null id is matched as
		// the text "null" through String.valueOf.
		ContentValues values = new ContentValues();
		values.put("isHistory", video.getHistory());
		values.put("cache", video.getCached());
		
		return database.update("FavoriteVideo", values,
				"youtubeId" + " = ?",
				new String[] { String.valueOf(video.getVideoId()) });
	}
	
	public int updateLinkAndCache(VideoObject video) {
		// Same pattern as updateHistoryAndCache, but writes the cached path into linkSave together
		// with the cache flag.
		ContentValues values = new ContentValues();
		values.put("linkSave", video.getCachedPath());
		values.put("cache", video.getCached());
		
		return database.update("FavoriteVideo", values,
				"youtubeId" + " = ?",
				new String[] { String.valueOf(video.getVideoId()) });
	}
	
	/**
	 * Cập nhật Bookmark cho video (favorite)
	 * @param video
	 * @return
	 *         <p>
	 *         So luong cập nhật
	 */
	public int updateBookmark(VideoObject video) {
		// Writes only isBookmark; a value of 0 or less drops the video out of getBookmarkedVideos
		// without deleting the row.
		ContentValues values = new ContentValues();
		values.put("isBookmark", video.getBookmark());

		return database.update("FavoriteVideo", values,
				"youtubeId" + " = ?",
				new String[] { String.valueOf(video.getVideoId()) });
	}
	
	public VideoObject getVideoByYoutubeId(String youtubeId) {
		Cursor cursor = null;
		// When no row matches or the query throws, this freshly constructed VideoObject is
		// returned instead of null, with none of the column setters applied.
		VideoObject video = new VideoObject();
		try {
			String selectQuery = "SELECT * FROM " + "FavoriteVideo"
					+ " where " + "youtubeId" + " = ?";
			cursor = database.rawQuery(selectQuery, new String[] { youtubeId });
			if (cursor.moveToFirst()) {
				video.setIndex(cursor.getInt(0));
				video.setTitle(cursor.getString(1));
				video.setChannelTitle(cursor.getString(2));
				video.setThumbnailUrl(cursor.getString(3));
				video.setVideoId(cursor.getString(4));

				video.setBookmark(cursor.getInt(5));
				video.setHistory(cursor.getInt(6));
				video.setPublishedDate(cursor.getString(7));

				video.setDuration(cursor.getInt(8));
				video.setViewCount(cursor.getLong(9));
				video.setLikeCount(cursor.getInt(10));
				video.setDislikeCount(cursor.getInt(11));
				video.setQuality(cursor.getString(12));

				video.setCachedPath(cursor.getString(13));
				video.setCached(cursor.getInt(14));
			}

		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return video;
	}
}
