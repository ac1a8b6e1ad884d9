/*
 * Holds one video's metadata and counts, its local bookmark, history, playlist and cache state,
 * and the user's rating, with plain getters and setters. It implements Parcelable so it can travel
 * in Intents or Bundles. writeToParcel writes a subset of the fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order. Fields
 * outside that subset come back at their declared defaults.
 */
package com.lannotra.sisoft;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable video record. Only some fields cross a Parcel. categoryName, dateAdded, channelName,
 * channelThumbnailUrl, subscriberCount, subscriptionId, hdUrl and url are not written, so after
 * unparceling they hold their field defaults.
 */
public class VideoObject implements Parcelable {
	/**
	 * Package-private, unlike the other fields, so classes in this package can set it without
	 * calling setIndex. It is the first value written to a Parcel.
	 */
	int index = 0;
	private String title = "";
	private String channelTitle = "";
	private String thumbnailUrl = "";
	private String videoId = "";
	private int bookmark = 0;
	private int history = 0;
	private long viewCount = 0;
	/**
	 * These two have no initializer, so both counts start at 0, like viewCount.
	 */
	private long likeCount;
	private long dislikeCount;
	private String description = "";
	/**
	 * publishedDate and dateAdded are strings that default to "0". myRating defaults to "none".
	 */
	private String publishedDate = "0";
	/**
	 * Most string fields start as empty strings rather than null, so callers can read them without
	 * a null check unless a setter has passed null.
	 */
	private int localPlaylistId = 0;
	private int duration = 0;
	private String quality = "";
	private String hdUrl = "";
	private String url = "";
	private String cachedPath = "";
	private int cached = 0;
	private String categoryName = "";
	private String dateAdded = "0";
	private String channelId = "";
	private String channelName = "";
	private String channelThumbnailUrl = "";
	private long subscriberCount = 0;
	private String subscriptionId = "";
	private String playlistItemId = "";
	private String myRating = "none";

	public VideoObject() {

	}

	/**
	 * Reads must mirror writeToParcel type by type and in the same order. Adding, removing or
	 * reordering a field on only one side shifts every later read, so a string could be read where
	 * an int was written.
	 */
	private VideoObject(Parcel in) {
		// If a read throws, the exception is printed and the fields not yet read keep their
		// declared defaults. A half-filled object is returned instead of the call failing.
		try {
			index = in.readInt();
			// readString returns null when null was written, so a string set to null before
			// parceling comes back as null, not as an empty string.
			title = in.readString();
			channelTitle = in.readString();
			thumbnailUrl = in.readString();
			videoId = in.readString();
			bookmark = in.readInt();
			history = in.readInt();
			viewCount = in.readLong();
			likeCount = in.readLong();
			dislikeCount = in.readLong();
			description = in.readString();
			publishedDate = in.readString();
			localPlaylistId = in.readInt();
			duration = in.readInt();
			quality = in.readString();
			cachedPath = in.readString();
			cached = in.readInt();
			channelId = in.readString();
			playlistItemId = in.readString();
			myRating = in.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getBookmark() {
		return bookmark;
	}

	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public long getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(long dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public int getLocalPlaylistId() {
		return localPlaylistId;
	}

	public void setLocalPlaylistId(int localPlaylistId) {
		this.localPlaylistId = localPlaylistId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getHdUrl() {
		return hdUrl;
	}

	public void setHdUrl(String hdUrl) {
		this.hdUrl = hdUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCachedPath() {
		return cachedPath;
	}

	public void setCachedPath(String cachedPath) {
		this.cachedPath = cachedPath;
	}

	public int getCached() {
		return cached;
	}

	public void setCached(int cached) {
		this.cached = cached;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnailUrl(String channelThumbnailUrl) {
		this.channelThumbnailUrl = channelThumbnailUrl;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getPlaylistItemId() {
		return playlistItemId;
	}

	public void setPlaylistItemId(String playlistItemId) {
		this.playlistItemId = playlistItemId;
	}

	public String getMyRating() {
		return myRating;
	}

	public void setMyRating(String myRating) {
		this.myRating = myRating;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the format the Parcel constructor reads, so the two lists must
		// change together.
		try {
			dest.writeInt(index);
			dest.writeString(title);
			dest.writeString(channelTitle);
			dest.writeString(thumbnailUrl);
			dest.writeString(videoId);
			dest.writeInt(bookmark);
			dest.writeInt(history);
			dest.writeLong(viewCount);
			dest.writeLong(likeCount);
			dest.writeLong(dislikeCount);
			dest.writeString(description);
			dest.writeString(publishedDate);
			dest.writeInt(localPlaylistId);
			dest.writeInt(duration);
			dest.writeString(quality);
			dest.writeString(cachedPath);
			dest.writeInt(cached);
			dest.writeString(channelId);
			dest.writeString(playlistItemId);
			dest.writeString(myRating);
		} catch (Exception e) {
			// If a write throws, it is printed and the remaining writes are skipped, leaving the
			// parcel shorter than the reader expects.
			e.printStackTrace();
		}
	}

	/**
	 * Android finds this public static field by the name CREATOR when unparceling, so it must keep
	 * that name and those modifiers.
	 */
	public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {
		public VideoObject createFromParcel(Parcel in) {
			return new VideoObject(in);
		}

		// Returns an array of the given size with every slot null.
		public VideoObject[] newArray(int size) {
			return new VideoObject[size];
		}
	};
}
