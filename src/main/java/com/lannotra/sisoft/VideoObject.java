package com.lannotra.sisoft;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable video record. Only some fields cross a Parcel. tag, count, language, region,
 * timestamp, playlistIdValue, format and url are not written, so after unparceling they hold their
 * field defaults.
 */
public class VideoObject implements Parcelable {
	int index = 0;
	private String title = "";
	private String channelTitle = "";
	private String thumbnailUrl = "";
	private String videoId = "";
	private int viewCount = 0;
	private int likeCount = 0;
	private long durationMs = 0;
	private long startTime;
	private long endTime;
	private String description = "";
	/**
	 * rating and count are strings that default to "0". status defaults to "none".
	 */
	private String rating = "0";
	private int width = 0;
	private int height = 0;
	private String quality = "";
	private String format = "";
	private String url = "";
	private String publishedDate = "";
	private int priority = 0;
	private String tag = "";
	private String count = "0";
	private String category = "";
	private String language = "";
	private String region = "";
	private long timestamp = 0;
	private String playlistIdValue = "";
	private String extra = "";
	private String status = "none";

	public VideoObject() {

	}

	/**
	 * The read order must match writeToParcel field for field; adding or reordering a field on one
	 * side only shifts every later read.
	 */
	private VideoObject(Parcel in) {
		try {
			index = in.readInt();
			title = in.readString();
			channelTitle = in.readString();
			thumbnailUrl = in.readString();
			videoId = in.readString();
			viewCount = in.readInt();
			likeCount = in.readInt();
			durationMs = in.readLong();
			startTime = in.readLong();
			endTime = in.readLong();
			description = in.readString();
			rating = in.readString();
			width = in.readInt();
			height = in.readInt();
			quality = in.readString();
			publishedDate = in.readString();
			priority = in.readInt();
			category = in.readString();
			extra = in.readString();
			status = in.readString();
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

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPlaylistId() {
		return playlistIdValue;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistIdValue = playlistId;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeInt(index);
			dest.writeString(title);
			dest.writeString(channelTitle);
			dest.writeString(thumbnailUrl);
			dest.writeString(videoId);
			dest.writeInt(viewCount);
			dest.writeInt(likeCount);
			dest.writeLong(durationMs);
			dest.writeLong(startTime);
			dest.writeLong(endTime);
			dest.writeString(description);
			dest.writeString(rating);
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeString(quality);
			dest.writeString(publishedDate);
			dest.writeInt(priority);
			dest.writeString(category);
			dest.writeString(extra);
			dest.writeString(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Required static Parcelable factory; the name CREATOR is looked up by the framework.
	 */
	public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {
		public VideoObject createFromParcel(Parcel in) {
			return new VideoObject(in);
		}

		public VideoObject[] newArray(int size) {
			return new VideoObject[size];
		}
	};
}
