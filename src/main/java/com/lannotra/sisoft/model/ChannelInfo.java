/*
 * Holds one channel's data as a serializable bean. Every field starts as an empty string, zero or
 * false, so getters return null only if a setter was given null. The name is kept as HTML and
 * turned into plain text when read, while every other field is stored and returned as given. The
 * subtitle and subscriber count can be set but have no getter here.
 */
package com.lannotra.sisoft.model;

import android.text.Html;

import java.io.Serializable;

/**
 * Being Serializable lets the whole object travel as a single Intent or Bundle extra; each field
 * must stay serializable for that to keep working.
 */
public class ChannelInfo implements Serializable {
    private String name = "";
    private String nameHtml = "";
    private String id = "";
    private String thumbnailUrl = "";
    private int rank = 0;
    private int level = 0;
    private int videoCount = 0;
    private String title = "";
    private String subtitle = "";
    private long subscriberCount = 0;
    private int initialTab = 0;
    private long publishedAt = 0;
    private String subscriptionId = "";
    private boolean selected = false;
    private String bannerUrl = "";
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
     * is cached, and each call parses the name again.
     */
    public String getName() {
        return Html.fromHtml(nameHtml).toString();
    }

    /**
     * Stored raw. Conversion to plain text happens only when getName is read.
     */
    public void setName(String nameHtml) {
        this.nameHtml = nameHtml;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getInitialTab() {
        return initialTab;
    }

    public void setInitialTab(int initialTab) {
        this.initialTab = initialTab;
    }

    /**
     * A display flag kept with the data; as part of the serialized state, it travels with the
     * object.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    /**
     * Stored and returned exactly as given; this class applies no unit or range.
     */
    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The field is named isPrivate, so the accessors are isPrivate and setPrivate rather than a
     * plain getter.
     */
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
