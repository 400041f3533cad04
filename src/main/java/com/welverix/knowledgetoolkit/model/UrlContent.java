package com.welverix.knowledgetoolkit.model;

/**
 * Data content kept in a file. The url is the file name, with its leading separator, under the
 * folder of the owning subtopic's data file. Subclasses write and parse these fields themselves.
 */
public abstract class UrlContent extends DataContent {
	private String caption = "";
	private String url = "";
	private long size;
	private long duration;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
