package com.lannotra.sisoft.utils.ytube;

/**
 * Plain holder for one comment's fields. The title getter, setter and toString use titleText.
 */
public class YoutubeComment {

	private String userName;
	private String comment;
	private String publishedDate;
	private String title;
	private String titleText;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}


	@Override
	public String toString() {
		return "YoutubeComment [userName=" + userName + ", title=" + titleText + ", comment=" + comment + ", publishedDate=" + publishedDate + "]";
	}

	/**
	 * Returns titleText, the field setTitle writes.
	 */
	public String getTitle() {
		return titleText;
	}

	public void setTitle(String title) {
		this.titleText = title;
	}
}
