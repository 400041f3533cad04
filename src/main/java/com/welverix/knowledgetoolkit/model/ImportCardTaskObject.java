/*
 * Carries the inputs of a card import task: a directory, a file name and the CardMainActivity that
 * owns the task. The file name accessors override TaskObject, so they expose this class's own
 * field to code that holds only a TaskObject.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;

import java.io.File;

public class ImportCardTaskObject extends TaskObject {
	private File fileDir;
	private String fileName;
	private CardMainActivity cardMainActivity;

	public CardMainActivity getCardMainActivity() {
		return cardMainActivity;
	}

	public void setCardMainActivity(CardMainActivity cardMainActivity) {
		this.cardMainActivity = cardMainActivity;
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
