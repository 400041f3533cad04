package com.welverix.knowledgetoolkit.model;

/**
 * One row of recent_alert: uid is the firing time, tuid the title, auid the alert and ccuid the
 * chosen card content (-1 while none is chosen). isNew is 1 while unread. The indexes locate the
 * card and content in the parent title.
 */
public class RecentAlert extends InfoBase {
	private long uid;
	private long tuid;
	private long auid;
	private long ccuid = -1L;
	private int isNew;
	private String header;
	private String footer;
	private int cardIndex;
	private int cardContentIndex;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getTuid() {
		return tuid;
	}

	public void setTuid(long tuid) {
		this.tuid = tuid;
	}

	public long getAuid() {
		return auid;
	}

	public void setAuid(long auid) {
		this.auid = auid;
	}

	public long getCcuid() {
		return ccuid;
	}

	public void setCcuid(long ccuid) {
		this.ccuid = ccuid;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public int getCardIndex() {
		return cardIndex;
	}

	public void setCardIndex(int cardIndex) {
		this.cardIndex = cardIndex;
	}

	public int getCardContentIndex() {
		return cardContentIndex;
	}

	public void setCardContentIndex(int cardContentIndex) {
		this.cardContentIndex = cardContentIndex;
	}
}
