package com.lannotra.sisoft.model;

import android.text.Html;

import java.io.Serializable;

/**
 * Mutable channel record. Every field has a non-null default, so getters on a fresh instance
 * return empty strings, zero or false rather than null.
 */
public class ChannelInfo implements Serializable {
    private String name = "";
    private String descriptionHtml = "";
    private String author = "";
    private String thumbnailUrl = "";
    private int rank = 0;
    private int level = 0;
    private int videoCount = 0;
    private String title = "";
    private String subtitle = "";
    private long subscriberCount = 0;
    private int pageCount = 0;
    private long publishedAt = 0;
    private String url = "";
    private boolean selected = false;
    private String token = "";
    private boolean isPrivate = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Converts the stored HTML on each call, so tags and entities never reach the views. Nothing
     * is cached, and each call parses the description again.
     */
    public String getDescriptionText() {
        String s = descriptionHtml;
        return Html.fromHtml(s).toString();
    }

    /**
     * Stored raw. Conversion to plain text happens only when getDescriptionText is read.
     */
    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
