/*
 * Stores and reads video records for favorites, history and cache by passing each call to a
 * FavoriteVideoDao. Every method builds a fresh DAO over the database from
 * DatabaseManager.getDatabase(context), so the class keeps no state except the Context. Inserts
 * are wrapped in DatabaseManager's static begin and commit transaction calls; reads and updates
 * are not.
 */
package com.lannotra.sisoft.db;

import android.content.Context;
import android.text.TextUtils;

import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.FavoriteVideoDao;

import java.util.ArrayList;
import java.util.List;

public class VideoStore {
	private Context context;
	public VideoStore(Context context){
		this.context=context;
	}
	/**
	 * All inserts share one transaction, which is committed after the last item. An empty list
	 * begins and commits with nothing written.
	 */
	public void saveAll(List<VideoObject> infos){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		DatabaseManager.beginTransaction();
		for(int i=0;i<infos.size();i++){
			dao.insertVideo(infos.get(i));
		}
		DatabaseManager.commitTransaction();
	}

	public void save(VideoObject info) {
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
        DatabaseManager.beginTransaction();
        dao.insertVideo(info);
        DatabaseManager.commitTransaction();
	}
	
	public ArrayList<VideoObject> getFavorites(){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		return dao.getBookmarkedVideos();
	}
	
	public ArrayList<VideoObject> getRecent(){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		return dao.getHistoryVideos();
	}
	public ArrayList<VideoObject> getCachedVideos(){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		return dao.getCachedVideos();
	}
	public void updateHistoryAndCache(VideoObject item){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		dao.updateHistoryAndCache(item);
	}
	
	public void updateBookmark(VideoObject info){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		dao.updateBookmark(info);
	}
	
	public void updateLinkAndCache(VideoObject item){
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		dao.updateLinkAndCache(item);
	}

	/**
	 * The looked-up object is read without a null check, so a miss must come back as an object
	 * with an empty video id. That case gives false, and so does a bookmark value of zero or less.
	 */
	public boolean isFavorite(String videoId) {
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		VideoObject exist=dao.getVideoByYoutubeId(videoId);
		if(!TextUtils.isEmpty(exist.getVideoId())&& exist.getBookmark()>0){
			return true;
		}	
		return false;	
	}
	
	/**
	 * Beyond a non-empty id, the stored id must equal the requested one exactly, case included.
	 */
	public boolean hasVideoId(String videoId) {
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		VideoObject exist=dao.getVideoByYoutubeId(videoId);
		if(!TextUtils.isEmpty(exist.getVideoId())&& exist.getVideoId().equals(videoId)){
			return true;
		}	
		return false;	
	}
	
	public VideoObject getVideo(String videoId) {
		FavoriteVideoDao dao=new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
		return dao.getVideoByYoutubeId(videoId);
	}
}
