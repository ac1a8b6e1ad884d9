package com.lannotra.sisoft.utils.ytube;

/**
 * Plain holder for one comment's fields. The title field is neither read nor written.
 */
public class YoutubeComment {

	private String userName;
	private String comment;
	private String publishedDate;
	private String title;
	private String authorImageUrl;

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
		return "YoutubeComment [userName=" + userName + ", authorImageUrl=" + authorImageUrl + ", comment=" + comment + ", publishedDate=" + publishedDate + "]";
	}

	/**
	 * The image URL of the comment's author.
	 */
	public String getAuthorImageUrl() {
		return authorImageUrl;
	}

	public void setAuthorImageUrl(String authorImageUrl) {
		this.authorImageUrl = authorImageUrl;
	}
}
