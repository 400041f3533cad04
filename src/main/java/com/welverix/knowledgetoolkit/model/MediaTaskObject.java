/*
 * Carries the inputs of a media-attach task for DataContentMainActivity: the result Intent, an
 * optional caption and file name, the position to attach at and a media type code from DBHelper.
 * getActivity, getFileName and setFileName override TaskObject, so generic task code reaches these
 * fields without knowing this class.
 */
package com.welverix.knowledgetoolkit.model;

import android.content.Intent;

import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;

public class MediaTaskObject extends TaskObject {
	private DataContentMainActivity activity;
	/**
	 * attachPosition stays -1 and type stays PICK_IMAGE until they are set.
	 */
	private int attachPosition = -1;
	private int type = DBHelper.PICK_IMAGE;
	private String caption;
	private Intent data;
	private String fileName;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getAttachPosition() {
		return attachPosition;
	}

	public void setAttachPosition(int attachPosition) {
		this.attachPosition = attachPosition;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Intent getData() {
		return data;
	}

	public void setData(Intent data) {
		this.data = data;
	}

	@Override
	public DataContentMainActivity getActivity() {
		return activity;
	}

	public void setActivity(DataContentMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
