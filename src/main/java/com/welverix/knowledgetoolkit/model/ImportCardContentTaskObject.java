/*
 * Carries the inputs of a card-content import task: the source directory, the file name and the
 * CardContentMainActivity that is waiting for the result. getFileName and setFileName override the
 * TaskObject versions, so generic task code that reads the file name gets this object's field.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;

import java.io.File;

public class ImportCardContentTaskObject extends TaskObject {
	private CardContentMainActivity cardContentMainActivity;
	private File fileDir;
	private String fileName;

	public CardContentMainActivity getCardContentMainActivity() {
		return cardContentMainActivity;
	}

	public void setCardContentMainActivity(
			CardContentMainActivity cardContentMainActivity) {
		this.cardContentMainActivity = cardContentMainActivity;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getFileDir() {
		return fileDir;
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

}
