package com.welverix.knowledgetoolkit.model;

/**
 * Fields shared by Topic and Title: a free-text note, the mute flag and the sort order. Each
 * subclass writes and parses them in its own tag format.
 */
public class AdditionalInfo extends InfoBase {
	private String additionalInfo = "";
	private boolean mute = false;
	private int order = 0;

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
