/*
 * Plain holder for one clip entry: two integer identifiers, a name, a thumbnail URL, a playlist ID
 * and a video count. The two constructors differ only in whether the index is given, and without
 * it the index stays 0. The index can be set but has no getter here.
 */
package com.lannotra.sisoft.model;

/**
 * Implements neither Serializable nor Parcelable, unlike ChannelInfo, so it cannot go into an
 * Intent extra as it stands.
 */
public class ClipInfo {
    private int index = 0;
    private int id = 0;
    private String name = "";
    private String thumbnailUrl = "";
    private String playlistId = "";
    private int videoCount = 0;

    public ClipInfo() {
    }

    public ClipInfo(int index, int id, String name, String thumbnailUrl,
                    String playlistId, int videoCount) {
        this.index = index;
        this.id = id;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.playlistId = playlistId;
        this.videoCount = videoCount;
    }

    /**
     * Leaves the index at its default of 0; it can be set later with setIndex.
     */
    public ClipInfo(int id, String name, String thumbnailUrl,
                    String playlistId, int videoCount) {
        this.id = id;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.playlistId = playlistId;
        this.videoCount = videoCount;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
}
