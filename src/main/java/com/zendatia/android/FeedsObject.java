/*
 * Plain mutable holder of eight String fields, each with a getter and setter that store and return
 * the value as given, with no checks, so any field stays null until it is set. Its title, date,
 * content, excerpt, appthumb and video fields match the intent extras that InternalFeedView reads,
 * and FeedTest reads post titles back through getTitle.
 */
package com.zendatia.android;

/**
 * One feed item, as CategoryFeedHandle reads it from the server's JSON.
 */
public class FeedsObject {
	private String title;
	private String date;
	private String content;
	private String excerpt;
	private String permalink;
	private String thumbnail;
	private String appthumb;
	private String video;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getAppthumb() {
		return appthumb;
	}

	public void setAppthumb(String appthumb) {
		this.appthumb = appthumb;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}
}
