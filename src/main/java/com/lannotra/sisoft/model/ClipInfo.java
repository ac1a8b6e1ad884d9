package com.lannotra.sisoft.model;

/**
 * Plain holder for one clip. Every field starts at zero or an empty string, so a no-argument
 * instance never returns null until a setter or constructor passes one in.
 */
public class ClipInfo {
    private int index = 0;
    private int code = 0;
    private String title = "";
    private String thumbnailUrl = "";
    private String videoId = "";
    private int duration = 0;

    public ClipInfo() {
    }

    public ClipInfo(int index, int code, String title, String thumbnailUrl,
                    String videoId, int duration) {
        this.index = index;
        this.code = code;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.videoId = videoId;
        this.duration = duration;
    }

    /**
     * Leaves index at its default of 0. setIndex can assign it later.
     */
    public ClipInfo(int code, String title, String thumbnailUrl,
                    String videoId, int duration) {
        this.code = code;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.videoId = videoId;
        this.duration = duration;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
